package teldenia.taxista.interfaces;

/**
 * Implemented by the current activity; CarreraManager calls it on the UI thread after the active
 * ride's state changes.
 */
public interface ICambioEstadoListener {
	/*
	 * funciones para realizar la actualizacion de los la interfaz 
	 * debido a que el estado de la carrera fue cambiado en el CarreraManager
	 */
	public void onCambioEstadoListener();
	
}
