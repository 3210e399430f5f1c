/*
 * Holds values for the current run in static fields behind plain getters and setters: a Wi-Fi MAC
 * address, a device id, and the user's name, password and expiry date. Nothing writes them to
 * storage, so they are gone when the process ends and must be set again on the next start.
 */
package app.alraRen;

/**
 * Values of this run, kept in memory only. Each is null until set.
 */
public class PropertiesSession {
    private static String macAddressNetWifi;
    private static String imeiUniqueId;
    /**
     * Being static, each value is shared by every caller in the process; setting null clears it.
     */
    private static String userName;
    private static String userPassword;
    private static String userExpiryDate;

    public static String getMacAddressNetWifi() {
        return macAddressNetWifi;
    }

    public static void setMacAddressNetWifi(String macAddressNetWifi) {
        PropertiesSession.macAddressNetWifi = macAddressNetWifi;
    }

    public static String getImeiUniqueId() {
        return imeiUniqueId;
    }

    public static void setImeiUniqueId(String imeiUniqueId) {
        PropertiesSession.imeiUniqueId = imeiUniqueId;
    }

    public static String getUserName() {
        return userName;
    }

    public static void setUserName(String userName) {
        PropertiesSession.userName = userName;
    }

    public static String getUserPassword() {
        return userPassword;
    }

    public static void setUserPassword(String userPassword) {
        PropertiesSession.userPassword = userPassword;
    }

    public static String getUserExpiryDate() {
        return userExpiryDate;
    }

    public static void setUserExpiryDate(String userExpiryDate) {
        PropertiesSession.userExpiryDate = userExpiryDate;
    }
}
