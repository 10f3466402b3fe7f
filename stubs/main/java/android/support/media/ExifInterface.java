package android.support.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the support library's ExifInterface (com.android.support:exifinterface, not served):
 * Picasso 2.71828 loads it for file images. Delegates to the framework implementation.
 */
public class ExifInterface extends android.media.ExifInterface {
    public ExifInterface(String filename) throws IOException { super(filename); }
    public ExifInterface(InputStream in) throws IOException { super(in); }
}
