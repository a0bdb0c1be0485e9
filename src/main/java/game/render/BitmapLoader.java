package game.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file on its own thread and reports the bitmap, or the failure, to its
 * listeners. A bitmap larger than maxWidth or maxHeight (when they are above 0) counts as a
 * failure.
 */
public class BitmapLoader implements Runnable {

    public interface LoadListener {
        void onLoaded(String path, Bitmap bitmap);
    }

    public interface FailListener {
        void onFailed(String path);
    }

    private final String path;
    private final int maxWidth;
    private final int maxHeight;
    private final int sampleSize;
    private LoadListener loadListener;
    private FailListener failListener;

    public BitmapLoader(String path, int maxWidth, int maxHeight, int sampleSize) {
        this.path = path;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.sampleSize = sampleSize;
    }

    public void setLoadListener(LoadListener listener) {
        loadListener = listener;
    }

    public void setFailListener(FailListener listener) {
        failListener = listener;
    }

    @Override
    public void run() {
        Bitmap bitmap = null;
        if (path != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, sampleSize);
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap != null && (maxWidth <= 0 || bitmap.getWidth() <= maxWidth) && (maxHeight <= 0 || bitmap.getHeight() <= maxHeight)) {
            if (loadListener != null) loadListener.onLoaded(path, bitmap);
        } else if (failListener != null) {
            failListener.onFailed(path);
        }
    }
}
