/*
 * Decodes image files into bitmaps of a requested size with their EXIF rotation applied, and also
 * copies a URI's bytes into a file, saves a bitmap in compressed form and asks the media scanner
 * to index a file. On the decoding path, decodeBitmap gets an ImageInfo and a fit size from
 * readImageInfo or computeFitSize. It then calls decodeSampledBitmap, which picks a power-of-two
 * sample size, optionally scales the result and finally calls rotateBitmap. rotateBitmap recycles
 * its input whenever it rotates, so callers must keep only the returned bitmap.
 */
package app.imaging;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Static methods for image manipulations.
 */
public class ImageUtils {

    /**
     * Read up EXIF info to return the current orientation.
     */
    public static int readExifOrientation(String path) {
        // A null path means no rotation. A missing tag, which reads as -1, and a read failure that
        // throws IOException also end as 0.
        if (path == null) {
            return 0;
        }

        // read EXIF orientation info
        int orientation = 0;
        ExifInterface exif;
        try {
            exif = new ExifInterface(path);
            int value = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (value) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                case ExifInterface.ORIENTATION_UNDEFINED:
                default:
                    orientation = 0;
            }
        } catch (IOException e) {
        }
        return orientation;
    }

    /**
     * Rotates the source bitamp by the specified angle.
     */
    public static Bitmap rotateBitmap(Bitmap source, int orientation) {
        // Orientation 0 returns the very same bitmap without recycling it; every other value
        // allocates a new one and recycles the source.
        if (orientation == 0) {
            return source;
        }
        if (source == null) {
            return null;
        }

        int destWidth, destHeight;
        // Quarter turns swap the sides, so a 400x300 source becomes a 300x400 destination; any
        // other angle keeps the source dimensions.
        if (orientation == 90 || orientation == 270) {
            destWidth = source.getHeight();
            destHeight = source.getWidth();
        } else {
            destWidth = source.getWidth();
            destHeight = source.getHeight();
        }

        Bitmap dest = Bitmap.createBitmap(destWidth, destHeight, source.getConfig());
        Canvas c = new Canvas(dest);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // The canvas is rotated about the destination centre and the source is drawn centred on
        // it. For 400x300 turned 90 degrees, the offsets are (300-400)/2 = -50 and (400-300)/2 =
        // 50, which puts the source centre at (150, 200), the centre of the 300x400 target.
        c.rotate(orientation, destWidth / 2, destHeight / 2);
        c.drawBitmap(source, (destWidth - source.getWidth()) / 2, (destHeight - source.getHeight()) / 2, paint);

        source.recycle();

        return dest;
    }

    /**
     * Resizes the bitmap to the specified size.
     */
    public static Bitmap resizeBitmap(Bitmap b, int width, int height, Bitmap.Config config) {
        // create the target bitmap
        Bitmap d = Bitmap.createBitmap(width, height, config);
        Canvas c = new Canvas(d);

        // The whole source is stretched into the full width x height, so its aspect ratio is not
        // kept, and the source bitmap is left for the caller to recycle.
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        c.drawBitmap(b, null, new Rect(0, 0, width, height), paint);
        return d;
    }

    /**
     * Loads the bitmap from a file path and sample it down to reduce memory usage.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static Bitmap decodeSampledBitmap(String path, ImageInfo info, int width, int height, Bitmap.Config config, boolean exactSize, boolean isMutable) {
        int orientation;
        int srcWidth;
        int srcHeight;
        // A supplied ImageInfo avoids a second EXIF read and bounds decode; its width and height
        // must be the stored, unrotated dimensions, as readImageInfo fills them.
        if (info != null) {
            orientation = info.orientation;
            srcWidth = info.width;
            srcHeight = info.height;
        } else {
            orientation = readExifOrientation(path);
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            srcWidth = options.outWidth;
            srcHeight = options.outHeight;
        }

        // Returns null when the file could not be decoded as an image.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return null;
        }

        Bitmap bmp = null;
        // A non-positive target size decodes the file at full resolution, but the result is still
        // rotated below.
        if (width <= 0 || height <= 0) {
            bmp = BitmapFactory.decodeFile(path);
        } else {
            // The bound is compared with srcWidth, the stored width, so for 90 or 270 it uses the
            // requested height. For srcWidth 4000 and destSize 1000, the loop sees 2000 and then
            // 1000, giving sampleSize 4 and a decoded width of about 1000.
            int destSize = (orientation == 0 || orientation == 180) ? width : height;
            int sampleSize = 1;
            for (int size = srcWidth / 2; size >= destSize; size /= 2) {
                sampleSize *= 2;
            }

            System.out.printf("readImage : (%s), (%d, %d, %d)->(%d, %d), sampleSize=%d\n",
                    path, srcWidth, srcHeight, orientation, width, height, sampleSize);

            BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
            decodeOpts.inSampleSize = sampleSize;
            decodeOpts.inPreferredConfig = config;
            decodeOpts.inPurgeable = true;
            decodeOpts.inInputShareable = true;
            // inMutable is only requested when exactSize is off, because exactSize always replaces
            // the decoded bitmap with a fresh one from createBitmap.
            if (isMutable && !exactSize && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
                decodeOpts.inMutable = true;
            }
            bmp = BitmapFactory.decodeFile(path, decodeOpts);
            if (bmp == null) {
                return null;
            }

            // w and h are the target in stored orientation, so the later rotation turns a w x h
            // bitmap into width x height.
            int w = (orientation == 0 || orientation == 180) ? width : height;
            int h = (orientation == 0 || orientation == 180) ? height : width;
            int srcW = bmp.getWidth();
            int srcH = bmp.getHeight();
            bmp.getRowBytes();

            // The bitmap is stretched to exactly w x h when exactSize is set, or when it is still
            // larger in both dimensions. Otherwise it is returned at its sampled size, which can
            // differ from the target.
            if (exactSize || (srcW > w && srcH > h)) {
                Bitmap tmp = Bitmap.createBitmap(w, h, config);
                Canvas c = new Canvas(tmp);
                Paint paint = new Paint();
                paint.setFilterBitmap(true);
                c.drawBitmap(bmp, null, new Rect(0, 0, w, h), paint);
                bmp.recycle();
                bmp = tmp;
            }
        }
        // Rotation comes last, and rotateBitmap recycles the bitmap it is given for any non-zero
        // orientation.
        return ImageUtils.rotateBitmap(bmp, orientation);
    }

    /**
     * Returns the bitmap scaled and converted to fit within the specified screen size.
     */
    public static Bitmap decodeBitmap(String path, ImageInfo info, int size, Bitmap.Config config, boolean exactSize, boolean isMutable) {
        Point p = new Point();
        // Without info, readImageInfo computes both the info and the fit size from the file. With
        // info, the fit size comes from its EXIF-rotated display dimensions.
        if (info == null) {
            info = readImageInfo(path, size, p);
        } else {
            computeFitSize(size, info.displayWidth, info.displayHeight, p);
        }
        if (info != null)
            return decodeSampledBitmap(path, info, p.x, p.y, config, exactSize, isMutable);
        else
            return null;
    }

    /**
     * Builds an ImageInfo from the file's EXIF orientation and bounds-only decode, and writes the
     * fit size into p when p is not null. It returns null when the bounds cannot be read.
     */
    public static ImageInfo readImageInfo(String path, int size, Point p) {
        ImageInfo info = new ImageInfo();
        info.orientation = ImageUtils.readExifOrientation(path);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);

        if (opt.outWidth <= 0 || opt.outHeight <= 0)
            return null;

        // Display dimensions swap the stored sides for 90 and 270, so that fitting works on the
        // image as it will appear.
        int width = (info.orientation == 0 || info.orientation == 180) ? opt.outWidth : opt.outHeight;
        int height = (info.orientation == 0 || info.orientation == 180) ? opt.outHeight : opt.outWidth;
        if (p != null) {
            // The longer display side is set to size and the other is scaled with integer
            // division; for a 3000x2000 display and size 1500, p becomes (1500, 1000).
            if (width > height) {
                p.x = size;
                p.y = p.x * height / width;
            } else {
                p.y = size;
                p.x = p.y * width / height;
            }
        }
        // width and height keep the stored dimensions, which decodeSampledBitmap expects; the
        // display pair is only used for fitting.
        info.width = opt.outWidth;
        info.height = opt.outHeight;
        info.displayWidth = width;
        info.displayHeight = height;
        info.mimeType = opt.outMimeType;
        if (info.mimeType == null)
            info.mimeType = "application/octet-stream";

        return info;
    }

    /**
     * Uses the same rule as readImageInfo. A square source takes the else branch, giving size x
     * size. Both dimensions must be positive for the divisions.
     */
    public static void computeFitSize(int size, int srcWidth, int srcHeight, Point p) {
        if (srcWidth > srcHeight) {
            p.x = size;
            p.y = size * srcHeight / srcWidth;
        } else {
            p.y = size;
            p.x = size * srcWidth / srcHeight;
        }
    }

    /**
     * orientation is in degrees (0, 90, 180 or 270); width and height are as stored in the file,
     * and displayWidth and displayHeight are after rotation.
     */
    public static class ImageInfo {
        public int orientation;
        public int width, height;
        public int displayWidth, displayHeight;
        public String mimeType;
    }

    /**
     * Allows the system to scan a file.
     */
    public static void scanMediaFile(Context context, final String path) {
        // The scanner field is assigned right after construction and before connect(), so it is
        // set by the time either callback runs.
        class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
            private MediaScannerConnection scanner;

            @Override
            public void onMediaScannerConnected() {
                scanner.scanFile(path, null);
            }

            @Override
            public void onScanCompleted(String scannedPath, Uri uri) {
                // The connection is only closed when the completed scan is for this path.
                if (path.equals(scannedPath)) {
                    scanner.disconnect();
                }
            }
        }
        ;

        MediaScanClient scanClient = new MediaScanClient();
        scanClient.scanner = new MediaScannerConnection(context, scanClient);
        scanClient.scanner.connect();
    }

    /**
     * Reads the file from the specified URI and writes it to the provided file.
     */
    public static boolean copyUriToFile(Activity activity, Uri uri, File dest) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        try {
            // content URIs open through the activity's ContentResolver; any other scheme is opened
            // as a java.net.URL.
            if ("content".equals(uri.getScheme())) {
                // open the content URI
                in = new BufferedInputStream(activity.getContentResolver().openInputStream(uri));
            } else {
                // open the stream from the url
                in = new BufferedInputStream(new URL(uri.toString()).openStream());
            }
            out = new BufferedOutputStream(new FileOutputStream(dest));

            byte[] buffer = new byte[5 * 1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Returns true once all bytes are written and the output is closed, so a failed final
            // flush returns false.
            out.close();
            return true;
        } catch (Exception e) {
        } finally {
            try {
                if (in != null)
                    in.close();
                // After a successful copy, out has already been closed above and is closed a
                // second time here.
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Saves the bitmap the the specified path.
     */
    public static boolean saveBitmap(Bitmap bmp, String path, Bitmap.CompressFormat format, int quality) {
        try {
            FileOutputStream fs = new FileOutputStream(path);
            // Returns compress's own result; an exception prints its stack trace and yields false.
            boolean saved = bmp.compress(format, quality, fs);
            fs.close();
            return saved;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
