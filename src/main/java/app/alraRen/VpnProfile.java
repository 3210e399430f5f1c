/*
 * Pairs a server address, held in mName, with the UUID that ProfileManager uses as its storage
 * key.
 */
package app.alraRen;

import java.util.UUID;

/**
 * A VPN profile: the server address it connects to, under a UUID that stays across restarts.
 */
public class VpnProfile {
    public String mName;
    private final UUID mUuid;

    public VpnProfile(String name, UUID uuid) {
        mName = name;
        mUuid = uuid;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
