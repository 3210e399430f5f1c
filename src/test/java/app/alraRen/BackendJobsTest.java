/*
 * Robolectric tests of the app's start-up and connect jobs, run against a local backend started
 * for each test. They check that the server-list refresh walks the endpoints down and records the
 * first that answers. They also check that a list kept from an earlier run is used when no
 * endpoint answers or a fresh list fails to decrypt, and that a refused validity check on a
 * connect tap shows its message.
 */
package app.alraRen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    /**
     * The selected label must be one of these, or one of the first two for the list the third test
     * writes.
     */
    private static final List<String> SERVED = Arrays.asList("Netherlands", "Singapore", "United States");
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private StandInBackend backend;

    @After
    public void stopBackend() throws IOException {
        // Null when a test has already stopped its backend, as the second test does.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * Taken as the sign that a refresh has stored a list.
     */
    private boolean backupKept() {
        return prefs.getString("SERVER_LIST_BACKUP", null) != null;
    }

    @Test
    public void listRefreshWalksDownToTheFirstEndpointThatAnswers() throws Exception {
        backend = StandInBackend.start(false, 0, 1);
        MainActivity activity = Host.start().get();
        // Waits up to 15 seconds of wall time, running the main looper between checks.
        assertTrue(Host.runUntil(this::backupKept, 15000));
        // Runs the looper for 200 ms more, so screen updates posted after the list was stored can
        // complete.
        Host.runUntil(() -> false, 200);

        // Endpoints 3 and 2 give no answer here, so the walk stops at index 1, and the stored URL
        // is that endpoint followed by "v1/".
        assertEquals(ConfigAPI.serverEndpoints[1] + "v1/", prefs.getString("CURRENT_SERVER_URL", null));
        // The kept list is stored encrypted, so it is read back with the shared key; three entries
        // means the served list was stored.
        String backup = new McryptData(ConfigAPI.SECRET_KEY).decrypt(prefs.getString("SERVER_LIST_BACKUP", null));
        assertEquals(3, new JSONObject(backup).getJSONArray("data").length());
        String label = ((TextView) activity.findViewById(R.id.serverName)).getText().toString();
        assertTrue(SERVED.contains(label));
        // The label on screen is also the label saved as the selection.
        assertEquals(label, prefs.getString("selected_label", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverSrcAble).getVisibility());
    }

    @Test
    public void nextStartWithEveryEndpointDownUsesTheKeptList() throws IOException {
        // This first start only has to store a list; the backend is then stopped, so the second
        // start finds no endpoint answering.
        backend = StandInBackend.start(false, 3);
        Host.start();
        assertTrue(Host.runUntil(this::backupKept, 10000));
        backend.stop();
        backend = null;

        // A second activity in the same process sees the kept preferences while every endpoint is
        // down.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        View area = next.findViewById(R.id.serverSrcAble);
        // shown at the walk's end only with more than one server known
        assertTrue(Host.runUntil(() -> area.getVisibility() == View.VISIBLE, 15000));
        assertEquals(4, prefs.getInt("DYNA_SERVER_LIST_COUNT", 0));
        assertTrue(SERVED.contains(prefs.getString("selected_label", null)));
    }

    @Test
    public void listThatDoesNotDecryptLeavesTheLastGoodOne() throws IOException {
        // Encrypted with the app's key, so this two-server list decrypts and serves as the last
        // good one.
        String good = new McryptData(ConfigAPI.SECRET_KEY).encrypt("{\"data\":["
                + "{\"id\":7,\"ip\":\"localhost:14443\",\"label\":\"Netherlands\",\"country\":\"NL\"},"
                + "{\"id\":8,\"ip\":\"localhost:14443\",\"label\":\"Singapore\",\"country\":\"SG\"}]}");
        prefs.edit().putString("SERVER_LIST_BACKUP", good).commit();
        // Takes the last endpoint, the first one tried, with answers encrypted under another key
        // that the app cannot decrypt.
        HttpServer wrongKey = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18084), 0);
        wrongKey.createContext("/", exchange -> {
            byte[] body = new McryptData("0123456789abcdef").encrypt("{\"data\":[]}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wrongKey.start();
        MainActivity activity;
        try {
            activity = Host.start().get();
            // Waits until any endpoint has been recorded, as the sign that the walk has finished.
            assertTrue(Host.runUntil(() -> prefs.getString("CURRENT_SERVER_URL", "").endsWith("/v1/"), 10000));
            Host.runUntil(() -> false, 200);
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            wrongKey.stop(0);
        }
        // The backup is still exactly the text written before, so the answer that failed to
        // decrypt never replaced it.
        assertEquals(good, prefs.getString("SERVER_LIST_BACKUP", null));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverSrcAble).getVisibility());
        // The selection comes from the kept list, whose labels are the first two of SERVED.
        assertTrue(SERVED.subList(0, 2).contains(prefs.getString("selected_label", null)));
    }

    @Test
    public void connectTapShowsTheValidityRefusal() throws IOException {
        backend = StandInBackend.start(false, 0, 1, 2, 3);
        MainActivity activity = Host.start().get();
        ((EditText) activity.findViewById(R.id.txtUserName)).setText("4711");
        // The tap runs the validity check for the PIN typed above.
        activity.findViewById(R.id.buttonLogin).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("This PIN has no active subscription"), 10000));
        // The info line is unchanged by the refusal.
        assertEquals("prepared", ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
    }
}
