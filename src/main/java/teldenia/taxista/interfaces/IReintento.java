/*
 * Declares a single no-argument callback, onReintento, that implementers supply.
 */
package teldenia.taxista.interfaces;

public interface IReintento {
	public void onReintento();
}
