/*
 * Passes each reported result point on to the collector field while it is set; while it is null,
 * points are dropped.
 */
package app.pairing.transfer;

import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

public final class ResultForwarder implements ResultPointCallback {
    public ResultCollector collector;

    @Override
    public final void foundPossibleResultPoint(ResultPoint point) {
        ResultCollector target = this.collector;
        if (target != null) {
            target.foundPossibleResultPoint(point);
        }
    }
}
