/*
 * Trip subtype that adds a panic code and a LatLon position. Its getCliente and setCliente only
 * delegate to Carrera, and its implicit constructor runs Carrera's, so it also starts with one
 * stop.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class CarreraPanico extends Carrera implements Serializable
{
   private Integer    co_panico;
   private LatLon     posicion;
   
   public Integer getCo_panico()
   {
      return co_panico;
   }
   public void setCo_panico(Integer co_panico)
   {
      this.co_panico = co_panico;
   }
   public LatLon getPosicion()
   {
      return posicion;
   }
   public void setPosicion(LatLon posicion)
   {
      this.posicion = posicion;
   }
   public Persona getCliente()
   {
      return super.getCliente();
   }
   public void setCliente(Persona cliente)
   {
      super.setCliente(cliente);
   }
   
   
}
