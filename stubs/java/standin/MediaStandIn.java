/*
 * Stand-in for Android's media provider, which belongs to the host and which Robolectric lacks.
 * Registered for authority "media", it lists a folder's image and video files as MediaStore.Files
 * rows and opens them for reading.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

public final class MediaStandIn extends ContentProvider {
    public File folder;

    /** Registers a stand-in for authority "media" that lists the files under folder. */
    public static MediaStandIn register(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        MediaStandIn provider = Robolectric.buildContentProvider(MediaStandIn.class).create(info).get();
        provider.folder = folder;
        return provider;
    }

    /** The files in id order: id n is files().get(n - 1). */
    List<File> files() {
        List<File> found = new ArrayList<>();
        collect(folder, found);
        found.sort(null);
        return found;
    }

    private static void collect(File directory, List<File> found) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) collect(child, found);
            else if (mediaType(child) != 0) found.add(child);
        }
    }

    /** MediaStore's media_type: 1 for an image, 3 for a video, 0 for anything else. */
    static int mediaType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.matches(".*\\.(jpe?g|png|gif|webp|heic)")) return 1;
        return name.matches(".*\\.(mp4|mov|3gp|mkv|webm)") ? 3 : 0;
    }

    private File file(Uri uri) throws FileNotFoundException {
        List<File> files = files();
        int id = (int) Long.parseLong(uri.getLastPathSegment());
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return files.get(id - 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Lists every file, or one item's row; selection "media_type=? OR …" keeps the listed types. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        List<File> files = files();
        boolean single = uri.getLastPathSegment().matches("[0-9]+");
        // Rows always come in sorted path order and sortOrder is ignored, whereas the real media
        // provider applies it.
        for (int i = 0; i < files.size(); i++) {
            File file = files.get(i);
            if (single && Long.parseLong(uri.getLastPathSegment()) != i + 1) continue;
            // Only selectionArgs are matched against the media type and the selection text is
            // never parsed, unlike the real provider, which applies it as an SQL WHERE clause.
            if (selection != null && !Arrays.asList(selectionArgs).contains(String.valueOf(mediaType(file)))) continue;
            String relative = folder.toURI().relativize(file.getParentFile().toURI()).getPath();
            Object[] row = new Object[projection.length];
            for (int column = 0; column < projection.length; column++) {
                switch (projection[column]) {
                    case "_id" -> row[column] = i + 1;
                    case "_display_name" -> row[column] = file.getName();
                    case "_size" -> row[column] = file.length();
                    case "relative_path" -> row[column] = relative;
                    case "_data" -> row[column] = file.getAbsolutePath();
                    case "date_modified" -> row[column] = file.lastModified() / 1000L;
                    case "media_type" -> row[column] = mediaType(file);
                    default -> row[column] = null;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the real media provider, which gives the item's MIME
        // type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
