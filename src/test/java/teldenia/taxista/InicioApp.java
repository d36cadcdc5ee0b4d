package teldenia.taxista;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * El arranque de la app en su anfitrion, Robolectric (no es una prueba: mvn test lo deja fuera).
 * Crea ApplicationPT y LauncherActivity con red y GPS encendidos, corre el hilo principal e
 * imprime la pantalla que la app muestra. Se corre con: mvn -B -q test -Dtest=InicioApp
 */
public class InicioApp extends PruebaBase {

    @Test
    public void iniciar() {
        imprimir(iniciarLauncher());
    }

    /**
     * Prints the class name and then every visible text, top-down.
     */
    static void imprimir(Activity actividad) {
        System.out.println("Pantalla: " + actividad.getClass().getSimpleName());
        imprimir(actividad.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // A hidden view hides its whole subtree, so the children are skipped too.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // An empty field prints its hint instead, so the form's fields still show up.
            CharSequence visible = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if (visible != null && visible.length() > 0) {
                System.out.println("  " + visible);
            }
        }
        // The tree is walked depth-first in child order, so the output follows the layout order.
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
