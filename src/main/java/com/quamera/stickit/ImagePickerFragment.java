/*
 * Shows a grid of device images, optionally limited to one bucket given by id or display name in
 * the arguments, and lets the user toggle images by tapping. On Done it returns the file paths of
 * the selected images to the host activity as the "photos" string-array extra. ImageCursorAdapter
 * holds a MediaStore cursor of image ids, highest id first, and reads the fragment's bucketId and
 * bucketName each time it requeries. selectedIds is shared between the tap handler, which edits
 * it, and getView, which uses it to draw the selection overlay. Without arguments, a folder
 * spinner built from BucketLoader changes bucketId and requeries the adapter.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerFragment extends Fragment {

    /**
     * Selected MediaStore ids in tap order; the Done handler builds its paths in this same order.
     * Set to null in onDestroy.
     */
    private ArrayList<Long> selectedIds = new ArrayList<Long>();
    private ImageCursorAdapter adapter;
    private TextView selectedCountView;
    /**
     * Filter used by requery: a non-null bucketId takes precedence over bucketName.
     */
    private String bucketId;
    private String bucketName;
    private GridView grid;

    private void setUpViews(View view) {
        final Activity activity = getActivity();

        grid = (GridView) view.findViewById(R.id.image_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index,
                                    long rowId) {
                // Maps the grid position to the MediaStore id by moving the adapter's cursor to
                // that row.
                long id = adapter.getImageId(index);

                boolean alreadyIn = false;
                // Toggle: a selected id is removed, and the loop breaks straight after removal,
                // because continuing a for-each over a modified ArrayList throws
                // ConcurrentModificationException.
                for (Long checkId : selectedIds) {
                    if (checkId.intValue() == id) {
                        alreadyIn = true;
                        selectedIds.remove(checkId);
                        break;
                    }
                }

                if (!alreadyIn) {
                    selectedIds.add(id);
                }

                if (selectedCountView != null) {
                    selectedCountView.setText(Integer.toString(selectedIds.size()));
                }
                // Redraws the visible cells so getView shows or hides each overlay.
                adapter.notifyDataSetChanged();
            }
        });

        ImageButton done = (ImageButton) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An entry is null wherever getImagePath failed, because it returns null on any
                // exception.
                String[] paths = new String[selectedIds.size()];
                int i = 0;
                for (Long id : selectedIds) {
                    paths[i] = adapter.getImagePath(id);
                    ++i;
                }

                Intent intent = new Intent();
                intent.putExtra("photos", paths);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();

        // The adapter is created only in onCreateView, so it can still be null here.
        if (adapter != null)
            adapter.close();

        adapter = null;
        selectedIds = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        bucketId = null;
        bucketName = null;

        if (arguments != null) {
            bucketId = getArguments().getString("bucket_id");
            bucketName = getArguments().getString("bucket_display_name");
        }

        // The constructor requeries at once with the bucketId and bucketName set just above, so
        // getCount already reflects the filtered set.
        adapter = new ImageCursorAdapter();
        if (adapter.getCount() == 0) {
            // Without a bucket filter the empty layout keeps its own text; with one, the text is
            // replaced by the empty-user-sticker string.
            if (bucketId == null && bucketName == null) {
                return inflater.inflate(R.layout.image_picker_empty, container, false);
            } else {
                View v = inflater.inflate(R.layout.image_picker_empty, container, false);

                TextView emptyText = (TextView) v.findViewById(R.id.text);
                emptyText.setText(getResources().getString(R.string.empty_user_sticker));
                return v;
            }
        } else {
            View v = inflater.inflate(R.layout.image_picker, container, false);
            setUpViews(v);

            Spinner folderSpinner = (Spinner) v.findViewById(R.id.folder);
            // The folder spinner is offered only for unfiltered browsing; a bucket passed in
            // arguments hides it.
            if (bucketId == null && bucketName == null) {
                final List<BucketLoader.Bucket> buckets =
                        BucketLoader.queryBuckets(getActivity().getContentResolver());

                BucketLoader.Bucket allImages = new BucketLoader.Bucket();
                allImages.bucketName = getActivity().getResources().getString(R.string.all_images);
                // The "all images" entry at position 0 has a null bucketId, and bucketName is null
                // on this path, so choosing it makes requery drop the filter. With folders A and
                // B, positions 1 and 2 map to A and B.
                buckets.add(0, allImages);

                ArrayAdapter<BucketLoader.Bucket> bucketAdapter =
                        new ArrayAdapter<BucketLoader.Bucket>(getActivity(),
                                android.R.layout.simple_spinner_item, buckets);
                bucketAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);

                folderSpinner.setAdapter(bucketAdapter);
                folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
                                               int position, long id) {
                        // position indexes the same list that backs the ArrayAdapter, including
                        // the inserted first entry. A Spinner also reports its initial selection,
                        // so this runs once after setup with position 0.
                        BucketLoader.Bucket bucket = buckets.get(position);
                        bucketId = bucket.bucketId;

                        adapter.requery();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) { }
                });
            } else {
                folderSpinner.setVisibility(View.GONE);
            }

            return v;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * BaseAdapter over the image cursor. getItem and getItemId return the position itself, so
     * callers use getImageId to get the real MediaStore id.
     */
    class ImageCursorAdapter extends BaseAdapter {

        private Cursor cursor;
        private int idColumn;
        private int count;

        public ImageCursorAdapter() {
            requery();
        }

        public long getImageId(int position) {
            // Moving and reading the shared cursor happens under the adapter's lock.
            synchronized (this) {
                cursor.moveToPosition(position);
                return cursor.getLong(idColumn);
            }
        }

        /**
         * Runs a separate query for the DATA column of one image URI. A null cursor, a missing row
         * or a missing column all throw inside the try and give null. try-with-resources closes
         * the cursor.
         */
        public String getImagePath(long id) {
            final Uri IMAGE_URI =
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);

            String[] proj = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = getActivity().getContentResolver().query(IMAGE_URI, proj, null, null, null)) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } catch (Exception e) {
                return null;
            }
        }

        public void close() {
            cursor.close();
        }

        /**
         * Example: bucketId "42" gives the selection BUCKET_ID=? with args {"42"}. bucketId null
         * and bucketName "Camera" filters on the display name. Both null returns every image.
         */
        public void requery() {
            final String[] projections = {BaseColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION};

            String selection = null;
            String[] selectionArgs = null;

            if (bucketId != null) {
                selection = MediaStore.Images.Media.BUCKET_ID + "=?";
                selectionArgs = new String[]{bucketId};
            }

            if (selection == null && bucketName != null) {
                selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + "=?";
                selectionArgs = new String[]{bucketName};
            }

            // The previous cursor is closed before its field is replaced.
            if (cursor != null)
                cursor.close();

            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projections, selection, selectionArgs, BaseColumns._ID + " DESC");
            if (cursor != null) {
                idColumn = cursor.getColumnIndex(BaseColumns._ID);
                count = cursor.getCount();
            }
        }

        public int getCount() {
            return count;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled cell when one is given. The overlay views are shown only for selected
         * ids. Picasso loads the thumbnail from the image's content URI, resized to 200x200 and
         * center-cropped, with a placeholder until it arrives.
         */
        public View getView(int position, View v, ViewGroup parent) {
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.image_item, parent, false);
            }

            ImageView image = (ImageView) v.findViewById(R.id.image);
            View halfBlack = v.findViewById(R.id.half_black);
            View selected = v.findViewById(R.id.selected);

            cursor.moveToPosition(position);
            long imageId = cursor.getLong(idColumn);
            Uri imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + imageId);

            // selectedIds holds Long values, so contains matches the autoboxed imageId by equal
            // value.
            int visibility = selectedIds.contains(imageId) ? View.VISIBLE : View.GONE;
            halfBlack.setVisibility(visibility);
            selected.setVisibility(visibility);

             RequestCreator request = Picasso.get().load(imageUri.toString());
             request.placeholder(R.drawable.default_thumbnail);
             request.resize(200, 200);
             request.centerCrop();
             request.into(image);

            return v;
        }
    }
}
