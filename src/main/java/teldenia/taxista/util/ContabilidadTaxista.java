/*
 * Serializable holder for a driver's accounting, split into cash and credit halves. Each half has
 * a trip count plus total, commission and cobpag amounts. No member computes anything; values
 * arrive only through setters.
 */
package teldenia.taxista.util;

import java.io.Serializable;

public class ContabilidadTaxista implements Serializable
{
   /**
    * Type codes for the two halves. Nothing in this class reads them, so callers choose the
    * matching efectivo or credito accessors themselves.
    */
   public static final int TIPO_EFECTIVO = 1;
   public static final int TIPO_CREDITO  = 2;
   
   /**
    * Counts are int and default to 0. The amounts below are boxed Double and stay null until set,
    * so unboxing an unset amount throws NullPointerException.
    */
   private int ca_carrer_efectivo;
   private int ca_carrer_credito;
   private Double va_sumtot_efectivo;
   private Double va_sumtot_credito;
   private Double va_comisi_efectivo;
   private Double va_comisi_credito;
   private Double va_cobpag_efectivo;
   private Double va_cobpag_credito;
   
   public int getCa_carrer_efectivo() {
      return ca_carrer_efectivo;
   }

   public void setCa_carrer_efectivo(int ca_carrer_efectivo) {
      this.ca_carrer_efectivo = ca_carrer_efectivo;
   }

   public int getCa_carrer_credito() {
      return ca_carrer_credito;
   }

   public void setCa_carrer_credito(int ca_carrer_credito) {
      this.ca_carrer_credito = ca_carrer_credito;
   }

   public Double getVa_sumtot_efectivo() {
      return va_sumtot_efectivo;
   }

   public void setVa_sumtot_efectivo(Double va_sumtot_efectivo) {
      this.va_sumtot_efectivo = va_sumtot_efectivo;
   }

   public Double getVa_sumtot_credito() {
      return va_sumtot_credito;
   }

   public void setVa_sumtot_credito(Double va_sumtot_credito) {
      this.va_sumtot_credito = va_sumtot_credito;
   }

   public Double getVa_comisi_efectivo() {
      return va_comisi_efectivo;
   }

   public void setVa_comisi_efectivo(Double va_comisi_efectivo) {
      this.va_comisi_efectivo = va_comisi_efectivo;
   }

   public Double getVa_comisi_credito() {
      return va_comisi_credito;
   }

   public void setVa_comisi_credito(Double va_comisi_credito) {
      this.va_comisi_credito = va_comisi_credito;
   }

   
   
   public Double getVa_cobpag_efectivo() {
      return va_cobpag_efectivo;
   }

   public void setVa_cobpag_efectivo(Double va_cobpag_efectivo) {
      this.va_cobpag_efectivo = va_cobpag_efectivo;
   }

   public Double getVa_cobpag_credito() {
      return va_cobpag_credito;
   }

   public void setVa_cobpag_credito(Double va_cobpag_credito) {
      this.va_cobpag_credito = va_cobpag_credito;
   }
   
}
