/*
 * Shows saved projects as swipeable thumbnail pages and lets the user open or delete the page on
 * screen. onCreate lists the "Project" save folder and keeps names of ".sip" files, sorted in
 * reverse string order and cut to 50. The pager adapter then builds one ImageView per name from
 * the matching ".tmb" file. Edit returns the project's ".sip" path as "project_file" with
 * RESULT_OK. Delete removes both files after confirmation and then refreshes the pager and
 * counters. When no projects are left, the list UI is replaced by a message.
 */
package com.quamera.stickit;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.imaging.ImageUtils;
import app.imaging.PressedStateHelper;
import app.imaging.ToolbarBinder;

import com.quamera.stickit.core.AppPrefs;
import com.quamera.stickit.ui.DisplayDensity;
import com.quamera.ui.AlertDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ProjectListActivity extends Activity {
    /**
     * Pages read projectNames directly, so every change to the list must be followed by
     * notifyDataSetChanged to keep page indices and names in step.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            // Stays zero until onCreate has built the list.
            return projectNames == null ? 0 : projectNames.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ImageView image = new ImageView(ProjectListActivity.this);
            // 10dp is converted to pixels with the screen density; for example, a density of 2.0
            // gives 20 pixels of padding on each side.
            final int padding = (int) (10 * DisplayDensity.density); // 10dp
            image.setPadding(padding, padding, padding, padding);

            // Each page gets a freshly decoded bitmap; destroyItem only detaches the view.
            final Bitmap bmp = loadThumbnail(projectNames.get(position));
            image.setImageBitmap(bmp);
            container.addView(image);

            return image;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // after a deletion no page keeps showing the removed project at a shifted index.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    };

    /**
     * Decodes "<name>.tmb" with a side of 800. If decoding yields null, it uses a solid blue
     * 800x800 bitmap instead. It then draws the image over a blurred halo made from its own alpha.
     */
    private Bitmap loadThumbnail(String projectName) {
        final File file = new File(projectDir, projectName + ".tmb");
        final int side = 800;
        Bitmap bmp = ImageUtils.decodeBitmap(file.getAbsolutePath(),
                null, side, Config.RGB_565, false, false);
        if (bmp == null) {
            // missing thumbnail
            bmp = Bitmap.createBitmap(side, side, Config.RGB_565);
            new Canvas(bmp).drawColor(Color.BLUE);
        }

        Paint p = new Paint();
        // An OUTER blur of radius 10 keeps only the glow outside the shape. extractAlpha therefore
        // returns a mask larger than the source and fills offset with the position that lines the
        // mask up with the source.
        p.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.OUTER));
        int[] offset = new int[2];
        Bitmap alpha = bmp.extractAlpha(p, offset);
        // The alpha-only mask is copied into a mutable ARGB_8888 bitmap so the picture can be
        // drawn onto it.
        Bitmap sbmp = alpha.copy(Config.ARGB_8888, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            sbmp.setPremultiplied(true);
        }

        // Drawing at minus the offset puts the source inside the larger mask; if offset comes back
        // as (-10, -10), the source is drawn at (10, 10) with the halo around it.
        new Canvas(sbmp).drawBitmap(bmp, -offset[0], -offset[1], null);
        // The source bitmap is recycled because only the composited copy is returned and shown.
        bmp.recycle();
        return sbmp;
    }

    /**
     * After sorting, names beyond this many are dropped so that only these thumbnails can be
     * loaded.
     */
    private static final int MAX_PROJECT_COUNT = 50;

    private ArrayList<String> projectNames;

    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int idx) {
            // Page indices are zero-based but the counter is one-based, so index 0 shows "1".
            pageNumberView.setText(String.format("%d", idx + 1));
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    private TextView pageNumberView;

    private File projectDir;

    /**
     * Both buttons act on the project at the pager's current index, which is read when the click
     * happens.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int position = pager.getCurrentItem();
            final String projectName = projectNames.get(position);

            final int id = view.getId();

            switch (id) {
                case R.id.edit:
                    final Intent data = new Intent();
                    // The caller receives the absolute path of the project file, not just the
                    // name.
                    final File projectFile = new File(projectDir, projectName + ".sip");
                    data.putExtra("project_file", projectFile.getAbsolutePath());
                    setResult(RESULT_OK, data);
                    finish();
                    break;

                case R.id.delete:
                    AlertDialogHelper.show(ProjectListActivity.this, R.string.delete_project, R.string.are_you_sure,
                            AlertDialogHelper.ButtonSet.YesNo, new AlertDialogHelper.ResultCallback() {
                        @Override
                        public void onResult(int result) {
                            // Only result 0 deletes; any other result leaves both files and the
                            // list untouched.
                            if (result == 0) {
                                new File(projectDir, projectName + ".sip").delete();
                                new File(projectDir, projectName + ".tmb").delete();

                                // The position captured at click time is reused here. The entry is
                                // removed before notifying so that getCount already reports the
                                // new size.
                                projectNames.remove(position);
                                pagerAdapter.notifyDataSetChanged();
                                final int count = projectNames.size();
                                if (count > 0) {
                                    // Deleting the last page moves the selection to the new last
                                    // page; for example, with 5 projects, deleting index 4 gives
                                    // count 4, which is not above 4, so index 3 is selected.
                                    // Otherwise the same index now shows the next project.
                                    if (count <= position) {
                                        pager.setCurrentItem(count - 1, true);
                                    }
                                }

                                ((TextView) findViewById(R.id.total_page)).setText(String.format("%d", projectNames.size()));
                                if (projectNames.isEmpty()) {
                                    showEmptyState();
                                }
                            }
                        }
                    });

                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.project_list);

        // List all the saved projects
        projectDir = new File(AppPrefs.getInstance(this).getSaveFolder("Project"));
        // File.list returns null when the path is not a readable directory. The activity then
        // shows a toast and finishes before any view or listener is set up.
        final String[] projects = projectDir.list();
        if (projects == null) {
            Toast.makeText(this, R.string.cannot_access_project_dir,
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setOnPageChangeListener(pageChangeListener);

        // Sort project names by time stamp descendent (latest first)
        projectNames = new ArrayList<String>();
        for (String name : projects) {
            // Keeps names whose final extension is ".sip" in any letter case and strips that
            // extension; for example, "a.b.SIP" becomes "a.b", while "a.tmb" and "README" are
            // skipped.
            final int pos = name.lastIndexOf('.');
            if (pos == -1) {
                continue;
            }

            if (!name.substring(pos).toLowerCase().equals(".sip")) {
                continue;
            }

            projectNames.add(name.substring(0, pos));
        }

        Collections.sort(projectNames, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                // The comparison is on strings, not numbers; for example, "9" comes before "10"
                // because "9" is greater as a string.
                return rhs.compareTo(lhs); // descendent
            }

        });

        // Trim the number of projects so we don't have to load too many of
        // them
        if (projectNames.size() > MAX_PROJECT_COUNT) {
            // Every element after the 50th is removed through the iterator; for example, 60 names
            // leave the first 50 in sorted order.
            int count = 0;
            final Iterator<String> iter = projectNames.iterator();
            while (iter.hasNext()) {
                iter.next();
                ++count;
                if (count > MAX_PROJECT_COUNT) {
                    iter.remove();
                }
            }
        }

        pageNumberView = (TextView) findViewById(R.id.cur_page);

        // Button listeners are attached only when at least one project exists, because the click
        // handler reads projectNames at the current index.
        if (projectNames.size() > 0) {
            ViewGroup buttons = (ViewGroup) findViewById(R.id.buttons);
            ((TextView) findViewById(R.id.total_page)).setText(String
                    .format("%d", projectNames.size()));
            pageNumberView.setText("1");

            PressedStateHelper.applyPressedStates(buttons);
            ToolbarBinder.bindClickListener(buttons, buttonClickListener);
        } else {
            showEmptyState();
        }

        // The adapter is set in both branches; with an empty list getCount is 0 and the pager is
        // already hidden.
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Hides the pager, buttons and page number and adds a centred message with a 20dp margin to
     * the root layout. It is called from onCreate and after the last project is deleted.
     */
    private void showEmptyState() {
        findViewById(R.id.pager).setVisibility(View.GONE);
        findViewById(R.id.buttons).setVisibility(View.GONE);
        findViewById(R.id.page_no).setVisibility(View.GONE);

        TextView tv = new TextView(ProjectListActivity.this);
        tv.setText(R.string.empty_project);
        tv.setGravity(Gravity.CENTER);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        int margin = (int) (20 * DisplayDensity.density);
        params.setMargins(margin, margin, margin, margin);
        tv.setLayoutParams(params);
        ((LinearLayout) findViewById(R.id.root)).addView(tv);
    }

}
