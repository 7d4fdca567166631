package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.util.HashSet;
import java.util.function.Predicate;

/**
 * True for entries whose name is not in excludedNames. Matching uses equals and hashCode of the
 * name, so a name differing only in case is kept.
 */
public final class ExcludedNamePredicate implements Predicate {
    public final HashSet excludedNames;

    public ExcludedNamePredicate(HashSet excludedNames) {
        this.excludedNames = excludedNames;
    }

    @Override
    public final boolean test(Object t) {
        final FileEntry b = (FileEntry) t;
        final int defaultFlags = MainActivity.defaultFlags;
        return !excludedNames.contains(b.path);
    }
}
