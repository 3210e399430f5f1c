/*
 * Holds the reseller API's fixed settings: the base endpoints, the path pieces, the request
 * credentials and a built-in server list. getDefaultServer encrypts that list with the same key
 * and cipher as the API's lists, so callers decrypt both the same way.
 */
package app.alraRen;

/**
 * The reseller API's settings. The endpoints are tried from the last one down.
 */
public class ConfigAPI {
    /**
     * Each entry ends in a slash, and the version plus a slash is appended after it, giving for
     * example index 1 followed by "v1/".
     */
    public static final String[] serverEndpoints = {
            "http://localhost:18081/",
            "http://localhost:18082/",
            "http://localhost:18083/",
            "http://localhost:18084/"
    };
    public static final String API_VERSION = "v1";
    public static final String serverList = "servers";
    public static final String userValidity = "validity/";
    public static final String duration = "duration/";
    /** Sent in the token header of every request. */
    public static final String API_KEY = "a136d53095e3340d";
    public static final String resellerID = "1";
    /** The McryptData key of the server lists. */
    public static final String SECRET_KEY = "7c564bc2a9f979aa";

    private static final String DEFAULT_SERVERS = "{\"data\":["
            + "{\"id\":1,\"ip\":\"localhost:14443\",\"label\":\"United States\",\"country\":\"US\"},"
            + "{\"id\":2,\"ip\":\"localhost:14443\",\"label\":\"Germany\",\"country\":\"DE\"}]}";

    /**
     * The servers shipped with the app, in the API's encrypted form.
     */
    public String getDefaultServer() {
        // A fresh random IV is drawn on each call, so the returned text differs every time even
        // though the list stays the same.
        return new McryptData(SECRET_KEY).encrypt(DEFAULT_SERVERS);
    }
}
