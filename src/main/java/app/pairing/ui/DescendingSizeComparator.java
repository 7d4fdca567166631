package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.util.Comparator;

/**
 * Sorts FileEntry items largest size first. Long.compare cannot overflow, unlike subtracting
 * sizes.
 */
public final class DescendingSizeComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        final FileEntry b1 = (FileEntry) o1;
        final FileEntry b2 = (FileEntry) o2;
        final int defaultFlags = MainActivity.defaultFlags;
        return Long.compare(b2.size, b1.size);
    }
}
