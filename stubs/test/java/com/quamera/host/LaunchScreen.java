package com.quamera.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Host launcher body (not a test: no *Test name, surefire skips it), run by AppLauncher. Grants the
 * storage permission, installs the providers a phone would have, starts the manifest's launcher
 * activity, lets async work settle, draws every window (activity and dialogs) into one PNG and
 * prints the texts a user would see.
 * System properties: stickit.screenshot (PNG path), stickit.settleMillis, stickit.qualifiers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        String qualifiers = System.getProperty("stickit.qualifiers"); // e.g. w360dp-h640dp-xhdpi
        if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ManifestProviders.install(app);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no MAIN/LAUNCHER activity in manifest");
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Launching " + cls.getName());
        Robolectric.buildActivity(cls, launch).setup();

        // let background work (Picasso) finish and animations complete
        long settle = Long.getLong("stickit.settleMillis", 1500);
        for (long t = 0; t < settle; t += 50) {
            Waits.advance(50);
        }

        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        Bitmap screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK);
        Canvas canvas = new Canvas(screen);
        // Robolectric does not position windows: stack them by window type (activity below dialogs)
        // and place each by its gravity, dimming behind those that ask for it.
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : wmg.getViewRootNames()) {
            View root = wmg.getRootView(name);
            if (root != null && root.getVisibility() == View.VISIBLE) roots.add(root);
        }
        roots.sort(Comparator.comparingInt(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type));
        Rect display = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        for (View root : roots) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb(Math.round(lp.dimAmount * 255), 0, 0, 0));
            }
            Rect frame = new Rect();
            Gravity.apply(lp.gravity == 0 ? Gravity.TOP | Gravity.START : lp.gravity,
                    root.getWidth(), root.getHeight(), display, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            root.draw(canvas);
            canvas.restore();
            System.out.println("Window '" + lp.getTitle() + "' type=" + lp.type + " at " + frame.toShortString()
                    + " texts: " + ViewDump.visibleTexts(root));
        }

        File out = new File(System.getProperty("stickit.screenshot",
                new File(System.getProperty("user.dir"), "target/screenshots/launch.png").getPath()));
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Screenshot " + dm.widthPixels + "x" + dm.heightPixels + " -> " + out.getAbsolutePath());
    }
}
