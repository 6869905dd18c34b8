package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

/**
 * Scans a QR code with the camera and returns it to OperatorActivity: result code
 * CommonStatusCodes.SUCCESS with the Barcode in "Barcode" and its kind in "Type". Codes that
 * start with LOCAL_PREFIX carry a provisioning record themselves; any other code is "External",
 * a 5-character prefix and the operator credentials, which the back end looks up. Back returns
 * no data. The caller has already been granted the camera.
 */
public class BarcodeCaptureActivity extends AppBaseActivity implements SurfaceHolder.Callback {

    /**
     * Compared case-sensitively against the start of displayValue.
     */
    static final String LOCAL_PREFIX = "local|";

    CameraSource mCameraSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcodecapture);

        BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();
        detector.setProcessor(new Detector.Processor<Barcode>() {
            public void release() {
            }

            // Runs on the detector's thread; the first code found ends the scan.
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                SparseArray<Barcode> codes = detections.getDetectedItems();
                // Frames with no code are ignored.
                if (codes.size() != 0) {
                    final Barcode barcode = codes.valueAt(0);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Found(barcode);
                        }
                    });
                }
            }
        });
        mCameraSource = new CameraSource.Builder(this, detector).setAutoFocusEnabled(true).build();
        ((SurfaceView) findViewById(R.id.barcode_preview)).getHolder().addCallback(this);
    }

    void Found(Barcode barcode) {
        // Several detections can post Found before finish() takes effect. Only the first one sets
        // the result.
        if (isFinishing())
            return;
        Intent data = new Intent();
        data.putExtra("Barcode", barcode);
        data.putExtra("Type", barcode.displayValue.startsWith(LOCAL_PREFIX) ? "Local" : "External");
        setResult(CommonStatusCodes.SUCCESS, data);
        finish();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Starting can fail, for example without camera access. The failure is only printed
            // and the preview stays empty.
            mCameraSource.start(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mCameraSource.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the camera source after the activity is torn down. surfaceDestroyed has already
        // stopped it.
        mCameraSource.release();
    }
}
