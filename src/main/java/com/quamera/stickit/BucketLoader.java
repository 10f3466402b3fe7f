/*
 * Queries the device's external image store grouped by bucket and turns each group into a Bucket
 * holding its id and display name, sorted by display name. If the query throws, returns no cursor
 * or yields no rows, the result is a one-element list with a Bucket whose id and name are both
 * null, so callers never receive an empty list.
 */
package com.quamera.stickit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;


import java.util.ArrayList;
import java.util.List;

public class BucketLoader {

    /**
     * One image folder; toString returns the name, so an ArrayAdapter of Buckets shows the name in
     * a spinner.
     */
    static public class Bucket {

        public String bucketId;
        public String bucketName;

        public String toString() {
            return bucketName;
        }
    }

    static public List<Bucket> queryBuckets(ContentResolver contentResolver) {
        ArrayList<Bucket> items = new ArrayList<BucketLoader.Bucket>();

        // Only the bucket id and display name are kept, but the column walk below relies on this
        // exact order.
        String colums[] = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION,
                MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                "COUNT(*)"};

        items.clear();

        Cursor cursor = null;
        try {
            // The body runs once; any exception from the query leaves cursor null and falls
            // through to the fallback result.
            do {
                // The selection closes the WHERE clause early so that rows are grouped by bucket
                cursor = contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, colums,
                        "0=0) GROUP BY (" + MediaStore.Images.ImageColumns.BUCKET_ID, null,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            } while (false);
        } catch (Exception e) {
        }

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Bucket item = new Bucket();

                // i walks the projection in order; positions 2 and 3 hold the bucket id and name,
                // and the others are read and discarded.
                int i=0;
                cursor.getInt(i++);
                cursor.getInt(i++);
                item.bucketId = cursor.getString(i++);
                item.bucketName = cursor.getString(i++);
                cursor.getInt(i++);

                items.add(item);

                cursor.moveToNext();
            }

            cursor.close();

            if (items.size() != 0) {
                return items;
            }
        }

        {
            // Reached when the cursor is null or had no rows.
            Bucket item = new Bucket();
            items.add(item);
            return items;
        }
    }
}
