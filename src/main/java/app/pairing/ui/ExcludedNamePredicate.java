/*
 * Predicate that keeps a FileEntry only when its path is absent from excludedNames. A
 * non-FileEntry argument fails the cast.
 */
package app.pairing.ui;

import java.util.HashSet;
import java.util.function.Predicate;

public final class ExcludedNamePredicate implements Predicate {
    public final HashSet excludedNames;

    public ExcludedNamePredicate(HashSet excludedNames) {
        this.excludedNames = excludedNames;
    }

    @Override
    public final boolean test(Object t) {
        return !excludedNames.contains(((FileEntry) t).path);
    }
}
