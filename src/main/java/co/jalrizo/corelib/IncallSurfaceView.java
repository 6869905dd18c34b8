package co.jalrizo.corelib;

import android.content.Context;
import org.webrtc.SurfaceViewRenderer;

/**
 * Video renderer surface tagged at construction as the local or the remote video surface.
 */
public class IncallSurfaceView extends SurfaceViewRenderer {
    private boolean mlocal;

    IncallSurfaceView(Context context,boolean local) {
        super(context);
        mlocal=local;
    }

    public boolean LocalIncallSurface() {
        return mlocal;
    }
}
