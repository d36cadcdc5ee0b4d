package teldenia.taxista.interfaces;

/**
 * Implemented by screens that show the notice count in the top right button.
 */
public interface IListenerAviso {
	/**
	 * actualiza el numero de avisos en el boton superior derecho
	 */
	public void mostrarNumeroAvisos();
}
