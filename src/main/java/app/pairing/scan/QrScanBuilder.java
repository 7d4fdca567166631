package app.pairing.scan;

import android.app.Activity;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** What the scan intent is built from: the calling activity, the scanner screen, formats and extras. */
public final class QrScanBuilder {
    /** The request code under which onActivityResult receives the scan. */
    public static final int REQUEST_CODE = 49374;
    public final Activity activity;
    public Class<?> captureActivity;
    public Collection<String> formats;
    public final Map<String, Object> hints = new HashMap<>();
    public int requestCode = REQUEST_CODE;

    public QrScanBuilder(Activity activity) {
        this.activity = activity;
    }
}
