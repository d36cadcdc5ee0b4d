/*
 * Holds process-wide state that Android creates before any activity or service. onCreate stores
 * the instance for the static getContext() and builds the storage paths under the external files
 * directory. The five managers are built once, when the fields are initialised, and the getters
 * hand out those same instances to every screen. It also keeps the device record and the activity
 * that last called setCurrent_activity.
 */
package teldenia.taxista;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.File;

import teldenia.taxista.gcm.GCMManager;
import teldenia.taxista.manager.CarreraManager;
import teldenia.taxista.manager.PersistenceManager;
import teldenia.taxista.manager.SesionManager;
import teldenia.taxista.util.BitMapRepository;
import teldenia.taxista.util.Dispositivo;

/**
 * Holds the managers shared by every screen and service. getContext() returns this instance once
 * onCreate has run, and the directory paths are set there as well.
 */
public class ApplicationPT extends Application {

    private static final String TAG = "ApplicationPT";

    /**
     * Null until onCreate runs, so getContext() returns null if it is called earlier.
     */
    private static ApplicationPT contexto;

    public static String DIRECTORY_PATH;
    public static String MUSIC_DIRECTORY_PATH;
    public static String IMAGE_DIRECTORY_PATH;

    /**
     * Created with the instance, before onCreate. The getters return these objects and never
     * replace them.
     */
    private SesionManager sesion_manager = new SesionManager();
    private CarreraManager carrera_manager = new CarreraManager();
    private GCMManager gcm_manager = new GCMManager();
    private PersistenceManager persistence_manager = new PersistenceManager();
    private BitMapRepository bitmap_repository = new BitMapRepository();

    /**
     * Null until setDispositivo is called.
     */
    private Dispositivo dispositivo;
    /**
     * Each activity shown sets itself here in onStart. Nothing here clears it, so it holds the
     * last activity started, even after that activity stops.
     */
    private Activity current_activity;
    private boolean mostrarTutorial = false;

    @Override
    public void onCreate() {
        super.onCreate();
        contexto = this;

        // The directories themselves are created by LauncherActivity, parent first.
        DIRECTORY_PATH = getExternalFilesDir(null).getAbsolutePath() + File.separator + "taxista";
        // Both sub-paths hang off DIRECTORY_PATH: with a files directory F they become
        // F/taxista/music and F/taxista/images.
        MUSIC_DIRECTORY_PATH = DIRECTORY_PATH + File.separator + "music";
        IMAGE_DIRECTORY_PATH = DIRECTORY_PATH + File.separator + "images";
        Log.i(TAG, "DIRECTORY_PATH: " + DIRECTORY_PATH);
    }

    public static Context getContext() {
        return contexto;
    }

    public SesionManager getSesion_manager() {
        return sesion_manager;
    }

    public CarreraManager getCarrera_manager() {
        return carrera_manager;
    }

    public GCMManager getGcm_manager() {
        return gcm_manager;
    }

    public PersistenceManager getPersistence_manager() {
        return persistence_manager;
    }

    public BitMapRepository getBitmap_repository() {
        return bitmap_repository;
    }

    public Dispositivo getDispositivo() {
        return dispositivo;
    }

    public void setDispositivo(Dispositivo dispositivo) {
        this.dispositivo = dispositivo;
    }

    public Activity getCurrent_activity() {
        return current_activity;
    }

    public void setCurrent_activity(Activity current_activity) {
        this.current_activity = current_activity;
    }

    public void setMostrarTutorial(boolean mostrarTutorial) {
        this.mostrarTutorial = mostrarTutorial;
    }
}
