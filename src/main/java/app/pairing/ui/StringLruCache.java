/*
 * Sizes each entry at two units per character of its value, so maxSize bounds the values' UTF-16
 * bytes; keys are not counted.
 */
package app.pairing.ui;

import android.util.LruCache;

public final class StringLruCache extends LruCache<String, String> {
    public StringLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    public int sizeOf(String key, String value) {
        return value.length() * 2;
    }
}
