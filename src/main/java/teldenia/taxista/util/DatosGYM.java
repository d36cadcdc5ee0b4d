/*
 * Serializable holder for three string codes that a Carrera keeps in its datos_gym field, next to
 * the il_corgym flag. It has only getters and setters and no validation.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class DatosGYM implements Serializable
{
   private String co_docide;
   private String co_ordpre;
   private String co_cencos;
   
   public String getCo_docide() {
      return co_docide;
   }
   
   public void setCo_docide(String co_docide) {
      this.co_docide = co_docide;
   }

   public String getCo_ordpre() {
      return co_ordpre;
   }

   public void setCo_ordpre(String co_ordpre) {
      this.co_ordpre = co_ordpre;
   }

   public String getCo_cencos() {
      return co_cencos;
   }

   public void setCo_cencos(String co_cencos) {
      this.co_cencos = co_cencos;
   }
  
}
