package com.quamera.stickit;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quamera.ui.SectionedGridAdapter;
import com.quamera.ui.SquareImageView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

public class PatternPickerFragment extends Fragment {

    /**
     * Used by PatternSection to list asset folders; set in onCreate before any section exists.
     */
    private AssetManager assets;
    private Picasso picasso;

    private void initPicasso() {
        picasso = Picasso.get();
    }

    /**
     * Hands the URI to the host activity as the "uri" extra with RESULT_OK, then closes it.
     */
    private void finishWithUri(String uri) {
        Intent intent = new Intent();
        intent.putExtra("uri", uri);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    /**
     * Set in onCreate only when the fragment has arguments. onCreateView and SwatchAdapter both
     * read it, indexing it by the first element of each position pair.
     */
    private SwatchSection sections[];

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Dynamically calculate the number of columns
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float density = displayMetrics.density;
        int screenWidth = displayMetrics.widthPixels;
        // Example: at density 2.0 on a 1080-pixel-wide screen, itemSize is 140 and columns is 1080
        // / 140 = 7; integer division drops the remainder.
        int itemSize = (int)(70 * density);
        int columns = screenWidth / itemSize;

        // Build the grid
        RecyclerView grid = new RecyclerView(Objects.requireNonNull(getActivity()));
        grid.setHasFixedSize(true);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), columns));

        // Each item gets a 3dp gap, converted to pixels.
        grid.addItemDecoration(new SpacingDecoration((int)(density * 3)));

        SwatchAdapter swatchAdapter = new SwatchAdapter(this);

        ArrayList<SectionedGridAdapter.Section> sectionList =
                new ArrayList<SectionedGridAdapter.Section>();

        // Header offsets are cumulative item counts: sections of 27 and 18 items put their headers
        // at flat offsets 0 and 27. A PatternSection reports its constructor count here, because
        // its real asset count replaces it only on its first getAssetPath call, after these
        // offsets and the adapter positions are built.
        int offset = 0;
        for (SwatchSection section : sections) {
            sectionList.add(new SectionedGridAdapter.Section(offset, section.getName()));
            offset += section.getCount();
        }

        SectionedGridAdapter adapter = new SectionedGridAdapter(getActivity(),
                R.layout.color_n_pattern_section, R.id.section_text, grid, swatchAdapter);
        adapter.setHeaders(sectionList.toArray(new SectionedGridAdapter.Section[0]));

        grid.setAdapter(adapter);

        return grid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // assets and picasso must be set before any section lists or loads assets.
        assets = getResources().getAssets();
        initPicasso();

        final Bundle arguments = getArguments();
        if (arguments != null) {
            String type = arguments.getString("type");
            // Any other type, including a missing one, gets the solid colors only.
            if ("color".equals(type)) {
                sections = new SwatchSection[]{
                        new SolidSection(new int[]{
                                -1, -16777216, -12422027, -5973232, -2276591, -13020, -12932813, -15175267,
                                -4079167, -12422183, -12434878, -300695, -7465073, -4185569, -578513, -3157248,
                                -24273, -15699259, -711263, -35291, -8017158, -16754770, -11481096, -14836796,
                                -6566402, -2204131, -227155,
                        }),
                        new GradientSection(new int[][]{
                                {-15688250, -16223345}, {-2112826, -8822942}, {-272633, -3500539}, {-4633856, -10998767}, {-2174254, -6778222},
                                {-462467, -3226083}, {-100008, -1821683}, {-243846, -5429681}, {-5299787, -10284707}, {-9146255, -13290698},
                                {-1052687, -4211780}, {-8922880, -11496960}, {-14828627, -15567504}, {-7740167, -13058861}, {-9371245, -13630134},
                                {-144677, -4485575}, {-13658366, -13809396}, {-12110539, -16580348},
                        }),
                };
            } else if ("pattern".equals(type)) {
                // Each name is also the asset folder under Patterns/, and the number is how many
                // grid slots the section reserves.
                sections = new SwatchSection[]{
                        new PatternSection("Paper", 43),
                        new PatternSection("Notes", 8),
                        new PatternSection("Wood", 7),
                        new PatternSection("Leather", 8),
                        new PatternSection("Lines", 24),
                        new PatternSection("Black", 30),
                        new PatternSection("Dots", 65),
                        new PatternSection("Abstract", 68),
                        new PatternSection("Square", 9),
                        new PatternSection("Plaid", 55),
                        new PatternSection("Heart", 8),
                        new PatternSection("Star", 16),
                        new PatternSection("Floral", 19),
                };
            } else {
                sections = new SwatchSection[]{
                        new SolidSection(new int[]{
                                -1, -16777216, -12422027, -5973232, -2276591, -13020, -12932813, -15175267,
                                -4079167, -12422183, -12434878, -300695, -7465073, -4185569, -578513, -3157248,
                                -24273, -15699259, -711263, -35291, -8017158, -16754770, -11481096, -14836796,
                                -6566402, -2204131, -227155,
                        }),
                };
            }
        }
    }

    /**
     * One header group in the grid: a display name, an item count, and per-item URI and thumbnail
     * logic.
     */
    private abstract class SwatchSection {

        protected String name;
        protected int count;

        public int getCount() {
            return count;
        }

        public abstract String getUri(int index);

        public abstract void loadThumbnail(int index, ImageView target);

        public String getName() {
            return name;
        }
    }

    private class PatternSection extends SwatchSection {

        private String folder;
        private String[] assetNames;

        /**
         * The folder name doubles as the section header text.
         */
        public PatternSection(String folder, int count) {
            this.folder = folder;
            this.name = folder;
            this.count = count;
        }

        @Override
        public String getUri(int index) {
            return "asset://" + getAssetPath(index);
        }

        @Override
        public void loadThumbnail(int index, ImageView target) {
            String assetPath = getAssetPath(index);
            picasso
                .load("file:///android_asset/" + assetPath)
                .into(target)
            ;
        }

        public String getAssetPath(int index) {
            // The folder listing is fetched once and cached. An IOException leaves assetNames
            // null, so the next call lists the folder again.
            if (assetNames == null) {
                try {
                    assetNames = assets.list("Patterns/" + folder);
                    // Replaces the constructor count with the number of assets actually listed;
                    // later getCount calls return this value.
                    count = assetNames.length;
                } catch (IOException ex) { }
            }

            // Example: folder "Wood" and listed name "a.png" give Patterns/Wood/a.png.
            return String.format("Patterns/%s/%s", folder, assetNames[index]);
        }
    }

    private class SolidSection extends SwatchSection {

        private int[] colors;

        public SolidSection(int[] colors) {
            this.colors = colors;
            this.name = "Solid Colors";
            this.count = this.colors.length;
        }

        @Override
        public String getUri(int index) {
            return "color://" + Integer.toHexString(colors[index] & 0xFFFFFF);
        }

        @Override
        public void loadThumbnail(int index, ImageView target) {
            // A fresh 100x100 bitmap is drawn on every bind and filled with the color; RGB_565
            // stores no alpha.
            Bitmap swatchBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(swatchBitmap);
            canvas.drawColor(colors[index]);
            target.setImageBitmap(swatchBitmap);
        }
    }

    private class GradientSection extends SwatchSection {

        private int[][] gradients;

        public GradientSection(int[][] gradients) {
            this.gradients = gradients;
            this.name = "Gradations";
            this.count = this.gradients.length;
        }

        @Override
        public String getUri(int index) {
            return String.format("color://%s %s",
                    Integer.toHexString(gradients[index][0] & 0xFFFFFF),
                    Integer.toHexString(gradients[index][1] & 0xFFFFFF));
        }

        @Override
        public void loadThumbnail(int index, ImageView target) {
            Bitmap swatchBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(swatchBitmap);

            Paint p = new Paint();
            // Vertical gradient from the first color at the top to the second at the bottom; CLAMP
            // keeps the end colors outside that range.
            LinearGradient shader = new LinearGradient(
                    0, 0, 0, canvas.getHeight(),
                    gradients[index][0], gradients[index][1],
                    Shader.TileMode.CLAMP);
            p.setShader(shader);
            canvas.drawPaint(p);

            target.setImageBitmap(swatchBitmap);
        }
    }

    /**
     * Static adapter that reaches the fragment's sections and finishWithUri through host.
     */
    static public class SwatchAdapter extends RecyclerView.Adapter<SwatchAdapter.SwatchViewHolder> {

        private PatternPickerFragment host;
        private ArrayList<androidx.core.util.Pair<Integer, Integer>> positions;

        public SwatchAdapter(PatternPickerFragment host) {
            this.host = host;
            this.positions = new ArrayList<androidx.core.util.Pair<Integer, Integer>>();

            // Flat positions are built section by section, in the same order as the header
            // offsets: with counts 27 and 18, flat position 27 maps to the pair (1, 0).
            for (int group=0; group<host.sections.length; group++) {
                for (int item=0; item<host.sections[group].getCount(); item++) {
                    positions.add(new androidx.core.util.Pair<Integer, Integer>(group, item));
                }
            }
        }

        @Override
        public int getItemCount() {
            return positions.size();
        }

        public void onSwatchClick(androidx.core.util.Pair<Integer, Integer> position, View view) {
            // The pair selects the section and the item within it; the resulting URI ends the
            // activity.
            host.finishWithUri(host.sections[position.first].getUri(position.second));
        }

        @Override
        public void onBindViewHolder(SwatchAdapter.SwatchViewHolder holder, final int position) {
            final androidx.core.util.Pair<Integer, Integer> pos = positions.get(position);

            // Each bind draws or loads the thumbnail and attaches a new ClickForwarder built from
            // this adapter and the current pair. setOnClickListener replaces any earlier listener,
            // so a recycled holder does not keep one from a previous position.
            host.sections[pos.first].loadThumbnail(pos.second, holder.thumbnail);

            holder.thumbnail.setOnClickListener(new ClickForwarder(this, pos));
        }

        @Override
        public SwatchAdapter.SwatchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(host.getActivity());
            // Inflated with attachToRoot false because RecyclerView attaches the view itself.
            View view = inflater.inflate(R.layout.color_n_pattern_item, parent, false);
            return new SwatchViewHolder(view);
        }

        static public class SwatchViewHolder extends RecyclerView.ViewHolder {

            public final SquareImageView thumbnail;

            public SwatchViewHolder(View item) {
                super(item);
                // The item layout's thumbnail view must be a SquareImageView, or this cast throws.
                thumbnail = (SquareImageView) item.findViewById(R.id.thumbnail);
            }
        }
    }

    static public class SpacingDecoration extends RecyclerView.ItemDecoration {

        private int spacing;

        public SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Left and right spacing apply to every item, so neighbouring columns sit twice the
            // spacing apart: at density 2.0, spacing is 6 pixels and the gap is 12.
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;

            // Only the item at adapter position 0 gets top spacing. All items get bottom
            // spacing, so rows are separated by a single spacing rather than two.
            outRect.top = (parent.getChildAdapterPosition(view) == 0) ? spacing : 0;
        }
    }
}
