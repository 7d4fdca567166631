package app.pairing.scan;

import android.content.Intent;

/** A scan as the scanner returned it; null contents mean the scan was cancelled. */
public final class QrScanResult {
    public final String contents;

    public QrScanResult(String contents, String formatName, byte[] rawBytes, Integer orientation,
            String errorCorrectionLevel, String imagePath, Intent data) {
        this.contents = contents;
    }
}
