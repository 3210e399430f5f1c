/*
 * Robolectric tests of the main screen. They cover the saved PIN and the version shown on open,
 * the eye button that masks the PIN, the server picker and its search filter, and the overflow
 * menu's VPN settings and exit question. They also cover the server area appearing when
 * connectivity drops, the connect button's input checks, and how Retrofit responses and failures
 * are reported. Preferences are the app's default SharedPreferences, written before Host.start so
 * the activity finds them when it is created. Tests that need the API start StandInBackend on
 * ConfigAPI endpoint index 3, and stopBackend shuts it down afterwards.
 */
package app.alraRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.alraRen.VPNBD.ApiHelper;
import app.alraRen.VPNBD.ToStringConverterFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.Permission;

import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.GET;
import retrofit2.http.Header;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String THREE_SERVERS = "{\"data\":["
            + "{\"id\":1,\"ip\":\"localhost:14443\",\"label\":\"Netherlands\",\"country\":\"NL\"},"
            + "{\"id\":2,\"ip\":\"localhost:14443\",\"label\":\"Singapore\",\"country\":\"SG\"},"
            + "{\"id\":3,\"ip\":\"localhost:14443\",\"label\":\"United States\",\"country\":\"US\"}]}";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StandInBackend backend;

    interface Probe {
        @GET("v1/servers")
        Call<String> servers(@Header("token") String token);
    }

    /**
     * This runs after every test so that a started backend frees its ports. A test that stops the
     * backend itself sets the field to null, so it is not stopped twice.
     */
    @After
    public void stopBackend() throws IOException {
        if (backend != null) {
            backend.stop();
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int imageOf(MainActivity activity, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so images can be
        // compared as R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void screenOpensWithVersionSavedPinAndAServer() {
        // commit writes the PIN synchronously before the activity is started.
        prefs.edit().putString(app.getString(R.string.un_key), "4711").commit();
        MainActivity first = Host.start().get();
        assertEquals("V1.0.0", text(first, R.id.txtVersion));
        assertEquals("4711", text(first, R.id.txtUserName));
        String label = prefs.getString("selected_label", null);
        // Either label is accepted because the test does not fix which one is picked. Both must
        // point at localhost:14443.
        assertTrue(label.equals("United States") || label.equals("Germany"));
        assertEquals("localhost:14443", prefs.getString("selected_ip", null));

        // A second activity built from scratch must show the label saved by the first. The
        // expected flag is de for Germany and us otherwise.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(label, text(next, R.id.serverName));
        assertEquals(label.equals("Germany") ? R.drawable.de : R.drawable.us, imageOf(next, R.id.serverImg));
    }

    @Test
    public void eyeButtonShowsAndHidesThePin() {
        MainActivity activity = Host.start().get();
        EditText pin = activity.findViewById(R.id.txtUserName);
        View eye = activity.findViewById(R.id.show_pass_btn);
        // getInstance returns one shared instance, so assertEquals here compares the same object.
        assertEquals(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        eye.performClick();
        assertFalse(pin.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.hide_password, imageOf(activity, R.id.show_pass_btn));
        eye.performClick();
        assertEquals(PasswordTransformationMethod.getInstance(), pin.getTransformationMethod());
        assertEquals(R.drawable.show_password, imageOf(activity, R.id.show_pass_btn));
    }

    @Test
    public void serverPickerNarrowsTheListAndSelects() throws IOException {
        // false means only the API is served, with no VPN server. 3 is the index into
        // ConfigAPI.serverEndpoints that gets an HTTP server.
        backend = StandInBackend.start(false, 3);
        MainActivity activity = Host.start().get();
        View area = activity.findViewById(R.id.serverSrcAble);
        // The test waits up to 10 s for the server area to become visible before it taps it.
        assertTrue(Host.runUntil(() -> area.getVisibility() == View.VISIBLE, 10000));
        area.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The search field and the list are found by position: the first and second children of
        // the dialog's only content child. Reordering them breaks these casts.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        EditText search = (EditText) content.getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        // The hint carries the number of servers loaded, which is 3 here.
        assertEquals("What are you looking for...? (3)", search.getHint().toString());
        search.setText("sing");
        // The filter may apply after setText returns, so the test runs the looper until the
        // adapter holds only the match for "sing".
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == 1, 5000));
        // Position 0 of the filtered list is Singapore.
        list.performItemClick(null, 0, 0);

        assertFalse(dialog.isShowing());
        assertEquals("Singapore", text(activity, R.id.serverName));
        assertEquals(R.drawable.sg, imageOf(activity, R.id.serverImg));
        // The image is stored as the lowercase country code, which is the same name as the
        // drawable R.drawable.sg.
        assertEquals("sg", prefs.getString("selected_img", null));
        assertEquals("Singapore", prefs.getString("selected_label", null));
    }

    @Test
    public void menuOpensVpnSettingsAndAsksBeforeExit() {
        MainActivity activity = Host.start().get();
        activity.findViewById(R.id.moreMenu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly with the menu items rather than by clicking through the
        // popup.
        PopupMenu.OnMenuItemClickListener menu = shadowOf(popup).getOnMenuItemClickListener();
        menu.onMenuItemClick(popup.getMenu().findItem(R.id.pptpSetting));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        menu.onMenuItemClick(popup.getMenu().findItem(R.id.menuExit));
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit alraRen ?", shadowOf(question).getTitle().toString());
        // After a No and an idle main looper, the question is gone and the activity is not
        // finishing.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(question.isShowing());
        assertFalse(activity.isFinishing());

        menu.onMenuItemClick(popup.getMenu().findItem(R.id.menuExit));
        // Yes ends in System.exit, which would stop the test JVM. A temporary SecurityManager that
        // allows everything else turns the exit into a SecurityException carrying the status.
        SecurityManager system = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            exit = e.getMessage();
        } finally {
            // The previous manager is put back whether or not an exit happened, so the rest of the
            // run is unaffected.
            System.setSecurityManager(system);
        }
        // If the Yes button never reaches System.exit, exit stays null and this fails.
        assertEquals("exit 0", exit);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void losingConnectivityShowsTheServerArea() throws IOException {
        // The server-list backup is seeded before the activity starts, encrypted under
        // ConfigAPI.SECRET_KEY.
        prefs.edit().putString("SERVER_LIST_BACKUP", new McryptData(ConfigAPI.SECRET_KEY).encrypt(THREE_SERVERS)).commit();
        // an endpoint that takes the request and never answers keeps the list refresh pending
        try (ServerSocket silent = new ServerSocket(18084, 50, InetAddress.getLoopbackAddress())) {
            MainActivity activity = Host.start().get();
            View area = activity.findViewById(R.id.serverSrcAble);
            assertEquals(View.GONE, area.getVisibility());
            // Clearing the active network and then broadcasting CONNECTIVITY_ACTION imitates a
            // lost connection. Idling the main looper delivers the broadcast.
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, area.getVisibility());
        }
    }

    @Test
    public void connectTapChecksNetworkDeviceIdAndPinFirst() {
        MainActivity activity = Host.start().get();
        View connect = activity.findViewById(R.id.buttonLogin);
        connect.performClick();
        // With an empty PIN, the first tap fails on the PIN check.
        assertEquals("Empty PIN not allowed", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.txtUserName)).setText("4711");
        // A null device id makes the next tap fail on the device check.
        PropertiesSession.setImeiUniqueId(null);
        connect.performClick();
        assertEquals("Device is not supported or permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // This tap fails on the network even though the device id is still null, so the network
        // check runs before the device check.
        connect.performClick();
        assertEquals("internet connection is not available", ShadowToast.getTextOfLatestToast());
        // None of these failures starts a connection: the info text stays empty and the connect
        // button stays visible.
        assertEquals("", text(activity, R.id.txtInfo));
        assertEquals(View.VISIBLE, connect.getVisibility());
    }

    @Test
    public void retrofitErrorsShowDialingFailed() throws Exception {
        // This only checks that ApiHelper builds its server API from a plain OkHttpClient.
        assertNotNull(new ApiHelper(new OkHttpClient()).getServerApi());
        backend = StandInBackend.start(false, 3);
        MainActivity activity = Host.start().get();
        Probe probe = new Retrofit.Builder().baseUrl(ConfigAPI.serverEndpoints[3])
                .addConverterFactory(new ToStringConverterFactory()).build().create(Probe.class);

        Call<String> good = probe.servers(ConfigAPI.API_KEY);
        // The calls run synchronously, and their results are passed to the activity's Retrofit
        // callbacks by hand.
        activity.onResponse(good, good.execute());
        assertEquals("", text(activity, R.id.txtInfo));

        Call<String> refused = probe.servers("wrong");
        activity.onResponse(refused, refused.execute());
        assertEquals("Dialing failed", text(activity, R.id.txtInfo));
        assertEquals("Response error. Please try again.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // With the backend stopped, the port refuses connections and execute throws an
        // IOException, which is passed to onFailure. Setting the field to null keeps the @After
        // method from stopping it again.
        backend.stop();
        backend = null;
        Call<String> down = probe.servers(ConfigAPI.API_KEY);
        try {
            down.execute();
        } catch (IOException e) {
            activity.onFailure(down, e);
        }
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Network error."));
    }

    @Test
    public void defaultServerRandKeepsOneEntry() throws Exception {
        MainActivity activity = Host.start().get();
        // The default server list is reduced to a single entry and returned encrypted. Decrypting
        // it and parsing the JSON shows a data array of length 1.
        String one = activity.defaultServerRand(new ConfigAPI().getDefaultServer());
        assertEquals(1, new JSONObject(new McryptData(ConfigAPI.SECRET_KEY).decrypt(one)).getJSONArray("data").length());
    }
}
