package teldenia.taxista.util;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view. Every touch is first handed to the context (the activity) when it
 * implements MapTouchInterface, then dispatched as usual.
 */
public class TouchableWrapper extends FrameLayout {

    public interface MapTouchInterface {
        void onMapTouch(MotionEvent event);
    }

    public TouchableWrapper(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (getContext() instanceof MapTouchInterface) {
            ((MapTouchInterface) getContext()).onMapTouch(event);
        }
        // The listener sees every event, even ones a child consumes later. It cannot stop
        // dispatch, and the return value is the usual one.
        return super.dispatchTouchEvent(event);
    }
}
