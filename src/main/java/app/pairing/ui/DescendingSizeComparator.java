package app.pairing.ui;

import java.util.Comparator;

/**
 * Sorts FileEntry items largest size first. Long.compare cannot overflow, unlike subtracting
 * sizes.
 */
public final class DescendingSizeComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return Long.compare(((FileEntry) o2).size, ((FileEntry) o1).size);
    }
}
