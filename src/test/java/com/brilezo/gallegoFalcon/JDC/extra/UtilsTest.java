/*
 * Checks Utils.calculateInSampleSize from picture sizes alone, set on the options as outWidth and
 * outHeight.
 */
package com.brilezo.gallegoFalcon.JDC.extra;

import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return Utils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void sampleSizeTakesTheLargerRatioRoundedUpAndKeepsSmallPicturesWhole() {
        // 4000/1000 = 4 and 3000/1000 = 3; the larger, 4, wins.
        assertEquals(4, sampleSize(4000, 3000, 1000, 1000));
        // 600/320 = 1.875 and 1000/400 = 2.5, rounded up to 3.
        assertEquals(3, sampleSize(600, 1000, 320, 400));
        // Smaller than required on both sides gives 1.
        assertEquals(1, sampleSize(100, 60, 320, 400));
    }
}
