package teldenia.taxista.util;

import java.io.Serializable;

/**
 * Flat, serializable summary of one carrera. Amounts (va_tarifa, va_comisi) and the time
 * (no_tiempo) are kept as strings. Boxed fields stay null when the source did not supply them.
 */
public class CarreraResumen implements Serializable
{
   private Integer co_carrer;
   private int numero_paradas;
   private int estado_carrera;
   private String no_disini;
   private String no_disfin;
   private String di_carori;
   private String di_cardes;
   private String no_refori;
   private String no_refdes;
   private int co_taxista;
   private String no_taxist;
   private String no_plaveh;
   private String no_marca;
   private String no_modelo;
   private String no_tiempo;
   private String va_tarifa;
   /**
    * co_taxista and co_cliente are primitive ints, so an unset value reads as 0 rather than null.
    */
   private int co_cliente;
   private String no_cliente;
   private Long fe_carrer;
   private Boolean il_califi;
   private Integer ti_pagcar;
   private String va_comisi;
   /**
    * il_migrad and va_comisi are not included in toString().
    */
   private Boolean il_migrad;
   
   /**
    * @return the co_carrer
    */
   public Integer getCo_carrer()
   {
      return co_carrer;
   }

   /**
    * @param co_carrer the co_carrer to set
    */
   public void setCo_carrer(Integer co_carrer)
   {
      this.co_carrer = co_carrer;
   }

   /**
    * @return the numero_paradas
    */
   public int getNumero_paradas()
   {
      return numero_paradas;
   }

   /**
    * @param numero_paradas the numero_paradas to set
    */
   public void setNumero_paradas(int numero_paradas)
   {
      this.numero_paradas = numero_paradas;
   }

   /**
    * @return the estado_carrera
    */
   public int getEstado_carrera()
   {
      return estado_carrera;
   }

   /**
    * @param estado_carrera the estado_carrera to set
    */
   public void setEstado_carrera(int estado_carrera)
   {
      this.estado_carrera = estado_carrera;
   }

   /**
    * @return the no_disini
    */
   public String getNo_disini()
   {
      return no_disini;
   }

   /**
    * @param no_disini the no_disini to set
    */
   public void setNo_disini(String no_disini)
   {
      this.no_disini = no_disini;
   }

   /**
    * @return the no_disfin
    */
   public String getNo_disfin()
   {
      return no_disfin;
   }

   /**
    * @param no_disfin the no_disfin to set
    */
   public void setNo_disfin(String no_disfin)
   {
      this.no_disfin = no_disfin;
   }

   /**
    * @return the di_carori
    */
   public String getDi_carori()
   {
      return di_carori;
   }

   /**
    * @param di_carori the di_carori to set
    */
   public void setDi_carori(String di_carori)
   {
      this.di_carori = di_carori;
   }

   /**
    * @return the di_cardes
    */
   public String getDi_cardes()
   {
      return di_cardes;
   }

   /**
    * @param di_cardes the di_cardes to set
    */
   public void setDi_cardes(String di_cardes)
   {
      this.di_cardes = di_cardes;
   }

   /**
    * @return the no_refori
    */
   public String getNo_refori()
   {
      return no_refori;
   }

   /**
    * @param no_refori the no_refori to set
    */
   public void setNo_refori(String no_refori)
   {
      this.no_refori = no_refori;
   }

   /**
    * @return the no_refdes
    */
   public String getNo_refdes()
   {
      return no_refdes;
   }

   /**
    * @param no_refdes the no_refdes to set
    */
   public void setNo_refdes(String no_refdes)
   {
      this.no_refdes = no_refdes;
   }

   /**
    * @return the co_taxista
    */
   public int getCo_taxista()
   {
      return co_taxista;
   }

   /**
    * @param co_taxista the co_taxista to set
    */
   public void setCo_taxista(int co_taxista)
   {
      this.co_taxista = co_taxista;
   }

   /**
    * @return the no_taxist
    */
   public String getNo_taxist()
   {
      return no_taxist;
   }

   /**
    * @param no_taxist the no_taxist to set
    */
   public void setNo_taxist(String no_taxist)
   {
      this.no_taxist = no_taxist;
   }

   /**
    * @return the no_plaveh
    */
   public String getNo_plaveh()
   {
      return no_plaveh;
   }

   /**
    * @param no_plaveh the no_plaveh to set
    */
   public void setNo_plaveh(String no_plaveh)
   {
      this.no_plaveh = no_plaveh;
   }

   /**
    * @return the no_marca
    */
   public String getNo_marca()
   {
      return no_marca;
   }

   /**
    * @param no_marca the no_marca to set
    */
   public void setNo_marca(String no_marca)
   {
      this.no_marca = no_marca;
   }

   /**
    * @return the no_modelo
    */
   public String getNo_modelo()
   {
      return no_modelo;
   }

   /**
    * @param no_modelo the no_modelo to set
    */
   public void setNo_modelo(String no_modelo)
   {
      this.no_modelo = no_modelo;
   }

   /**
    * @return the no_tiempo
    */
   public String getNo_tiempo()
   {
      return no_tiempo;
   }

   /**
    * @param no_tiempo the no_tiempo to set
    */
   public void setNo_tiempo(String no_tiempo)
   {
      this.no_tiempo = no_tiempo;
   }

   /**
    * @return the va_tarifa
    */
   public String getVa_tarifa()
   {
      return va_tarifa;
   }

   /**
    * @param va_tarifa the va_tarifa to set
    */
   public void setVa_tarifa(String va_tarifa)
   {
      this.va_tarifa = va_tarifa;
   }

   /**
    * @return the co_cliente
    */
   public int getCo_cliente()
   {
      return co_cliente;
   }

   /**
    * @param co_cliente the co_cliente to set
    */
   public void setCo_cliente(int co_cliente)
   {
      this.co_cliente = co_cliente;
   }

   /**
    * @return the no_cliente
    */
   public String getNo_cliente()
   {
      return no_cliente;
   }

   /**
    * @param no_cliente the no_cliente to set
    */
   public void setNo_cliente(String no_cliente)
   {
      this.no_cliente = no_cliente;
   }

   /**
    * @return the fe_carrer
    */
   public Long getFe_carrer()
   {
      return fe_carrer;
   }

   /**
    * @param fe_carrer the fe_carrer to set
    */
   public void setFe_carrer(Long fe_carrer)
   {
      this.fe_carrer = fe_carrer;
   }

   /**
    * @return the il_califi
    */
   public Boolean getIl_califi()
   {
      return il_califi;
   }

   /**
    * @param il_califi the il_califi to set
    */
   public void setIl_califi(Boolean il_califi)
   {
      this.il_califi = il_califi;
   }

   public Integer getTi_pagcar() {
      return ti_pagcar;
   }

   public void setTi_pagcar(Integer ti_pagcar) {
      this.ti_pagcar = ti_pagcar;
   }

   public String getVa_comisi() {
      return va_comisi;
   }

   public void setVa_comisi(String va_comisi) {
      this.va_comisi = va_comisi;
   }

   public Boolean getIl_migrad() {
      return il_migrad;
   }

   public void setIl_migrad(Boolean il_migrad) {
      this.il_migrad = il_migrad;
   }

   /**
    * Lists every field except va_comisi and il_migrad, in declaration order, for logging.
    */
   @Override
   public String toString()
   {
      return "CarreraResumen{" + "co_carrer=" + co_carrer + ", numero_paradas=" + numero_paradas + ", estado_carrera=" + estado_carrera + ", no_disini=" + no_disini + ", no_disfin=" + no_disfin + ", di_carori=" + di_carori + ", di_cardes=" + di_cardes + ", no_refori=" + no_refori + ", no_refdes=" + no_refdes + ", co_taxista=" + co_taxista + ", no_taxist=" + no_taxist + ", no_plaveh=" + no_plaveh + ", no_marca=" + no_marca + ", no_modelo=" + no_modelo + ", no_tiempo=" + no_tiempo + ", va_tarifa=" + va_tarifa + ", co_cliente=" + co_cliente + ", no_cliente=" + no_cliente + ", fe_carrer=" + fe_carrer + ", il_califi=" + il_califi + ", ti_pagcar=" + ti_pagcar + '}';
   }

   
   
}
