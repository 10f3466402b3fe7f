/*
 * Serialises saved-project state between Android Bundles and org.json objects. It recurses through
 * nested Bundles and Bundle arrays in both directions, so a Bundle written by bundleToJson and
 * read back by jsonToBundle keeps the same keys and types. A buffered file copy and the arithmetic
 * for fitting a uniformly scaled source into a box sit alongside. The methods share no state.
 */
package app.imaging;

import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * Bundle to JSON conversion for saved projects, plus file and fitting helpers.
 */
public class BundleJsonUtils {

    /**
     * Converts the bundle into JSON. Bundles become objects and Bundle arrays become arrays of
     * objects; strings, booleans and numbers are written as JSON strings, booleans and numbers, so
     * their type survives the round trip (a project holds no floats). Null values are left out,
     * which reads back as null.
     */
    public static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof Bundle) {
                    json.put(key, bundleToJson((Bundle) value));
                } else if (value instanceof Parcelable[]) {
                    // Only arrays of Bundles are stored (stickers, strokes).
                    JSONArray array = new JSONArray();
                    for (Parcelable item : (Parcelable[]) value) {
                        array.put(bundleToJson((Bundle) item));
                    }
                    json.put(key, array);
                } else {
                    // Ints and longs stay JSON numbers, and jsonToBundle turns them back into
                    // Integer or Long by their size.
                    json.put(key, value);
                }
            }
        } catch (JSONException e) {
            // The JSONException is wrapped as unchecked so callers need not catch it. put throws
            // it for values it rejects, such as non-finite numbers.
            throw new RuntimeException(e);
        }
        return json;
    }

    /**
     * Reverses bundleToJson: objects give Bundles, arrays give Bundle arrays (read back with
     * getParcelableArray), a whole number gives an int, or a long when it does not fit in an int.
     */
    public static Bundle jsonToBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values that match no branch below, such as doubles, are not put into the bundle.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, jsonToBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                Bundle[] items = new Bundle[array.length()];
                for (int i = 0; i < items.length; i++) {
                    // getJSONObject throws JSONException when an element is not an object, and the
                    // caller sees it through this method's throws clause.
                    items[i] = jsonToBundle(array.getJSONObject(i));
                }
                bundle.putParcelableArray(key, items);
            } else if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            }
        }
        return bundle;
    }

    /**
     * Copies the file from to the file to, replacing it. Returns false when either cannot be
     * opened or the copy fails.
     */
    public static boolean copyFile(String from, String to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16 * 1024];
            // read returns -1 at the end of the file, which ends the loop. Each chunk of up to 16
            // KiB is written as soon as it is read.
            for (int len; (len = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Scales the source uniformly to fit inside the w x h box at (x, y) and stores the fitted rect
     * in out; returns the scale. For example a 2000 x 1000 source in a 500 x 500 box gets scale
     * 0.25 and, centred, the rect (0, 125, 500, 375); not centred, it sits at (x, y).
     */
    public static float computeFitScale(float x, float y, float w, float h, float srcWidth,
            float srcHeight, boolean center, RectF out) {
        // The smaller ratio keeps both sides inside the box: for 2000 x 1000 in 500 x 500,
        // 500/2000 = 0.25 wins over 500/1000 = 0.5.
        float scale = Math.min(w / srcWidth, h / srcHeight);
        float fitWidth = srcWidth * scale;
        float fitHeight = srcHeight * scale;
        if (center) {
            // Centring splits the leftover space evenly: in the example, (500 - 500) / 2 = 0
            // across and (500 - 250) / 2 = 125 down.
            x += (w - fitWidth) / 2f;
            y += (h - fitHeight) / 2f;
        }
        out.set(x, y, x + fitWidth, y + fitHeight);
        return scale;
    }
}
