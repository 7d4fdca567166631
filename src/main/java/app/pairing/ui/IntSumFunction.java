/*
 * BiFunction that adds two Integer values. A null argument fails on unboxing.
 */
package app.pairing.ui;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {
    @Override
    public final Object apply(Object o1, Object o2) {
        return Integer.sum((Integer) o1, (Integer) o2);
    }
}
