package teldenia.taxista.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Shows the preview of an opened camera, started as soon as the surface exists, so the caller can
 * take a picture. The caller releases the camera; this class never stops or releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private Camera camara;

    public CameraPreview(Context context, Camera camara, FrameLayout layout) {
        super(context);
        this.camara = camara;
        // Nothing starts here. The preview waits for surfaceCreated, which runs once the view is
        // attached and its surface exists.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The display must be attached before startPreview. If this throws, the error is only
            // logged and no preview shows.
            camara.setPreviewDisplay(holder);
            camara.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "No se pudo iniciar la vista previa: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
