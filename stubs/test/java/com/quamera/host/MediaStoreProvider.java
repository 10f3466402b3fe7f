package com.quamera.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Host stand-in for the phone's media store (authority "media"; Robolectric has none). Serves
 * MediaStore.Images EXTERNAL_CONTENT_URI and its item uris over the image files under the external
 * storage directory, each file's parent folder being its bucket. A query runs on an in-memory SQLite
 * table built from the files; like the phone's provider it wraps the selection in parentheses.
 * openFile gives an item's bytes (Picasso loads the uris).
 */
public class MediaStoreProvider extends ContentProvider {

    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "bmp");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            // Only these five columns exist here. A projection, selection or sort order that names
            // another column of the phone's media store, such as mime_type or date_added, fails
            // with an SQLite error.
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id TEXT,"
                    + " bucket_display_name TEXT, orientation INTEGER)");
            long id = 0;
            // The table is rebuilt from the files on every query, so a file written a moment ago
            // is listed at once. On the phone, a file is listed only after a media scan or an
            // insert.
            for (File f : imageFiles()) {
                File dir = f.getParentFile();
                ContentValues row = new ContentValues();
                row.put("_id", ++id);
                row.put("_data", f.getAbsolutePath());
                row.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
                row.put("bucket_display_name", dir.getName());
                row.put("orientation", orientation(f));
                db.insert("images", null, row);
            }

            List<String> where = new ArrayList<>();
            List<String> args = new ArrayList<>();
            // Every uri under this authority is answered from this one images table, video and
            // audio uris included. The only check is that a numeric last segment picks a single
            // item.
            String itemId = itemId(uri);
            if (itemId != null) {
                where.add("_id=?");
                args.add(itemId);
            }
            if (!TextUtils.isEmpty(selection)) {
                where.add("(" + selection + ")");
                if (selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
            }
            String sql = "SELECT " + (projection == null ? "*" : TextUtils.join(", ", projection)) + " FROM images"
                    + (where.isEmpty() ? "" : " WHERE " + TextUtils.join(" AND ", where))
                    + (TextUtils.isEmpty(sortOrder) ? "" : " ORDER BY " + sortOrder);
            try (Cursor c = db.rawQuery(sql, args.toArray(new String[0]))) {
                MatrixCursor out = new MatrixCursor(c.getColumnNames(), c.getCount());
                while (c.moveToNext()) {
                    Object[] values = new Object[c.getColumnCount()];
                    for (int i = 0; i < values.length; i++) {
                        int type = c.getType(i);
                        values[i] = type == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i)
                                : type == Cursor.FIELD_TYPE_NULL ? null : c.getString(i);
                    }
                    out.addRow(values);
                }
                return out;
            }
        } finally {
            db.close();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = dataPath(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        String path = dataPath(uri);
        return path == null ? null : URLConnection.guessContentTypeFromName(path);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Read-only here, unlike the phone's media store, which also takes inserts, updates and
        // deletes.
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only media store");
    }

    private String dataPath(Uri uri) {
        if (itemId(uri) == null) return null;
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The id of an item uri (.../images/media/ID), else null. */
    private static String itemId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+") ? last : null;
    }

    /** Image files under external storage, oldest first, so a new file gets the highest id. */
    private static List<File> imageFiles() {
        List<File> files = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(), files);
        files.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
        return files;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            String name = f.getName();
            if (f.isDirectory()) collect(f, out);
            else if (IMAGE_EXTENSIONS.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) out.add(f);
        }
    }

    /** Rotation in degrees from the file's EXIF data, as the phone's scanner records it. */
    private static int orientation(File f) {
        try {
            switch (new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }
}
