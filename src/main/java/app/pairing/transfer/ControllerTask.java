package app.pairing.transfer;

/** The inactivity timer's task: an idle capture screen finishes its activity. */
public final class ControllerTask implements Runnable {
    public final ScanController controller;
    public final int mode;

    public ControllerTask(ScanController controller, int mode) {
        this.controller = controller;
        this.mode = mode;
    }

    @Override
    public void run() {
        controller.activity.finish();
    }
}
