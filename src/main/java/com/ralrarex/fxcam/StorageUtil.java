/*
 * Static helpers for external storage: whether it is writable, how many megabytes are free, and
 * the app folder path.
 */
package com.ralrarex.fxcam;

import android.content.res.Resources;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

public class StorageUtil {

    static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state) &&
            !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static float getFreeSpaceMb() {
        float freeSpace = 0;
        try {
            StatFs stats = new StatFs(Environment
                .getExternalStorageDirectory().getPath());
            // Casting to float before multiplying keeps large block counts from overflowing int;
            // 10000 blocks of 4096 bytes give about 39.06 MB. Failures return 0.
            freeSpace = (float) stats.getAvailableBlocks()
                * stats.getBlockSize() / 1048576;
        } catch (Exception e) {
            Log.e("Util", "StatFs", e);
        }
        return freeSpace;
    }

    static String getAppDirectory() {
        Resources resources = CamApplication.getInstance().getResources();
        // The path is the external storage root joined to the app_name string with a slash; the
        // folder is not created here.
        return String.format("%s/%s",
            Environment.getExternalStorageDirectory().getAbsolutePath(),
            resources.getString(R.string.app_name));
    }
}
