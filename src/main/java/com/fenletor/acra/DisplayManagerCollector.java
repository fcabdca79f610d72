/*
 * Builds a plain-text listing of every display the DisplayManager reports, one property per line,
 * each prefixed with the display's id, such as 0.width=1080 and 0.height=1920.
 */
package com.fenletor.acra;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * Describes each display for a crash report, one key=value line a property, keyed by display id.
 */
public class DisplayManagerCollector {

    public static String collectDisplays(Context context) {
        StringBuilder result = new StringBuilder();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displayManager.getDisplays()) {
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the full panel size, including the areas taken by system bars,
            // rather than the area an app can use.
            display.getRealMetrics(metrics);
            String id = display.getDisplayId() + ".";
            result.append(id).append("name=").append(display.getName()).append('\n')
                    .append(id).append("width=").append(metrics.widthPixels).append('\n')
                    .append(id).append("height=").append(metrics.heightPixels).append('\n')
                    .append(id).append("density=").append(metrics.densityDpi).append('\n')
                    .append(id).append("rotation=").append(display.getRotation()).append('\n')
                    .append(id).append("refreshRate=").append(display.getRefreshRate()).append('\n');
        }
        // An empty string comes back when no displays are reported.
        return result.toString();
    }
}
