/*
 * Static helpers used across the app: a GPS provider check, long toasts, null-to-empty text, and
 * conversions between dp and pixels plus the screen size, all read from the system display metrics
 * rather than an activity's.
 */
package teldenia.taxista.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.LocationManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

public class Util {

    public static boolean isGpsConnected(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static Toast makeToast(Context context, String mensaje) {
        // The toast is only built here; the caller must call show() on it.
        return Toast.makeText(context, mensaje, Toast.LENGTH_LONG);
    }

    /**
     * null becomes "", any other text is returned as it is.
     */
    public static String stringNullizer(String texto) {
        return texto == null ? "" : texto;
    }

    public static int dpToPx(int dp) {
        // The system density scales dp to pixels before rounding: at density 1.5, 10 dp gives 15
        // px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        return Math.round(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static Point getScreenSize() {
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }
}
