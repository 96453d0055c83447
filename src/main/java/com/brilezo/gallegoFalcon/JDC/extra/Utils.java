/*
 * Static helpers for storing and loading images: check that external storage is mounted, find or
 * create an album folder under the public Pictures directory, broadcast a media scan so a saved
 * file shows in the gallery, pick a bitmap downsampling factor, request garbage collection and
 * read a development flag from resources.
 */
package com.brilezo.gallegoFalcon.JDC.extra;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.brilezo.gallegoFalcon.JDC.R;

import java.io.File;

public class Utils {

    private static final String LOG_ID = "PDL_UTILS";

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns null when the folder cannot be created, for example when a plain file already has
     * that name, so callers must check.
     */
    public static File getAlbumStorageDir(String albumName) {
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        Log.d(LOG_ID, "DIR: " + file.getAbsolutePath());
        if (!file.exists() || !file.isDirectory()) {
            if (!file.mkdirs()) {
                Log.e(LOG_ID, "Directory not created");
                return null;
            }
        }
        return file;
    }

    public static void refreshGallery(AppCompatActivity activity, File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        activity.sendBroadcast(mediaScanIntent);
    }

    /**
     * Expects options filled by a bounds decode. Each dimension's ratio is rounded up and the
     * larger is kept, so the result fits both limits: 4000x3000 into 1000x1000 gives max(4, 3) =
     * 4. No rounding to a power of two is done.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Calculate best size relation
        final double height = options.outHeight;
        final double width = options.outWidth;

        int bestHeight = (int) Math.ceil(height / reqHeight);
        int bestWidth = (int) Math.ceil(width / reqWidth);

        int inSampleSize = (bestHeight > bestWidth) ? bestHeight : bestWidth;

        Log.d(LOG_ID, options.outWidth + " x " + options.outHeight + " - " + reqWidth + " x " + reqHeight + " = " + inSampleSize);

        return inSampleSize;
    }

    public static void freeMemory() {
        // Both calls only ask the runtime to collect; neither forces it.
        System.gc();
        Runtime.getRuntime().gc();
    }

    public static boolean inDevelopment(Context context) {
        return context.getResources().getBoolean(R.bool.in_developement);
    }
}
