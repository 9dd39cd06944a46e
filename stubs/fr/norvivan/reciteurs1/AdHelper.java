// Stand-in for the ad service: there is no ad service in this build, so it shows no ad.
package fr.norvivan.reciteurs1;

import android.app.Activity;
import android.widget.LinearLayout;

/** The screens' ad calls: showContentAd leaves the ad layout empty, reset does nothing. */
public final class AdHelper {

    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
    }

    public static void reset() {
    }
}
