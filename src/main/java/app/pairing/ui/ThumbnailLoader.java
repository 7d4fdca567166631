/*
 * Fetches a thumbnail bitmap of the given size through ContentResolver.loadThumbnail with no
 * cancellation signal, so a call cannot be cancelled; failures surface as IOException.
 */
package app.pairing.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import java.io.IOException;

public abstract class ThumbnailLoader {
    public static Bitmap load(
            ContentResolver resolver,
            Uri uri,
            Size size
    ) throws IOException {
        return resolver.loadThumbnail(
                uri,
                size,
                null
        );
    }
}
