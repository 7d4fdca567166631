package app.pairing.ui;

import com.belbetix.pairing.MainActivity;

import java.util.Comparator;

/**
 * Sorts BackupEntry items largest size first. Long.compare cannot overflow, unlike subtracting
 * sizes.
 */
public final class DescendingSizeComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        final BackupEntry b1 = (BackupEntry) o1;
        final BackupEntry b2 = (BackupEntry) o2;
        final int defaultFlags = MainActivity.defaultFlags;
        return Long.compare(b2.size, b1.size);
    }
}
