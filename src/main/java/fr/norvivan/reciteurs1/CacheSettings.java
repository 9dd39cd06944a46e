/*
 * Two static checks that read the platform on each call and keep no state.
 */
package fr.norvivan.reciteurs1;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Whether the download cache's storage and the network can be used now. */
public class CacheSettings {

    /** The shared storage that holds the downloaded files is mounted and writable. */
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; read-only mounts and every other state give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** A network interface other than loopback is up, so queued downloads may be restarted. */
    public static boolean isAutoResumeEnabled() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // Any interface that is up and not loopback counts, whether or not it reaches the
            // internet; a null list of interfaces gives false.
            while (all != null && all.hasMoreElements()) {
                NetworkInterface ni = all.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // the interfaces cannot be read: count the network as down
        }
        return false;
    }
}
