package com.uzmap.pkg.uzkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Stand-in for the APICloud engine's utilities (the host program, not served).
 */
public class UZUtility {

    public static Bitmap getLocalImage(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
