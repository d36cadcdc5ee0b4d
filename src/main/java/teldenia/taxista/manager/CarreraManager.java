package teldenia.taxista.manager;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import teldenia.taxista.ApplicationPT;
import teldenia.taxista.interfaces.ICambioEstadoListener;
import teldenia.taxista.util.Carrera;
import teldenia.taxista.util.Persona;
import teldenia.taxista.util.Solicitud;

/**
 * 
 *	Manejador de estados de la carrera
 *	TIPOS DE ESTADOS:
 *	1 ESTADO NUEVA
 *  2 ESTADO SOLICITADA
 *  3 ESTADO ESPERA TAXISTA
 *  4 ESTADO ESPERA CLIENTE
 *  5 ESTADO ABORDADA
 *  6 ESTADO TERMINADA
 *  7 ESTADO CANCELADA
 *  8 ESTADO RESERVA
 */
public class CarreraManager {
	
	/*
	 * 
	 *  LISTA DE ESTADOS DE carrera
	 */
	
	public static final int ESTADO_NUEVA = 1;
	
	public static final int ESTADO_SOLICITADA = 2;
	
	public static final int ESTADO_ESPERA_TAXISTA = 3;
	
	public static final int ESTADO_ESPERA_CLIENTE = 4;
	
	public static final int ESTADO_ABORDADA = 5;
	
	public static final int ESTADO_TERMINADA = 6;

	public static final int ESTADO_CANCELADA = 7;
	
	public static final int ESTADO_RESERVA = 8;
	

	/*
	 * LISTA DE PARAMETROS
	 */
	public static final String CO_CARRER_PARAMETRO = "co_carrer";

	public static final String CO_ESTADO_PARAMETRO = "co_estado";

	public static final String CO_PANICO_PARAMETRO = "co_panico";

	private static final String TAG = "CarreraManager";

	private Carrera carrera_activa = null;
	
	private Integer co_carrera_activa = null;
	
	private List<Solicitud> l_solicitudes = new ArrayList<Solicitud>();
	
	public CarreraManager(){
		
	}
	
	/**
	 * Returns the first non-null request without removing it, dropping any null entries found
	 * before it; returns null when the list is empty or holds only nulls.
	 */
	public Solicitud obtenerNuevaSolicitud(){
		Solicitud pro = null;
		Iterator<Solicitud> i = this.l_solicitudes.iterator();
		while(i.hasNext()){
			pro = i.next();
			if(pro==null){
				i.remove();
				pro = null;
			}
			else{
				break;
			}
		}
		return pro;
	}
	
	/**
	 * @return the l_solicitudes
	 */
	public List<Solicitud> getL_solicitudes() {
		// Returns the live list, so callers that change it change the manager's state.
		return l_solicitudes;
	}


	/**
	 * @return the carrera_activa
	 */
	public Carrera obtenerCarreraActiva() {
		return carrera_activa;
	}
	
	/**
	 * 
	 * @return codigo de carrera activa
	 */
	public Integer obtenerCodigoCarreraActiva(){
		return this.co_carrera_activa;
	}


	/**
	 * Elimina la carrera activa
	 */
	public void eliminarCarreraActiva() {
		this.carrera_activa = null;
		this.co_carrera_activa = null;
		// Resets the driver's ti_estado to 1 alongside clearing the ride; insertarCarreraActiva
		// sets it to 3.
		ApplicationPT app = (ApplicationPT) ApplicationPT.getContext()
			.getApplicationContext();
		app.getSesion_manager().getSesion().getUsuario().getPersona().setTi_estado(Persona.ESTADO_DISPONIBLE);
	}


	/**
	 * Agrega una nueva solicitud de carrera
	 * @param solicitud - nueva solicitud
	 */
	public void agregarSolicitudCarrera(Solicitud solicitud){
		// A duplicate ride id replaces the older request, which is closed through
		// eliminarSolicitudCarrera before the new one is added.
		for(Solicitud p : l_solicitudes){
			if(p.getId_carrera()==solicitud.getId_carrera()){
				
				this.eliminarSolicitudCarrera(p.getId_carrera());
				Log.i(TAG, "OJO habia una solicitud de la misma carrera, pero ya se elimino" );
				// la lista fue modificada, no se puede seguir iterando
				break;
			}
		}
		this.l_solicitudes.add(solicitud);
		Log.i(TAG, "Se agrego la solicitud");
	}

	
	/**
	 * Inserta carrera activa para trabajar
	 * @param carrera - carrera
	 */
	public void insertarCarreraActiva(Carrera carrera) {
		this.carrera_activa = carrera;
		// Throws NullPointerException on a null carrera, after carrera_activa has already been
		// set.
		this.co_carrera_activa = carrera.getCo_carrer();
		ApplicationPT app = (ApplicationPT) ApplicationPT.getContext()
			.getApplicationContext();
		app.getSesion_manager().getSesion().getUsuario().getPersona().setTi_estado(Persona.ESTADO_OCUPADO);
	}
	
	
	/**
	 * Inserta el codigo de carrera activa
	 * @param co_carrera
	 */
	public void insertarCodigoCarreraActiva(Integer co_carrera){
		// Sets only the code; carrera_activa and the driver state are left untouched.
		this.co_carrera_activa = co_carrera;
	}

	/**
	 * Elimina la carrera solicitada
	 * @param co_carrer - codigo carrera
	 */
	public void eliminarSolicitudCarrera(int co_carrer) {
		try{
			if(l_solicitudes.size()>0){
				Iterator<Solicitud> i = l_solicitudes.iterator();
				Solicitud pro = null;
				while(i.hasNext()){
					pro = i.next();
					if(pro!=null){
						if(pro.getId_carrera()==co_carrer){
							pro.cerrar();
							// Removing through the list rather than the iterator is only safe
							// because the loop breaks straight after.
							l_solicitudes.remove(pro);
							Log.i(TAG, "Se elimino la solicitud: "+co_carrer);
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including closing the request, is logged and swallowed so the caller
			// goes on.
			Log.e(TAG,"Error: "+ex);
			ex.printStackTrace();
		}
	}

	/**
	 * Cambia el estado de la carrera activa, 
	 * llama a la interfaz 
	 * @param co_estcar
	 */
	public void cambiarEstadoCarreraActiva(int co_estcar) {
		
		// With no active ride the call does nothing and no listener is told.
		if(carrera_activa!=null){
			carrera_activa.setEstado_carrera(co_estcar);
			
			final Activity current = ((ApplicationPT) ApplicationPT.getContext().getApplicationContext()).
					getCurrent_activity();
			// Only the current activity is notified, and only if it implements
			// ICambioEstadoListener; the callback is posted to its UI thread.
			if(current instanceof ICambioEstadoListener){
				current.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						((ICambioEstadoListener)current).onCambioEstadoListener();
					}
				});
			}
			
		}
	}

}
