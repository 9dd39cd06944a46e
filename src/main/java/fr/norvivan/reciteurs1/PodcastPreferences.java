/*
 * Reads the player type from the default shared preferences. valueOf throws
 * IllegalArgumentException if the stored string is not a PlayerType name. The class holds no state
 * and cannot be instantiated.
 */
package fr.norvivan.reciteurs1;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The "player_type" setting (a PlayerType name), STREAM when unset. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
