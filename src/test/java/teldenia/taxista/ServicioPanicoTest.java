/*
 * Tests the panic button. From Solicitudes the panic menu item leads, after three seconds of
 * looper time, to a ServicioPanico start whose intent carries the photo paths. A camera shadow
 * replaces takePicture so that each shot yields a real 200×100 JPEG. Running the service must add
 * a second panic record with the person, session and GPS position and upload each photo byte for
 * byte. With only a rear camera the rear path is still set, and with no cameras the panic is still
 * sent with its position.
 */
package teldenia.taxista;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import p1tm.ServidorP1TM;
import teldenia.taxista.servicio.ServicioPanico;

@Config(shadows = ServicioPanicoTest.CamaraDelDispositivo.class)
public class ServicioPanicoTest extends PruebaBase {

    /** ShadowCamera entrega un JPEG vacio; el dispositivo entrega una foto. */
    @Implements(Camera.class)
    public static class CamaraDelDispositivo extends ShadowCamera {
        /**
         * Robolectric injects the shadowed Camera here, so the callback gets the same camera the
         * app opened.
         */
        @RealObject
        private Camera camara;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream foto = new ByteArrayOutputStream();
            // A blank bitmap compressed at quality 90 gives non-empty JPEG bytes, unlike the
            // default shadow.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, foto);
            jpeg.onPictureTaken(foto.toByteArray(), camara);
        }
    }

    /** Logueado, el boton de panico de Solicitudes; devuelve el intent de ServicioPanico que arranca tras las fotos. */
    private static Intent pedirPanico() {
        loguear(MenuActivity.class);
        SolicitudesActivity solicitudes = Robolectric.buildActivity(SolicitudesActivity.class).setup().get();
        shadowOf(solicitudes).clickMenuItem(R.id.action_panico);
        // Three seconds of looper time let the photo steps run before the queued ServicioPanico
        // start is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return siguienteServicio(ServicioPanico.class);
    }

    @Test
    public void panicoTomaLasDosFotosYLasSube() throws Exception {
        Camera.CameraInfo trasera = new Camera.CameraInfo(), frontal = new Camera.CameraInfo();
        frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 keeps the default facing, which is back; camera 1 is set to front.
        ShadowCamera.addCameraInfo(0, trasera);
        ShadowCamera.addCameraInfo(1, frontal);
        Intent panico = pedirPanico();
        Robolectric.buildIntentService(ServicioPanico.class, panico).create().handleIntent();

        JsonObject p;
        synchronized (ServidorP1TM.class) {
            // Index 1 is the record added by this panic, after the backend's first one; the copy
            // is read outside the lock.
            p = ServidorP1TM.estado().getAsJsonArray("panicos").get(1).getAsJsonObject().deepCopy();
        }
        assertEquals(101, p.get("co_person").getAsInt());
        assertEquals((int) app().getSesion_manager().getSesion().getCo_sesion(), p.get("co_sesion").getAsInt());
        assertEquals(-12.0464, p.getAsJsonObject("posicion").get("latitud").getAsDouble(), 1e-6);
        Map<String, byte[]> fotos = ServidorP1TM.imagenesPanico(p.get("co_panico").getAsInt());
        String[] rutas = {panico.getStringExtra("foto_trasera_path"), panico.getStringExtra("foto_frontal_path")};
        for (int i = 0; i < 2; i++) {
            // Each path must be a panico_<digits>.jpg file in the app's image directory, and its
            // bytes must equal the uploaded foto_1 (rear) or foto_2 (front).
            assertTrue(rutas[i], rutas[i].matches(ApplicationPT.IMAGE_DIRECTORY_PATH + "/panico_\\d+\\.jpg"));
            assertArrayEquals(Files.readAllBytes(Paths.get(rutas[i])), fotos.get("foto_" + (i + 1)));
        }
    }

    @Test
    public void panicoConSoloCamaraTraseraSigueConSuFoto() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent panico = pedirPanico();
        // The service is not run here; the test only requires that the rear path is set even
        // though there is no front camera.
        assertTrue(panico.getStringExtra("foto_trasera_path").matches(ApplicationPT.IMAGE_DIRECTORY_PATH + "/panico_\\d+\\.jpg"));
    }

    @Test
    public void panicoSinCamarasAvisaIgualConLaPosicion() {
        // With no CameraInfo added no photo can be taken, yet the service must still report the
        // person and the position.
        Intent panico = pedirPanico();
        Robolectric.buildIntentService(ServicioPanico.class, panico).create().handleIntent();

        synchronized (ServidorP1TM.class) {
            JsonObject p = ServidorP1TM.estado().getAsJsonArray("panicos").get(1).getAsJsonObject();
            assertEquals(101, p.get("co_person").getAsInt());
            assertEquals(-12.0464, p.getAsJsonObject("posicion").get("latitud").getAsDouble(), 1e-6);
        }
    }
}
