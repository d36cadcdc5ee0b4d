/*
 * Serializable snapshot that pairs a Long timestamp with a list of per-zone statistics. The list
 * is stored and returned by reference, and both fields stay null until set.
 */
package teldenia.taxista.util;

import java.io.Serializable;
import java.util.List;

public class EstadisticaPosicionTaxista implements Serializable
{
   private Long fe_estadistica;
   private List<ZonaEstadisticaPosicionTaxista> l_zonas;
   
   public Long getFe_estadistica()
   {
      return fe_estadistica;
   }
   public void setFe_estadistica(Long fe_estadistica)
   {
      this.fe_estadistica = fe_estadistica;
   }
   public List<ZonaEstadisticaPosicionTaxista> getL_zonas()
   {
      return l_zonas;
   }
   public void setL_zonas(List<ZonaEstadisticaPosicionTaxista> l_zonas)
   {
      this.l_zonas = l_zonas;
   }
   
}
