package app.imaging;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Static geometry utility functions.
 *
 */
public class GeometryUtils {

    /**
     * Converts [0..100] into [min..max]
     */
    public static float percentToValue(int percent, float min, float max) {
        // The input is not clamped. For example 50 with 0..10 gives 5, and 150 gives 15.
        return percent / 100f * (max - min) + min;
    }

    /**
     * Converts [min..max] into [0..100]
     */
    public static int valueToPercent(float value, float min, float max) {
        // The result truncates toward zero. 2.99 in 0..10 gives 29.
        return (int) (100 * (value - min) / (max - min));
    }

    /**
     * Expands the rect (x, y, w, h) around its center to the provided aspect ratio and stores it in result.
     */
    public static void fitRectInto(float x, float y, float w, float h, float aspectW, float aspectH, RectF result) {
        // Only one side ever grows, and the rect is never shrunk. A 100x100 rect at 2:1 becomes
        // 200 wide with x moved left by 50.
        float aspect = aspectW / aspectH;
        float curAspect = w / h;
        if (curAspect < aspect) {
            float newW = h * aspect;
            x -= ((newW - w) / 2f);
            w = newW;
        } else {
            float newH = w / aspect;
            y -= ((newH - h) / 2f);
            h = newH;
        }
        result.set(x, y, x + w, y + h);
    }

    /**
     * Transform the list of points around the specified center by the angle.
     */
    public static void rotatePoints(final float[] points, final float angle, float centerX, float centerY) {
        Matrix m = new Matrix();
        // Rotates by -angle, mapping points in place into the frame of a shape rotated by angle.
        m.preRotate(-angle, centerX, centerY);
        m.mapPoints(points);
    }
}
