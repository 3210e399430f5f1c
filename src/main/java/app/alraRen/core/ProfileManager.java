/*
 * Stores profiles in a private SharedPreferences file, mapping a UUID string to a server address,
 * and rebuilds VpnProfile objects from it on demand. Every method uses mPrefs, so init must run
 * first; Application.onCreate does this.
 */
package app.alraRen.core;

import android.content.Context;
import android.content.SharedPreferences;

import app.alraRen.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the profiles in the app's SharedPreferences, as UUID to server address.
 */
public class ProfileManager {
    private static SharedPreferences mPrefs;

    public static void init(Context context) {
        mPrefs = context.getSharedPreferences("profiles", Context.MODE_PRIVATE);
    }

    public static List<VpnProfile> getProfiles() {
        List<VpnProfile> profiles = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            // Each entry is read as a String value under a UUID key, the form create writes. The
            // list follows the map's order, which is not fixed.
            profiles.add(new VpnProfile((String) entry.getValue(), UUID.fromString(entry.getKey())));
        }
        return profiles;
    }

    public static VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name, UUID.randomUUID());
        // commit writes before returning, so get finds the profile as soon as this returns.
        mPrefs.edit().putString(profile.getUUID().toString(), name).commit();
        return profile;
    }

    /**
     * Null when no profile has that UUID.
     */
    public static VpnProfile get(String uuid) {
        String name = mPrefs.getString(uuid, null);
        // Each call builds a new object, so two calls with one UUID give equal data in separate
        // instances.
        return name == null ? null : new VpnProfile(name, UUID.fromString(uuid));
    }
}
