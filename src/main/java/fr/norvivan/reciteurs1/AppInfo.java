/*
 * Looks up the app's name: first the resource id of the manifest label, then that string.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;

/** The app's name, from its manifest label. */
public final class AppInfo {

    private AppInfo() {
    }

    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is a literal string rather than a resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
