package teldenia.taxista.interfaces;

/**
 * Implemented by screens that refresh once an active ride has been accepted.
 */
public interface ICarreraActivaListener {
	/*
	 * funciones para realizar la actualizacion de los la interfaz 
	 * debido a que una carrera activa ha sido aceptada
	 */
	public void onCarreraActiva();
}
