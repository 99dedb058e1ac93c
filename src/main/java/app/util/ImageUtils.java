/*
 * Reads an image's dimensions through the content resolver, in BitmapFactory's bounds-only mode so
 * no pixels are loaded; each failure gives a (0, 0) size.
 */
package app.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Width and height in pixels, read from the image's header without decoding it. (0, 0) when
     * the image cannot be read.
     */
    public static Point getImageSize(Context context, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode decodeStream returns null and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return new Point(0, 0);
            }
            try {
                BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.logDebug("ImageUtils", e.getMessage());
            return new Point(0, 0);
        }
        // BitmapFactory leaves both at -1 when the header cannot be decoded; max turns that into
        // 0.
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
