/*
 * Keeps media rows in memory in place of the system media provider, for tests. insert records a
 * row with a new id, the collection named by the URI and a display name, and reserves a file in a
 * temporary directory. query and delete pick rows of that collection by exact name or LIKE
 * pattern, and openFile opens a row's file by the id at the end of the URI. onCreate must run
 * before insert, since it sets the directory those row files are named in.
 */
package com.weltatro.totp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test helper: the system's MediaStore provider, rows kept in memory and files on disk. */
public final class FakeMediaStore extends ContentProvider {
    /**
     * Each row is an Object[4] in insertion order: a boxed Long id, the collection string, the
     * display name and the backing File. insert only names the file and creates nothing on disk.
     */
    private final List<Object[]> rows = new ArrayList<>(); // id, collection, display name, file
    private File dir;
    /**
     * Ids start at 1 and only grow, so an id freed by delete is never handed out again.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Keeps the first two path segments, so a path "external/images/media" yields
     * "external/images". A URI with fewer than two segments throws IndexOutOfBoundsException.
     */
    private static String collection(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.get(0) + "/" + segments.get(1);
    }

    /**
     * Only the first selection argument is read, and the rest of the selection text only matters
     * for whether it contains "LIKE". For LIKE, dots are escaped and % becomes .*, so
     * "backup%.json" matches "backup-1.json". A non-null selection with no arguments throws.
     */
    private boolean matches(Object[] row, Uri uri, String selection, String[] args) {
        if (!row[1].equals(collection(uri))) {
            return false;
        }
        if (selection == null) {
            return true;
        }
        String name = (String) row[2];
        String pattern = args[0];
        return selection.contains("LIKE")
                ? name.matches(pattern.replace(".", "\\.").replace("%", ".*"))
                : name.equals(pattern);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // These three columns are returned whatever projection is asked for. date_modified is
        // always 0, and sortOrder is ignored, so rows come back in insertion order.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "date_modified"});
        for (Object[] row : rows) {
            if (matches(row, uri, selection, args)) {
                cursor.addRow(new Object[]{row[0], row[2], 0});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.add(new Object[]{id, collection(uri), values.getAsString("_display_name"), new File(dir, "row" + id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int before = rows.size();
        rows.removeIf(row -> matches(row, uri, selection, args));
        // The count of removed rows is the size difference across removeIf.
        return before - rows.size();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        for (Object[] row : rows) {
            // The cast unboxes the stored Long, so == compares values rather than references.
            if ((long) row[0] == id) {
                return ParcelFileDescriptor.open((File) row[3], ParcelFileDescriptor.parseMode(mode));
            }
        }
        // Reached for an id that was never inserted or has been deleted.
        throw new FileNotFoundException(uri.toString());
    }

    public int rowCount() {
        return rows.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
