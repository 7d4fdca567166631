/*
 * Collects the candidate result points reported during decoding and holds a Reader given at
 * construction. createSession wraps a luminance source in a BinaryBitmap backed by a
 * HybridBinarizer.
 */
package app.pairing.transfer;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;

/**
 * Keeps every point passed to foundPossibleResultPoint in arrival order, with no limit and no duplicate check.
 */
public class ResultCollector implements ResultPointCallback {
    public final Reader delegate;
    public final ArrayList collected = new ArrayList();

    public ResultCollector(Reader delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void foundPossibleResultPoint(ResultPoint point) {
        this.collected.add(point);
    }

    /**
     * Each call builds a new binarizer and bitmap, so separate sessions share no binarizer state.
     */
    public BinaryBitmap createSession(LuminanceSource source) {
        return new BinaryBitmap(new HybridBinarizer(source));
    }
}
