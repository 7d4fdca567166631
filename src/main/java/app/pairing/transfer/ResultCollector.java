package app.pairing.transfer;

import java.util.ArrayList;

/**
 * Keeps every point passed to a in arrival order, with no limit and no duplicate check.
 */
public class ResultCollector implements k.p {
    public final k.h_2 delegate;
    public final ArrayList collected = new ArrayList();

    public ResultCollector(k.h_2 delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void a(k.o_2 point) {
        this.collected.add(point);
    }

    public k.b_2 createSession(k.j_2 source) {
        return new k.b_2(new q.e_2(source));
    }
}
