package app.pairing.transfer;

import com.google.zxing.Result;

/** A decoded scan: the barcode result and the camera frame it came from. */
public final class ScanResult {
    public Result result;
    public SourceFrame frame;
}
