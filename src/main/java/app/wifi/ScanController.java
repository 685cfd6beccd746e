/*
 * Wraps zxing's CaptureManager so an activity can drive it through plain methods, each forwarding
 * to the manager's own lifecycle call. returnResult is overridden so that a decoded code's text
 * goes to the listener. The host calls init with its intent, then start to begin decoding. It also
 * forwards its resume, pause, destroy, state saving and permission results.
 */
package app.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The camera scan inside an activity's own layout: the scanned text goes to the listener, and the
 * activity stays open.
 */
public final class ScanController extends CaptureManager {
    /**
     * Must be set before a code is decoded, because returnResult calls it without a null check.
     */
    private OnResultListener listener;

    public ScanController(Activity activity, DecoratedBarcodeView barcodeView) {
        super(activity, barcodeView);
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    public void init(Intent intent, Bundle savedInstanceState) {
        // Reads the scan options from the intent and from the saved state.
        initializeFromIntent(intent, savedInstanceState);
    }

    public void start() {
        decode();
    }

    public void resume() {
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void destroy() {
        onDestroy();
    }

    public void saveState(Bundle outState) {
        onSaveInstanceState(outState);
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void returnResult(BarcodeResult rawResult) {
        // Only the decoded text is passed on; the barcode format and result points are dropped.
        listener.onResult(rawResult.getText());
    }

    public interface OnResultListener {
        void onResult(String result);
    }
}
