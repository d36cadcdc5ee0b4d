/*
 * Declares one boolean query, isVisible, for implementers to answer.
 */
package teldenia.taxista.interfaces;

public interface IActivityVisible {
    public boolean isVisible();
}
