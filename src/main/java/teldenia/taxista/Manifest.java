/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package teldenia.taxista;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "teldenia.taxista.permission.C2D_MESSAGE";
    }
}
