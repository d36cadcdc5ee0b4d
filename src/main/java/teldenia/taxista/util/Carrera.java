/*
 * Serializable model of a taxi trip: identifiers, fare, booking time, comment, driver and client,
 * a list of stops, and corporate-account flags with their data (DatosGYM, a JSONArray). A new
 * instance starts with one SubCarrera built with argument 1, numero_paradas 1, estado_carrera 1
 * and nueva true. Stops are looked up by their orden through getSubCarrera. Apart from that
 * lookup, the members are plain accessors with no validation.
 */
package teldenia.taxista.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Carrera implements Serializable
{
   private Integer co_carrer;
   /**
    * Kept separately from l_paradas. Neither setter updates the other, so the count and the list
    * size can differ after either is changed.
    */
   private int numero_paradas = 1;
   private List<SubCarrera> l_paradas;
   private int estado_carrera = 1;
   private boolean nueva     = true;
   private Double va_tarifa;
   private Long fe_reserv;
   private String v_no_coment;
   private Persona taxista;
   private Persona cliente;
   private boolean llamada   = false;
   
   //Datos corporativa
   private String no_corpor;
   private boolean il_corgym = false;
   private DatosGYM datos_gym;
   private boolean il_corite = false;
   private JSONArray corite;
   private boolean il_vertax = false;
   
   /**
    * Seeding the list here means a fresh instance never has an empty stop list, so getSubCarrera
    * has something to scan before any setter runs.
    */
   public Carrera()
   {
      l_paradas = new ArrayList<SubCarrera>();
      l_paradas.add(new SubCarrera(1));
   }
   
   public Integer getCo_carrer()
   {
      return co_carrer;
   }
   public void setCo_carrer(Integer co_carrer)
   {
      this.co_carrer = co_carrer;
   }

   public int getNumero_paradas()
   {
      return numero_paradas;
   }

   public void setNumero_paradas(int numero_paradas)
   {
      this.numero_paradas = numero_paradas;
   }

   /**
    * Returns the live list, not a copy, so adding or removing stops through it changes this trip.
    */
   public List<SubCarrera> getL_paradas()
   {
      return l_paradas;
   }

   /**
    * Stores the reference as given. Passing null makes a later getSubCarrera throw
    * NullPointerException when it iterates.
    */
   public void setL_paradas(List<SubCarrera> l_paradas)
   {
      this.l_paradas = l_paradas;
   }

   public int getEstado_carrera()
   {
      return estado_carrera;
   }

   public void setEstado_carrera(int estado_carrera)
   {
      this.estado_carrera = estado_carrera;
   }

   public boolean isNueva()
   {
      return nueva;
   }

   public void setNueva(boolean nueva)
   {
      this.nueva = nueva;
   }

   public Persona getTaxista()
   {
      return taxista;
   }

   public void setTaxista(Persona taxista)
   {
      this.taxista = taxista;
   }

   public Persona getCliente()
   {
      return cliente;
   }

   public void setCliente(Persona cliente)
   {
      this.cliente = cliente;
   }

   public boolean isLlamada()
   {
      return llamada;
   }

   public void setLlamada(boolean llamada)
   {
      this.llamada = llamada;
   }

   public Double getVa_tarifa()
   {
      return va_tarifa;
   }

   public void setVa_tarifa(Double va_tarifa)
   {
      this.va_tarifa = va_tarifa;
   }

   public Long getFe_reserv()
   {
      return fe_reserv;
   }

   public void setFe_reserv(Long fe_reserv)
   {
      this.fe_reserv = fe_reserv;
   }

   public boolean isIl_corgym() {
      return il_corgym;
   }

   public void setIl_corgym(boolean il_corgym) {
      this.il_corgym = il_corgym;
   }

   public DatosGYM getDatos_gym() {
      return datos_gym;
   }

   public void setDatos_gym(DatosGYM datos_gym) {
      this.datos_gym = datos_gym;
   }

   public boolean isIl_corite() {
      return il_corite;
   }

   public void setIl_corite(boolean il_corite) {
      this.il_corite = il_corite;
   }

   public JSONArray getCorite() {
      return corite;
   }

   public void setCorite(JSONArray corite) {
      this.corite = corite;
   }

   public boolean isIl_vertax() {
      return il_vertax;
   }

   public void setIl_vertax(boolean il_vertax) {
      this.il_vertax = il_vertax;
   }

   public String getV_no_coment() {
      return v_no_coment;
   }

   public void setV_no_coment(String v_no_coment) {
      this.v_no_coment = v_no_coment;
   }

   public String getNo_corpor() {
      return no_corpor;
   }

   public void setNo_corpor(String no_corpor) {
      this.no_corpor = no_corpor;
   }

   /**
    * Linear scan that returns the first stop whose getOrden equals orden, or null if none matches.
    * With duplicate orden values, only the earliest in list order can be reached.
    */
   public SubCarrera getSubCarrera(int orden)
   {
      SubCarrera sub = null;
      for(SubCarrera sc : l_paradas)
      {
         if(sc.getOrden() == orden)
         {
            sub = sc;
            break;
         }
      }
      return sub;
   }
   
   
}
