package co.jalrizo.corelib;

import android.content.Context;
import android.view.SurfaceView;

/**
 * SurfaceView tagged at construction as the local or the remote video surface.
 */
public class IncallSurfaceView extends SurfaceView {
    private boolean mlocal;

    IncallSurfaceView(Context context,boolean local) {
        super(context);
        mlocal=local;
    }

    public boolean LocalIncallSurface() {
        return mlocal;
    }
}
