/*
 * Keeps an in-memory list of requested Carrera objects matched by co_carrer, letting callers
 * append, look up, remove or take the first entry; it repeats the state numbers and parameter
 * names that CarreraManager defines.
 */
package teldenia.taxista.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import teldenia.taxista.util.Carrera;

public class CarreraManager_b {
	
	public static final int ESTADO_NUEVA = 1;
	
	public static final int ESTADO_SOLICITADA = 2;
	
	public static final int ESTADO_ESPERA_TAXISTA = 3;
	
	public static final int ESTADO_ESPERA_CLIENTE = 4;
	
	public static final int ESTADO_ABORDADA = 5;
	
	
	public static final int ESTADO_TERMINADA = 6;

	
	public static final String CO_CARRER_PARAMETRO = "co_carrer";

	public static final String CO_ESTADO_PARAMETRO = "co_estado";

	/**
	 * Duplicates are allowed because adding does no lookup; lookup and removal act only on the
	 * first entry whose code matches.
	 */
	private List<Carrera> l_carrera_solicitadas = new ArrayList<Carrera>();
	
	public CarreraManager_b(){
	}
	
	/**
	 * Removes leading null entries and returns the first non-null Carrera without removing it; an
	 * empty list, or one holding only nulls, gives null and ends up empty.
	 */
	public Carrera obtenerCarreraSolicitada(){
		Carrera pro = null;
		Iterator<Carrera> i = this.l_carrera_solicitadas.iterator();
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
	
	public Carrera obtenerCarrera(int co_carrer){
		for(Carrera pro:l_carrera_solicitadas){
			if(pro.getCo_carrer()==co_carrer){
				return pro;
			}
		}
		return null;
	}
	
	public void agregarSolicitudCarrera(Carrera car_nueva){
		this.l_carrera_solicitadas.add(car_nueva);
	}
	
	public void eliminarSolicitudCarrera(int co_carrer){
		for(Carrera car: l_carrera_solicitadas){
			if(car.getCo_carrer()==co_carrer){
				l_carrera_solicitadas.remove(car);
				// la lista fue modificada, no se puede seguir iterando
				break;
			}
		}
	}

	/**
	 * @return the l_carrera_solicitadas
	 */
	public List<Carrera> getL_carrera_solicitadas() {
		// Returns the live list, so changes made through it are seen by every other method here.
		return l_carrera_solicitadas;
	}

	/**
	 * @param l_carrera_solicitadas the l_carrera_solicitadas to set
	 */
	public void setL_carrera_solicitadas(List<Carrera> l_carrera_solicitadas) {
		this.l_carrera_solicitadas = l_carrera_solicitadas;
	}

}
