/*
 * Empty Retrofit service interface, whose proxy ApiHelper creates from its base URL.
 */
package app.alraRen.VPNBD;

public interface ServerApi {
}
