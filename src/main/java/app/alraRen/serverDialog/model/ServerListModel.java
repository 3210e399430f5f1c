/*
 * An immutable value for one entry of the server picker, built from the fields of the API's server
 * list.
 */
package app.alraRen.serverDialog.model;

/**
 * A VPN server of the list: its address, label and lower-case country code (a drawable name).
 */
public class ServerListModel {
    /**
     * All three are final, so an instance never changes once built; each keeps whatever was
     * passed, null included.
     */
    private final String mIp;
    private final String mLabel;
    private final String mCountry;

    /**
     * The id and the two values the screen passes as null are not kept: nothing reads them.
     */
    public ServerListModel(int id, String ip, String label, String ping, String flag, String country) {
        mIp = ip;
        mLabel = label;
        mCountry = country;
    }

    /**
     * The getters return the values exactly as passed to the constructor, with no change of case
     * and no checks.
     */
    public String getmIp() {
        return mIp;
    }

    public String getmLabel() {
        return mLabel;
    }

    public String getmCountry() {
        return mCountry;
    }

    /**
     * The picker lists and filters servers by their label.
     */
    @Override
    public String toString() {
        return mLabel;
    }
}
