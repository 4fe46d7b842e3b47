/*
 * Small static helpers for time text, the car UI mode and a build switch read from the manifest.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.quarotor.branded.BrandedApplication;

public class Utility {

    // milliseconds as m:ss, or h:mm:ss from an hour up
    public static String formatTime(double milliseconds) {
        // The cast truncates, so 1512999 ms becomes 1512 s and shows as 25:12.
        long seconds = (long) (milliseconds / 1000);
        if (seconds >= 3600) {
            // For example, 3725000 ms is 3725 s and shows as 1:02:05; minutes wrap at 60 only in
            // this branch.
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    // the build switch of the manifest's "radiopup" meta-data
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            // Bundle.getBoolean gives false when the key is absent; the package looked up is the
            // app's own, and a lookup failure becomes an unchecked error.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("radiopup");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
