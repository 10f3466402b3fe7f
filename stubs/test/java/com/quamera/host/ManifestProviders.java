package com.quamera.host;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * Host helper: does what a phone does before the app runs. Robolectric does not create the
 * manifest's content providers (Picasso.get() needs PicassoProvider, sharing needs FileProvider),
 * and it has no media store: install() creates the manifest's providers and registers
 * MediaStoreProvider under the "media" authority. Launcher and tests call it.
 */
public final class ManifestProviders {
    private ManifestProviders() {}

    @SuppressWarnings("unchecked")
    public static void install(Context context) {
        resetFileProviderCache();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
            if (info.providers != null) {
                for (ProviderInfo p : info.providers) {
                    Class<? extends ContentProvider> cls =
                            (Class<? extends ContentProvider>) Class.forName(p.name, true, context.getClassLoader());
                    Robolectric.buildContentProvider(cls).create(p);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("installing manifest providers", e);
        }
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /**
     * FileProvider caches its path roots in a static map that outlives a test, while every test gets
     * a new data dir ("Failed to find configured root"): clear it.
     */
    public static void resetFileProviderCache() {
        try {
            Field f = FileProvider.class.getDeclaredField("sCache");
            f.setAccessible(true);
            Object cache = f.get(null);
            synchronized (cache) { ((Map<?, ?>) cache).clear(); }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
