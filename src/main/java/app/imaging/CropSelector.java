package app.imaging;

import android.graphics.PointF;
import android.graphics.Rect;

/**
 * Keeps track of the actual selection as it is moved, resized and rotated.
 *
 */
public class CropSelector {

    /**
     * User has touched and is dragging. The changes are not yet committed, and the
     * original coordinates are kept to be recalculated at each move event.
     */
    private boolean pending;

    /**
     * beginDrag must come first, because mode stays null until then and the switch in
     * updateSelection would throw.
     */
    private PointF startPoint = new PointF();
    private Selection originalBox = new Selection();
    private Selection currentBox = new Selection();

    private DragMode mode;
    private boolean keepAspect;

    private int minWidth, minHeight;

    public enum DragMode {
        None, // no actions are in progress
        Move, // onTouch starts dragging the selection
        ResizeBR, // onTouch start dragging the bottom-right handle
        ResizeCenter, // onTouch start dragging the center handle
        Rotate, // onTocuh is rotating
        Delete, // immediately delete the cropbox
    }

    /**
     * Holds information about the selected cropped area.
     *
     */
    public static class Selection {
        public Rect bounds = new Rect();
        public int rotation;
    }

    /**
     * Marks the start of the drag, and saves the initial state of the crop selection.
     */
    public void beginDrag(float x, float y, DragMode mode, Selection selection, boolean keepAspectRatio) {
        startPoint.set(x, y);

        // The bounds are copied rather than referenced, so later changes to the caller's selection
        // do not affect the drag.
        originalBox.bounds.set(selection.bounds);
        originalBox.rotation = selection.rotation;

        // save the current selection state
        currentBox.bounds.set(selection.bounds);
        currentBox.rotation = selection.rotation;

        pending = true;
        this.mode = mode;
        this.keepAspect = keepAspectRatio;
    }

    /**
     * The following transactions are allowed:
     * 1) Move - no changes to width/height and rotation
     * 2) Resize - no changes to rotation (but can be locked to aspect)
     * 3) Rotate - no changes to width/height
     */
    public Selection updateSelection(float x, float y) {
        // Every update is computed from originalBox and startPoint, not from the previous update,
        // so rounding does not accumulate across move events.
        float dx, dy;
        Selection selection = null;
        switch (mode) {
            case Move:
                dx = x - startPoint.x;
                dy = y - startPoint.y;
                int left = (int)(originalBox.bounds.left + dx);
                int top = (int)(originalBox.bounds.top + dy);
                // Width and height are taken from the original box, so a move never resizes it.
                currentBox.bounds.set(left, top, left + originalBox.bounds.width(), top + originalBox.bounds.height());
                selection = currentBox;
                break;
            case Delete:
                selection = null;
                break;
            case Rotate:
                dx = originalBox.bounds.centerX();
                dy = originalBox.bounds.centerY();
                // This is the angle swept around the box centre from the start point to the
                // current point. It is truncated to whole degrees and not normalised, so it can
                // pass 360 or go negative.
                double rotateAngle = Math.atan2(y - dy, x - dx) - Math.atan2(startPoint.y - dy, startPoint.x - dx);
                currentBox.rotation = originalBox.rotation + (int) (180 * rotateAngle / Math.PI);
                selection = currentBox;
                break;
            case ResizeCenter:
            case ResizeBR:
                float pts[] = new float[] { startPoint.x, startPoint.y };
                float pts2[] = new float[] { x, y };
                // Both points are rotated back into the unrotated frame of the box, so the drag is
                // measured along the box's own axes.
                GeometryUtils.rotatePoints(pts, originalBox.rotation, originalBox.bounds.exactCenterX(),
                        originalBox.bounds.exactCenterY());
                GeometryUtils.rotatePoints(pts2, originalBox.rotation, originalBox.bounds.exactCenterX(),
                        originalBox.bounds.exactCenterY());
                float distX = pts2[0] - pts[0];
                float distY = pts2[1] - pts[1];
                if (keepAspect) {
                    // The smaller delta drives the resize, and the other follows the box ratio.
                    // For a 200x100 box with distX 10 and distY 30, distY becomes 10*100/200 = 5.
                    if (distX < distY) {
                        // Each delta is applied to both sides, so the width grows by 2*distX. With
                        // width 200, minWidth 100 and distX -60, distX is clamped to -50, giving
                        // width 100.
                        if (originalBox.bounds.width() + 2 * distX < minWidth) {
                            distX = (minWidth - originalBox.bounds.width()) / 2;
                        }
                        distY = distX * originalBox.bounds.height() / originalBox.bounds.width();
                    } else {
                        if (originalBox.bounds.height() + 2 * distY < minHeight) {
                            distY = (minHeight - originalBox.bounds.height()) / 2;
                        }
                        distX = distY * originalBox.bounds.width() / originalBox.bounds.height();
                    }
                } else {
                    if (originalBox.bounds.width() + 2 * distX < minWidth) {
                        distX = (minWidth - originalBox.bounds.width()) / 2;
                    }
                    if (originalBox.bounds.height() + 2 * distY < minHeight) {
                        distY = (minHeight - originalBox.bounds.height()) / 2;
                    }
                }

                if (mode == CropSelector.DragMode.ResizeBR) {
                    float pts3[] = new float[] { startPoint.x, startPoint.y };
                    float pts4[] = new float[] { x, y };
                    // The pivot and rotation come from currentBox, which holds the result of the
                    // previous update.
                    GeometryUtils.rotatePoints(pts3, currentBox.rotation, currentBox.bounds.exactCenterX(),
                            currentBox.bounds.exactCenterY());
                    GeometryUtils.rotatePoints(pts4, currentBox.rotation, currentBox.bounds.exactCenterX(),
                            currentBox.bounds.exactCenterY());
                    float dx2 = pts4[0] - pts3[0];
                    float dy2 = pts4[1] - pts3[1];
                    // keep the center
                    float left2 = originalBox.bounds.left - (dx2 - (x - startPoint.x)) / 2f;
                    float top2 = originalBox.bounds.top - (dy2 - (y - startPoint.y)) / 2f;
                    float right2 = originalBox.bounds.right + distX;
                    float bottom2 = originalBox.bounds.bottom + distY;
                    currentBox.bounds.set((int)left2, (int)top2, (int)right2, (int)bottom2);
                } else {
                    // Both sides move by the same amount, so the centre stays fixed.
                    currentBox.bounds.set((int)(originalBox.bounds.left - distX),
                            (int)(originalBox.bounds.top - distY),
                            (int)(originalBox.bounds.right + distX),
                            (int)(originalBox.bounds.bottom + distY));
                }
                selection = currentBox;
                break;
            default:
                // None, or any other mode, returns null without changing currentBox.
                this.mode = DragMode.None;
                break;
        }
        return selection;
    }

    /**
     * Commits the changes and the drag operation is complete.
     */
    public Selection takeResult() {
        // commit the changes and reset state for next drag operation
        pending = false;
        // Returns the internal instance, which the next beginDrag overwrites.
        return currentBox;
    }

    /**
     * Returns true if a drag operation is in progress.
     */
    public boolean isPending() {
        return pending;
    }

    /**
     * Both minimums default to 0, which means there is no lower limit until this is set.
     */
    public void setMinSize(int width, int height) {
        this.minWidth = width;
        this.minHeight = height;
    }

    public DragMode getMode() {
        return mode;
    }

    public boolean isResizeOrRotate() {
        switch (mode) {
            case ResizeBR:
            case ResizeCenter:
            case Rotate:
                return true;
        }
        return false;
    }
}
