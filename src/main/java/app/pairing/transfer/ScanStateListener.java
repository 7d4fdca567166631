package app.pairing.transfer;

import com.journeyapps.barcodescanner.CameraPreview;

/**
 * The preview's state listener for the capture screen (mode 1), and the holder of the controller
 * that ScanResultTask kind 0 reads (mode 0).
 */
public final class ScanStateListener implements CameraPreview.StateListener {
    public final ScanController controller;
    public final int mode;

    public ScanStateListener(ScanController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public void previewSized() {
    }

    @Override
    public void previewStarted() {
    }

    @Override
    public void previewStopped() {
    }

    @Override
    public void cameraError(Exception error) {
        // An empty message makes showError use the camera framework message.
        controller.showError("");
    }

    /** A camera closed while closePending is set is the cue to finish the activity. */
    @Override
    public void cameraClosed() {
        if (controller.closePending) controller.activity.finish();
    }
}
