// Stand-in for the rapid.decoder library (no registry serves it): decodes an image from a
// content: or file: uri with BitmapFactory and fits it to a frame; CENTER_CROP scales the image
// to cover the frame, keeping its aspect ratio, and cuts out the centre.
package rapid.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    private final Context context;
    private final Uri uri;
    private int frameWidth;
    private int frameHeight;
    private ImageView.ScaleType scaleType;

    private BitmapDecoder(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    public static BitmapDecoder from(Context context, Uri uri) {
        return new BitmapDecoder(context, uri);
    }

    public BitmapDecoder frame(int width, int height, ImageView.ScaleType scaleType) {
        this.frameWidth = width;
        this.frameHeight = height;
        this.scaleType = scaleType;
        return this;
    }

    /** The decoded bitmap fitted to the frame, or null when the uri can't be opened or decoded. */
    public Bitmap decode() {
        if (context == null || uri == null) {
            return null;
        }
        boolean hasFrame = frameWidth > 0 && frameHeight > 0;

        BitmapFactory.Options options = new BitmapFactory.Options();
        if (hasFrame) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decodeStream(bounds);
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
        }
        Bitmap bitmap = decodeStream(options);
        if (bitmap == null || !hasFrame) {
            return bitmap;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, true);
        }
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            float scale = Math.max((float) frameWidth / width, (float) frameHeight / height);
            int scaledWidth = Math.max(frameWidth, Math.round(width * scale));
            int scaledHeight = Math.max(frameHeight, Math.round(height * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
            return Bitmap.createBitmap(scaled, (scaledWidth - frameWidth) / 2,
                    (scaledHeight - frameHeight) / 2, frameWidth, frameHeight);
        }
        // Any other scale type fits the whole image inside the frame.
        float scale = Math.min((float) frameWidth / width, (float) frameHeight / height);
        int scaledWidth = Math.max(1, Math.round(width * scale));
        int scaledHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /** The largest power of two that still leaves the image at least as large as the frame needs. */
    private int sampleSize(int width, int height) {
        int sample = 1;
        if (width <= 0 || height <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= frameWidth && height / (sample * 2) >= frameHeight) {
            sample *= 2;
        }
        return sample;
    }

    private Bitmap decodeStream(BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
