/*
 * Converts dp sizes to pixels using the screen density, scales bitmap resources to those sizes,
 * renders a view off-screen into a JPEG file and asks the media scanner to index a file. The
 * methods share no state, and each reads the display metrics afresh.
 */
package com.cyratro.keelungsmartlamprepairrequestplatform.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageManager {

    public static final String LOG_TAG = ImageManager.class.getSimpleName();

    public Bitmap resizeImageResourceWithDp(Context context, WindowManager windowManager,
                                            int resourceNameId, int newSizeWidthInDp, int newSizeHeightInDp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        // Pixels equal dp times densityDpi over 160, truncated by integer division; 48 dp at 480
        // dpi gives 48 * 480 / 160 = 144 px.
        int width = newSizeWidthInDp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
        int height = newSizeHeightInDp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
        android.content.res.Resources res = context.getResources();
        // The resource has to decode to a BitmapDrawable; any other drawable type fails this cast.
        BitmapDrawable bd = (BitmapDrawable)res.getDrawable(resourceNameId, null);
        // With filter false the scaling uses nearest-neighbour sampling and no smoothing.
        return Bitmap.createScaledBitmap(bd.getBitmap(), width ,height , false);
    }

    public int calculateWidthInPixel(WindowManager windowManager, int sizeWidthInDp) {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        return sizeWidthInDp * displayMetrics.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * Returns false when the file could not be written.
     */
    public boolean outputView2File(String path, View view) {

        // UNSPECIFIED lets the view take its full content size, and laying it out at the origin
        // gives it bounds, so it can draw without being attached to a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(),
                view.getMeasuredHeight());

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            // Quality 100 is the highest JPEG setting; the method returns compress's own success
            // flag.
            boolean saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // The finally block releases the drawing cache whether or not the write succeeded.
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(false);
        }
    }

    public void refreshGalleryWithFile(Context context, String fileName, String mimeType) {
        // The completion callback is empty, so the scan runs asynchronously and this method
        // returns before it finishes.
        MediaScannerConnection.scanFile(context,
                new String[]{fileName}, new String[]{mimeType}, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

}
