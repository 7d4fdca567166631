package app.pairing.transfer;

/**
 * Forwards points only while collector is set. Points arriving while it is null are dropped.
 */
public final class ResultForwarder implements k.p {
    public ResultCollector collector;

    @Override
    public final void a(k.o_2 point) {
        ResultCollector target = this.collector;
        if (target != null) {
            target.a(point);
        }
    }
}
