package app.pairing.ui;

import android.net.Uri;

/**
 * One photo or video: its content URI, the path the PC stores it under (for example
 * "DCIM/Camera/a.jpg"), its size in bytes and its modification time in seconds.
 */
public final class FileEntry {
    public final Uri uri;
    public final String path;
    public final long size;
    public final long dateModified;

    public FileEntry(Uri uri, String path, long size, long dateModified) {
        this.uri = uri;
        this.path = path;
        this.size = size;
        this.dateModified = dateModified;
    }
}
