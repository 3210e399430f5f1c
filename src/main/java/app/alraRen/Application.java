/*
 * Sets up the profile store when the process starts and holds the credentials of the next
 * connection in static fields.
 */
package app.alraRen;

import app.alraRen.core.ProfileManager;

public class Application extends android.app.Application {

    /**
     * The credentials of the next connection, set by the connect tap and read by OpenVpnService.
     */
    public static String User;
    public static String Pass;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every ProfileManager call reads mPrefs, so this must run before any of them; Android
        // creates the Application before any activity or service.
        ProfileManager.init(this);
    }
}
