/*
 * Static helpers that read a drawable resource's pixel size without decoding its pixels, copy that
 * size onto a view's layout params, and copy one file to another.
 */
package eu.braralix.simplytaxi.x_base;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This helper class is used for various operations with files and views.
 *
 */
public class BaseUtils {

    public static Pair<Integer, Integer> getDrawableResDimens(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight but allocates no bitmap, so the return
        // value of the decode call is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return new Pair<Integer, Integer>(options.outWidth, options.outHeight);
    }

    public static Pair<Integer, Integer> setViewDimensFromDrawableRes(View view, int resId, boolean resizeWidth, boolean resizeHeight) {
        Pair<Integer, Integer> dims = getDrawableResDimens(view.getContext(), resId);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Each flag picks one dimension, and a cleared flag keeps the current value; the view must
        // already have layout params, since they are read and then written back.
        params.width = resizeWidth ? dims.first : params.width;
        params.height = resizeHeight ? dims.second : params.height;
        view.setLayoutParams(params);
        return dims;
    }

    public static boolean copyFile(File src, File dst) {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return true;
        } catch(Exception e) {
            // Any open, read or write failure is logged and reported as false; both streams are
            // still closed, and dst may hold a partial copy.
            e.printStackTrace();
            return false;
        }
    }
}
