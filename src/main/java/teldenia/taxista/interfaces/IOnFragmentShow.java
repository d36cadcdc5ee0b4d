/*
 * Declares a single no-argument callback, onShow, for implementers to handle.
 */
package teldenia.taxista.interfaces;

public interface IOnFragmentShow {
	public void onShow();
}
