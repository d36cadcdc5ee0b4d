/*
 * Posts an auto-cancelling notification with a custom sound; tapping it opens SolicitudesActivity.
 * Because the id is fixed, each call replaces the notification already shown instead of adding
 * another.
 */
package teldenia.taxista.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import teldenia.taxista.R;
import teldenia.taxista.SolicitudesActivity;

public class NotificationFactory {

    private static final String TAG = "NotificationFactory";

    public static final int NOTIFICATION_ID_ELEGIDO = 1000;

    public static void crearNotificacionElegido(Context app) {

        Log.d(TAG, "crearNotificacionElegido");

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(app)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("TeldeNia")
                .setSound(Uri.parse("android.resource://" + app.getApplicationContext().getPackageName() + "/" + R.raw.sound2))
                .setAutoCancel(true)
                .setContentText("Tienes una carrera asignada, recoge a tu cliente!");


        Intent resultIntent = new Intent(app, SolicitudesActivity.class);

        // TaskStackBuilder gives the opened activity a back stack built from its declared parent
        // activities, not just the single activity.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(app);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and refreshes
        // its extras instead of creating a new one.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIFICATION_ID_ELEGIDO, mBuilder.build());
    }
}
