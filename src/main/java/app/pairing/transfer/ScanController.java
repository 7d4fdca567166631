/*
 * Holds the state of a barcode capture screen: its activity, barcode view, beep manager,
 * inactivity timer and the flags that decide how scanning ends. endScanning either finishes the
 * activity at once or sets closePending to defer it. showError checks finished and closePending,
 * so no error dialog appears once closing has begun. The constructor wires the listener and timer
 * objects, which hold back-references to this controller.
 */
package app.pairing.transfer;

import app.pairing.ui.DialogChoiceListener;

import android.app.AlertDialog;
import android.os.Handler;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.client.android.InactivityTimer;
import com.google.zxing.client.android.R;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;

public final class ScanController {
    public static final int DEFAULT_CAMERA = 0;
    public final CaptureActivity activity;
    public final DecoratedBarcodeView barcodeView;
    public final BeepManager beepManager;
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates the controller.
     */
    public final Handler handler;
    public final InactivityTimer inactivityTimer;
    public int cameraId = -1;
    public boolean saveImageFile = false;
    public boolean beepEnabled = true;
    public String lastText = "";
    public boolean finished = false;
    public boolean closePending = false;
    /**
     * This is the kind 0 listener; the constructor makes a second instance with kind 1 and
     * registers it on the barcode view.
     */
    public final ScanStateListener resultHandler = new ScanStateListener(this, 0);
    public boolean prompted;

    public ScanController(CaptureActivity scanActivity, DecoratedBarcodeView decoratedBarcodeView) {
        ScanStateListener barcodeCallback = new ScanStateListener(this, 1);
        this.prompted = false;
        this.activity = scanActivity;
        this.barcodeView = decoratedBarcodeView;
        // Registering in the constructor lets state changes of the inner barcode view reach the
        // kind 1 listener from the start.
        decoratedBarcodeView.getBarcodeView().addStateListener(barcodeCallback);
        this.handler = new Handler();
        this.inactivityTimer = new InactivityTimer(scanActivity, new ControllerTask(this, 0));
        this.beepManager = new BeepManager(scanActivity);
    }

    /**
     * Finishes the activity at once when there is no camera instance or its camera is closed.
     * Otherwise it only sets closePending. The two calls after the branch run in both cases.
     */
    public final void endScanning() {
        DecoratedBarcodeView decoratedView = this.barcodeView;
        CameraInstance cameraInstance = decoratedView.getBarcodeView().getCameraInstance();
        if (cameraInstance == null || cameraInstance.isCameraClosed()) {
            this.activity.finish();
        } else {
            // The activity is finished later, once the camera has closed.
            this.closePending = true;
        }
        decoratedView.pause();
        this.inactivityTimer.cancel();
    }

    public final void showError(String str) {
        CaptureActivity captureActivity = this.activity;
        // No dialog is built while the activity is finishing, or after endScanning has deferred
        // closing through closePending.
        if (captureActivity.isFinishing() || this.finished || this.closePending) {
            return;
        }
        // An empty message is replaced by the library's camera framework error text, so the dialog
        // never shows a blank message.
        if (str.isEmpty()) {
            str = captureActivity.getString(R.string.zxing_msg_camera_framework_bug);
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(captureActivity);
        alertDialog.setTitle(captureActivity.getString(R.string.zxing_app_name));
        alertDialog.setMessage(str);
        alertDialog.setPositiveButton(R.string.zxing_button_ok, new DialogChoiceListener(this, 3));
        alertDialog.setOnCancelListener(new ErrorDialogCancelListener(this));
        alertDialog.show();
    }
}
