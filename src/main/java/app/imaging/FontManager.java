/*
 * Maps font uris to Typefaces and builds the font list from the fonts asset folder and an optional
 * folder on disk. listFonts produces the uris, getFontName turns one into a display label, and
 * loadTypeface resolves one by stripping its scheme prefix.
 */
package app.imaging;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fonts for text stickers. A font is named by a uri in the app's uri style: "asset://fonts/NAME"
 * for a font in the assets' fonts folder, "file://PATH" for a font file such as one in the Font
 * save folder. A null uri is the default typeface.
 */
public class FontManager {

    private static final String ASSET_FOLDER = "fonts";
    private static final String ASSET_SCHEME = "asset://";
    private static final String FILE_SCHEME = "file://";

    /**
     * Loads the font the uri names; null gives the default typeface.
     */
    public static Typeface loadTypeface(AssetManager assets, String fontUri) {
        if (fontUri == null) {
            return Typeface.DEFAULT;
        }
        if (fontUri.startsWith(ASSET_SCHEME)) {
            return Typeface.createFromAsset(assets, fontUri.substring(ASSET_SCHEME.length()));
        }
        return Typeface.createFromFile(fontUri.substring(FILE_SCHEME.length()));
    }

    /**
     * Returns the uris of the asset fonts, then of the font files in the folder (none when the
     * folder is null), each part sorted by name. Only .ttf and .otf files count as fonts.
     */
    public static List<String> listFonts(AssetManager assets, String folder) {
        List<String> uris = new ArrayList<String>();
        try {
            String[] names = assets.list(ASSET_FOLDER);
            // Asset names are sorted before filtering. An IOException leaves the asset part empty,
            // and the file fonts are still listed.
            Arrays.sort(names);
            for (String name : names) {
                if (isFontFile(name)) {
                    uris.add(ASSET_SCHEME + ASSET_FOLDER + "/" + name);
                }
            }
        } catch (IOException e) {
        }

        // listFiles returns null for a missing folder or a non-directory, which is treated like a
        // null folder.
        File[] files = folder == null ? null : new File(folder).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile() && isFontFile(file.getName())) {
                    uris.add(FILE_SCHEME + file.getAbsolutePath());
                }
            }
        }
        return uris;
    }

    /**
     * The name the font list shows: the file name without its extension, e.g. "Serif" for
     * "asset://fonts/Serif.ttf".
     */
    public static String getFontName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that starts with a dot, such as ".ttf", whole instead of returning
        // an empty label.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static boolean isFontFile(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".ttf") || lower.endsWith(".otf");
    }
}
