/*
 * Drives the main VPN screen. At startup it collects device identifiers and decodes an encrypted
 * server list, taken from a saved backup or from a built-in default cut down to one random entry.
 * It then walks the configured API endpoints from the last index to the first until one returns a
 * fresh list. The chosen server is kept in the shared preference keys selected_ip, selected_img
 * and selected_label, which onStart, the chooser dialog, the connect button and updateUI all read
 * or overwrite. Pressing connect while disconnected stores the PIN, sends a validation request and
 * starts the VPN for a profile named after the server IP; pressing it in any other state stops the
 * VPN. A VPNConnector created in each onResume feeds service updates to updateUI, and onPause
 * unbinds it and unregisters the network receiver.
 */
package app.alraRen;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.alraRen.api.GrantPermissionsActivity;
import app.alraRen.core.OpenVpnService;
import app.alraRen.core.ProfileManager;
import app.alraRen.core.VPNConnector;
import app.alraRen.serverDialog.ServerSearchDialogCompat;
import app.alraRen.serverDialog.model.ServerListModel;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Implements the Retrofit callback so that onResponse and onFailure can report a failed dial by
 * setting the status text to "Dialing failed" and showing an error dialog.
 */
public class MainActivity extends AppCompatActivity implements retrofit2.Callback<String> {

    public static final String TAG = "OpenConnect";
    /**
     * Replaced by a new connector in every onResume and unbound in onPause, so the click handlers
     * reach the VPN service through whichever connector the last resume created.
     */
    private VPNConnector mConn;
    /**
     * Replaced with a new list each time serverListInitial gets past decryption and parsing. Its
     * size decides whether the server chooser is shown (only above one entry) and bounds every
     * random pick.
     */
    ArrayList<ServerListModel> serverListArray = new ArrayList<>();

    private RelativeLayout mainLayout;

    private LinearLayout rxTxLayout, checkConnect, contentDurationLayout;
    private RelativeLayout checkConnectImg;
    private TextView rxInfo, txInfo, uptime, txtInfo, severIP_selected, txtVersion, contentDuration, serverName;
    private ImageView buttonLogin, moreMenu, serverImg, btnConCancel;

    private ProgressBar serverListLoader, contentDurationProcess;
    private SharedPreferences prefs;
    private ActionBar mBar;
    private Toast mToastToShow;
    private int mLastTab;
    private boolean mTabsActive;
    // Connection states: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected
    private int mConnectionState = 6;
    private boolean serverCheckValidUser = false;
    private EditText txtUserName;
    private Spinner spinner;
    /**
     * Encrypted one-server list produced by defaultServerRand in onCreate; it is the fallback
     * whenever the SERVER_LIST_BACKUP preference has not been saved yet.
     */
    public String serverListEncryptDefault = null;
    private TextInputEditText txtServer;
    private ConfigAPI configAPI;
    private String imeiNumber = null;
    private LinearLayout serverSrcAble;

    private AdView mAdView;

    /**
     * Builds a display name from the build fields. When the model already begins with the
     * manufacturer (manufacturer "abc", model "abc 5"), only the model is capitalized, giving "Abc
     * 5". Otherwise (manufacturer "abc", model "z 5") the result is "Abc z 5", with the model left
     * exactly as given.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and returns null or empty
     * input unchanged. A non-letter does not use up the pending capital, so "hello  2nd" becomes
     * "Hello  2Nd": the '2' is appended as is and the 'n' after it is uppercased.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Hashes the string's default-charset bytes with MD5 and returns the digest as lowercase hex,
     * or null if the platform has no MD5 provider.
     */
    public String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // ORing with 0x100 always yields three hex digits, and substring(1, 3) keeps the
                // last two. Byte 0x0A becomes 0x10A, which prints as "10a" and is cut to "0a";
                // without the OR it would print as the single digit "a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * Called when the activity is first created.
     */


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binds the @OnClick methods (powermenu and customDialogServerList) to their views; the
        // rest of the views are looked up by hand below.
        ButterKnife.bind(this);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before any request is built because every HTTP call reads the stored id for its
        // device_imei header, and the connect button refuses to continue while that id is still
        // null.
        getUniqueIMEIId(this);

        // Interfaces are probed only when no MAC has been stored yet; the toast appears only when
        // neither wlan0 nor eth0 reports an address.
        if(PropertiesSession.getMacAddressNetWifi()==null)
        {
            if(getWifiMacAddress()==null)
            {
                Toast.makeText(MainActivity.this, "Device don't have mac address or wi-fi is disabled. Please reload this apps.", Toast.LENGTH_LONG).show();
            }
        }
        else
            {
                Log.i(TAG, "onCreate: "+PropertiesSession.getMacAddressNetWifi());
            }

        /*multiple server check*/
        configAPI = new ConfigAPI();
        // Cuts the built-in encrypted list down to one random entry, so a first run without a
        // backup starts with a single server.
        serverListEncryptDefault = defaultServerRand(configAPI.getDefaultServer());

        buttonLogin = findViewById(R.id.buttonLogin);
        btnConCancel = findViewById(R.id.btnConCancel);
        checkConnect = findViewById(R.id.checkConnect);
        checkConnectImg = findViewById(R.id.checkConnectImg);
        mainLayout = findViewById(R.id.mainLayout);
        txtUserName = findViewById(R.id.txtUserName);
        moreMenu = findViewById(R.id.moreMenu);
        serverImg = findViewById(R.id.serverImg);
        serverName = findViewById(R.id.serverName);
        severIP_selected = findViewById(R.id.severIP_selectedID);
        serverListLoader = findViewById(R.id.serverListLoader);
        contentDurationLayout = findViewById(R.id.contentDurationLayout);
        contentDurationProcess = findViewById(R.id.contentDurationProcess);
        rxTxLayout = findViewById(R.id.rxtx);
        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("V1.0.0");
        serverSrcAble = findViewById(R.id.serverSrcAble);
        // Starts hidden; onStart, the network receiver and the endpoint walk decide later whether
        // more than one server makes it worth showing.
        serverSrcAble.setVisibility(View.GONE);

        // Rejects any input containing whitespace
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
            for (int i = start; i < end; i++) {
                if (Character.isWhitespace(source.charAt(i))) {
                    return "";
                }
            }
            return null;
        };
        txtUserName.setFilters(new InputFilter[] { filter });

        contentDuration = findViewById(R.id.contentDuration);
        txtInfo = findViewById(R.id.txtInfo);

        // Shows the cached expiry when there is one. Otherwise both the duration row and the
        // traffic row are hidden; INVISIBLE keeps their layout space, so the screen does not shift
        // when they appear.
        String userDuration = PropertiesSession.getUserExpiryDate();
        if (userDuration != null) {
            contentDuration.setText(userDuration);
            contentDurationLayout.setVisibility(View.VISIBLE);
        } else {
            contentDurationLayout.setVisibility(View.INVISIBLE);
            rxTxLayout.setVisibility(View.INVISIBLE);
        }


        spinner = findViewById(R.id.spinner);

        // Restores the previous selection's label and flag. The drawable name comes from
        // selected_img, and getIdentifier returns 0 when no drawable has that name, in which case
        // the image is cleared rather than left stale.
        if (prefs.getString("selected_ip", null) != null) {
            serverName.setText(prefs.getString("selected_label", null));
            int id = getResources().getIdentifier("@drawable/" + prefs.getString("selected_img", null), null, getPackageName());
            if (id != 0) {
                serverImg.setImageDrawable(getResources().getDrawable(id));
            } else {
                serverImg.setImageDrawable(null);
            }
        }

        // Writes serverEndpoints[3] only when CURRENT_SERVER_URL is missing; an endpoint saved by
        // an earlier successful list fetch is kept. commit() writes synchronously.
        prefs.edit().putString("CURRENT_SERVER_URL", prefs.getString("CURRENT_SERVER_URL", configAPI.serverEndpoints[3])).commit();
        // Resets the endpoint countdown on every create, so the walk started in onStart begins at
        // the last endpoint. With five endpoints the stored count is 5, and the first call
        // decrements it to 4 and tries index 4.
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();

        // When tun0 is already up, only the saved list is refreshed in the background; the current
        // selection is not touched, so the running connection's server label stays correct.
        if (checkVPNConnection()) {
            multipleServerChecksForVPNConnected();
        }

        // Decodes the saved backup, or the one-entry default when no backup exists, into
        // serverListArray. Passing false means a successful decode does not change the chooser's
        // visibility here.
        serverListInitial(prefs.getString("SERVER_LIST_BACKUP", serverListEncryptDefault), false, 1);

        txtUserName.setText(prefs.getString(getString(R.string.un_key), null));

        // Every spinner change is persisted as api_type. The setSelection call below restores it,
        // and any listener call that causes writes the same value back.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                prefs.edit().putInt("api_type", i).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinner.setSelection(prefs.getInt("api_type", 0));

        // Checks run in this order: network, device id, PIN, selected server. Each failure shows a
        // toast and leaves the screen as it is.
        buttonLogin.setOnClickListener(view -> {
            if (!isNetworkAvailable(getApplicationContext())) {
                customToast("internet connection is not available", "ic_perm_device", "#FF0000");
                return;
            }
            if(PropertiesSession.getImeiUniqueId()==null)
            {
                customToast("Device is not supported or permission denied", "ic_error", "#FF0000");
                return;
            }

            String userNamePIN = txtUserName.getText().toString();
            String userNameServerValue = prefs.getString("selected_ip", null);

                // The input filter already blocks whitespace, so in practice this catches the
                // empty PIN, and it also resets the buttons to their idle look.
                if ((userNamePIN.contains(" ")) || (userNamePIN == null || userNamePIN.isEmpty())) {
                customToast("Empty PIN not allowed", "ic_error", "#FF0000");
                txtInfo.setText("");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.GONE);
                return;
            }

            if (userNameServerValue == null || userNameServerValue.isEmpty()) {
                customToast("Server ip is not initialized", "ic_error", "#FF0000");
                return;
            }

            // Everything that touches the service sits in this try; if the connector or its
            // service is not available the exception is only logged and the click has no effect.
            try {
                // State 6 is the disconnected state. Any other state, including authenticating or
                // connecting, makes this button act as a stop.
                if (mConn.service.getConnectionState() == 6) {
                    prefs.edit().putBoolean("durationCheckWithVPN", true).commit();

                    txtInfo.setText("prepared");
                    buttonLogin.setClickable(false);
                    buttonLogin.setVisibility(View.GONE);
                    btnConCancel.setVisibility(View.VISIBLE);
                    rxTxLayout.setVisibility(View.INVISIBLE);

                    Application.User = userNamePIN;
                    // The password is the fixed text "Accept" in memory, in the session and in
                    // preferences; only the PIN varies per user.
                    Application.Pass = "Accept";

                    PropertiesSession.setUserName(userNamePIN);
                    PropertiesSession.setUserPassword("Accept");

                    prefs.edit().putString(getString(R.string.un_key), Application.User).commit();
                    prefs.edit().putString(getString(R.string.p_key), Application.Pass).commit();

                    // Validation runs asynchronously and is not awaited, so the VPN start on the
                    // next line always goes ahead; a rejected PIN only produces a toast when the
                    // reply arrives.
                    userValidation(userNamePIN, "Accept");
                    // The selected IP, with whitespace removed, becomes the VPN profile name, so
                    // each server gets its own reusable profile.
                    handleNewVPNEntry(userNameServerValue);
                } else {
                    prefs.edit().putBoolean("durationCheckWithVPN", false).commit();
                    mConn.service.stopVPN();
                    // After stopping, a list with more than one server gets a new random
                    // preselection for the next connect; a list of one (or none) keeps its current
                    // selection and the chooser stays hidden.
                    if(serverListArray.size()<=1)
                    {
                        serverSrcAble.setVisibility(View.GONE);
                    }
                    else {
                        try {
                            Random rand = new Random();
                            // nextInt(n) returns 0..n-1, and the size check above guarantees n is
                            // at least 2 here.
                            int randomIndex = rand.nextInt(serverListArray.size());
                            prefs.edit().putString("selected_ip", serverListArray.get(randomIndex).getmIp()).commit();
                            prefs.edit().putString("selected_img", serverListArray.get(randomIndex).getmCountry()).commit();
                            prefs.edit().putString("selected_label", serverListArray.get(randomIndex).getmLabel()).commit();
                            int id = getResources().getIdentifier("@drawable/" + serverListArray.get(randomIndex).getmCountry(), null, getPackageName());
                            if (id != 0) {
                                serverImg.setImageDrawable(getResources().getDrawable(id));
                            } else {
                                serverImg.setImageDrawable(null);
                            }
                            // This field shows the list index of the selection, not the IP.
                            severIP_selected.setText(String.valueOf(randomIndex));
                            serverName.setText(serverListArray.get(randomIndex).getmLabel());
                        }
                        catch (Exception e)
                        {
                            Log.i(TAG, "onCreate: "+e.getMessage());
                        }
                    }

                }
            } catch (Exception ex) {
                Log.i(TAG, "onCreate: null Exception");
            }
        });

        // Resets the UI before stopping the service, so the screen returns to idle even if one of
        // the three stop calls throws; such failures are only logged.
        btnConCancel.setOnClickListener(view -> {
            prefs.edit().putString("server_error_message", null).commit();
            prefs.edit().putBoolean("durationCheckWithVPN", false).commit();

            txtUserName.setFocusableInTouchMode(true);
            txtUserName.setFocusable(true);
            txtUserName.setEnabled(true);

            // Re-enables the chooser that updateUI made unclickable while connecting.
            serverSrcAble.setClickable(true);

            txtInfo.setText("Cancel");
            btnConCancel.setVisibility(View.GONE);
            buttonLogin.setClickable(true);
            buttonLogin.setVisibility(View.VISIBLE);
            if(serverListArray.size()<=1)
            {
                serverSrcAble.setVisibility(View.GONE);
            }
            try {
                mConn.service.stopActiveDialog(this.getApplicationContext());
                mConn.service.stopVPN();
                mConn.stop();
            } catch (Exception e) {
                Log.i(TAG, "btnConCancel: " + e.getMessage());
            }
        });

        // The traffic and uptime views are looked up here; updateUI writes to them only in state
        // 5.
        txInfo = findViewById(R.id.tx);
        rxInfo = findViewById(R.id.rx);
        uptime = findViewById(R.id.uptime);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("active_tab", mLastTab);
    }

    /**
     * Called by the connector on each service update. Any server response text is toasted and the
     * service's active dialog is re-shown on every call, and counters are rewritten while
     * connected; all other widgets change only when the state number differs from the last one
     * applied.
     */
    private void updateUI(OpenVpnService service) {
        int connectionState = service.getConnectionState();

        if (service.responseVPNServerString != null) {
            customToast(service.responseVPNServerString, "ic_error", "#D12A06");
        }

        service.startActiveDialog(this);

        if (connectionState == 5) {
            // Each row combines the connector's deltaStats and newStats byte counts through the
            // oneway_bytecount format, and writeStatusField renders the result as HTML.
            writeStatusField(txInfo, R.string.tx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false)));
            writeStatusField(rxInfo, R.string.rx, getString(R.string.oneway_bytecount, OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true), OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false)));
            writeStatusField(uptime, R.string.uptime, OpenVpnService.formatElapsedTime(service.startTime.getTime()));
        }

        // Limits widget work to state transitions. A sequence of updates 4, 4, 5, 5 redraws twice:
        // once at the first 4 (it differs from the initial 6) and once at the first 5.
        if (mConnectionState != connectionState) {
            // Refreshes the label and flag from preferences, because the selection may have been
            // changed by onStart or the chooser since the last redraw.
            serverName.setText(prefs.getString("selected_label", null));
            int id = getResources().getIdentifier("@drawable/" + prefs.getString("selected_img", null), null, getPackageName());
            if (id != 0) {
                serverImg.setImageDrawable(getResources().getDrawable(id));
            } else {
                serverImg.setImageDrawable(null);
            }

            prefs.getString("server_error_message", null);

            // Disconnected: restores the connect image, shows the idle indicator and unlocks the
            // PIN field and chooser. Clearing durationCheckWithVPN mirrors what the cancel button
            // does.
            if (connectionState == 6) {
                buttonLogin.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/connect_img", null, getPackageName())));
                checkConnect.setVisibility(View.VISIBLE);
                checkConnectImg.setVisibility(View.GONE);
                rxTxLayout.setVisibility(View.INVISIBLE);
                txtUserName.setFocusableInTouchMode(true);
                txtUserName.setFocusable(true);
                txtUserName.setEnabled(true);

                serverSrcAble.setClickable(true);

                prefs.edit().putBoolean("durationCheckWithVPN", false).commit();

                txtInfo.setText("Disconnected");
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.GONE);
            } else if (connectionState == 5) {
                userDuration(PropertiesSession.getUserName(), PropertiesSession.getUserPassword());
                prefs.edit().putString("server_error_message", null).commit();
                String countryCode = prefs.getString("selected_img", null);
                new Locale("", countryCode);
                buttonLogin.setImageDrawable(getResources().getDrawable(getResources().getIdentifier("@drawable/disconnect_img", null, getPackageName())));
                txtInfo.setText("Connected");
                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                buttonLogin.setClickable(true);
                buttonLogin.setVisibility(View.VISIBLE);
                btnConCancel.setVisibility(View.GONE);

                txtUserName.setEnabled(false);
                txtUserName.setFocusable(false);
                txtUserName.setFocusableInTouchMode(false);

                serverSrcAble.setClickable(false);

                checkConnect.setVisibility(View.GONE);
                checkConnectImg.setVisibility(View.VISIBLE);

                // The traffic row appears only when the system also reports an active network.
                if (isNetworkAvailable(getApplicationContext())) {
                    rxTxLayout.setVisibility(View.VISIBLE);
                }
            } else if (connectionState == 1) {
                txtInfo.setText("Authenticating");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);
                rxTxLayout.setVisibility(View.INVISIBLE);

                txtUserName.setEnabled(false);
                txtUserName.setFocusable(false);
                txtUserName.setFocusableInTouchMode(false);

                serverSrcAble.setClickable(false);
            } else if (connectionState == 3) {
                txtInfo.setText("Authenticated");
                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);
                rxTxLayout.setVisibility(View.INVISIBLE);

                txtUserName.setEnabled(false);
                txtUserName.setFocusable(false);
                txtUserName.setFocusableInTouchMode(false);

                serverSrcAble.setClickable(false);
            } else if (connectionState == 4) {
                txtInfo.setText("Connecting");
                rxTxLayout.setVisibility(View.INVISIBLE);

                buttonLogin.setClickable(false);
                buttonLogin.setVisibility(View.GONE);
                btnConCancel.setVisibility(View.VISIBLE);

                txtUserName.setEnabled(false);
                txtUserName.setFocusable(false);
                txtUserName.setFocusableInTouchMode(false);

                serverSrcAble.setClickable(false);
            }
            // Recorded even for a state number that none of the branches handles, so such a state
            // is applied once without changing widgets.
            mConnectionState = connectionState;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is created on every resume; its onUpdate forwards each service update to
        // updateUI on this activity.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                MainActivity.this.updateUI(service);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registration here pairs with the unregister in onPause; unregistering a receiver that
        // was never registered would throw.
        registerReceiver(networkChangeReceiver, filter);
    }


    /**
     * Acts only when connectivity is lost, revealing the chooser if more than one server is loaded
     * so another can be picked; regaining the network changes nothing here.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isNetworkAvailable(getApplicationContext()))
            {
                if (serverListArray.size() > 1) {
                    serverSrcAble.setVisibility(View.VISIBLE);
                } else {
                    serverSrcAble.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        if (checkVPNConnection() == false) {
            multipleServerChecks();
        }

        // The chooser starts hidden on every start and is reshown below only when offline with
        // more than one server, or later by a successful fetch.
        serverSrcAble.setVisibility(View.GONE);
        if (checkVPNConnection() == false) {
            if (serverListArray.size() > 0) {
                // With one server its values are stored directly; the label and flag are not
                // redrawn in this branch.
                if (serverListArray.size() == 1) {
                    serverSrcAble.setVisibility(View.GONE);
                    prefs.edit().putString("selected_ip", serverListArray.get(0).getmIp()).commit();
                    prefs.edit().putString("selected_img", serverListArray.get(0).getmCountry()).commit();
                    prefs.edit().putString("selected_label", serverListArray.get(0).getmLabel()).commit();
                } else {
                    Log.i(TAG, "onStart: " + serverListArray.size());
                    try{
                        Random rand = new Random();
                        int randomIndex = rand.nextInt(serverListArray.size());
                        prefs.edit().putString("selected_ip", serverListArray.get(randomIndex).getmIp()).commit();
                        prefs.edit().putString("selected_img", serverListArray.get(randomIndex).getmCountry()).commit();
                        prefs.edit().putString("selected_label", serverListArray.get(randomIndex).getmLabel()).commit();
                        int id = getResources().getIdentifier("@drawable/" + serverListArray.get(randomIndex).getmCountry(), null, getPackageName());
                        if (id != 0) {
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            serverImg.setImageDrawable(null);
                        }
                        severIP_selected.setText(String.valueOf(randomIndex));
                        serverName.setText(serverListArray.get(randomIndex).getmLabel());
                    }
                    catch (Exception e)
                    {
                    }

                }
            }
        } else {
            // With a VPN already running, the selection is left alone and only the expiry text is
            // refreshed.
            contentDuration.setText(PropertiesSession.getUserExpiryDate());
        }
        if (!isNetworkAvailable(this)) {
            if (serverListArray.size() > 1) {
                serverSrcAble.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        // The active dialog is stopped and the connector unbound before super.onPause, and the
        // receiver registered in onResume is removed.
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();

        unregisterReceiver(networkChangeReceiver);
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // Response is received from the server proceed result show to user.
        Log.d(TAG, "onResponse: " + response.body());

        if (!response.isSuccessful() || TextUtils.isEmpty(response.body())){
            // Response is incorrect ask user to try again.
            Log.d(TAG, "Response incorrect: " + call.request().toString());
            txtInfo.setText("Dialing failed");
            onError("Response error. Please try again.");
            return;
        }

    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        onError("Network error. Please try again. " + t.getMessage());
        txtInfo.setText("Dialing failed");
    }

    @OnClick(R.id.moreMenu)
    void powermenu() {
        showPopupMenu(moreMenu, true, R.style.MyPopupOtherStyle);
    }

    @OnClick(R.id.serverSrcAble)
    void customDialogServerList() {


        if (serverListArray.size() > 0) {
            serverloader(true);
            new ServerSearchDialogCompat<>(MainActivity.this,"Select Server", "What are you looking for...? (" + serverListArray.size() + ")", null, serverListArray,
                    (dialog, item, position) -> {
                        prefs.edit().putString("selected_ip", item.getmIp()).commit();
                        prefs.edit().putString("selected_img", item.getmCountry()).commit();
                        prefs.edit().putString("selected_label", item.getmLabel()).commit();
                        int id = getResources().getIdentifier("@drawable/" + item.getmCountry(), null, getPackageName());
                        if (id != 0) {
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            serverImg.setImageDrawable(null);
                        }
                        serverName.setText(item.getmLabel());
                        severIP_selected.setText(String.valueOf(position));
                        dialog.dismiss();
                    }).show();
            // The dialog's show() does not wait for a choice, so the loader is hidden again
            // straight away.
            serverloader(false);

        } else {
            serverloader(true);
            /*multiple server check*/
            serverListInitial(prefs.getString("SERVER_LIST_BACKUP", serverListEncryptDefault), false, 3);

            new ServerSearchDialogCompat<>(MainActivity.this,"Select Server", "What are you looking for...? (" + serverListArray.size() + ")", null, serverListArray,
                    (dialog, item, position) -> {
                        prefs.edit().putString("selected_ip", item.getmIp()).commit();
                        prefs.edit().putString("selected_img", item.getmCountry()).commit();
                        prefs.edit().putString("selected_label", item.getmLabel()).commit();
                        int id = getResources().getIdentifier("@drawable/" + item.getmCountry(), null, getPackageName());
                        if (id != 0) {
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            serverImg.setImageDrawable(null);
                        }
                        serverName.setText(item.getmLabel());
                        severIP_selected.setText(String.valueOf(position));
                        dialog.dismiss();
                    }).show();
            serverloader(false);
        }
    }

    public void handleNewVPNEntry(String hostName) {
        Log.i(TAG, "handleNewVPNEntry: " + hostName);
        String name = hostName.replaceAll("\\s", "");
        if (name.equals(""))
            return;

        // Reuses the first existing profile with the same name, so repeated connects to one server
        // do not pile up profiles; only an unseen name gets a new profile.
        for (VpnProfile vp : ProfileManager.getProfiles()) {
            if (vp.mName.equals(name)) {
                startVPN(vp);
                return;
            }
        }

        VpnProfile vpnProfile = ProfileManager.create(name);
        startVPN(vpnProfile);
    }

    private void startVPN(VpnProfile vp) {
        // Passes the profile's UUID as an extra keyed by the package name plus ".UUID" to
        // GrantPermissionsActivity.
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", vp.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Walks the endpoints downward using the DYNA_SERVER_LIST_COUNT countdown. Each call
     * decrements it and tries that index, and a failure recurses to the next lower one. With three
     * endpoints it tries 2, 1 and 0; on the next call the count hits -1, is reset to 3, and the
     * walk ends with chooser visibility set by list size. A success leaves the count where it is.
     */
    public void multipleServerChecks() {
        int updateCount = prefs.getInt("DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length) - 1;
        prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", updateCount).commit();

        if (updateCount < 0) {
            if (serverListArray.size() > 1) {
                serverSrcAble.setVisibility(View.VISIBLE);
            } else {
                serverSrcAble.setVisibility(View.GONE);
            }
            prefs.edit().putInt("DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();
            return;
        }
        try {
            AsyncHttpClient client = new AsyncHttpClient();

            // Every request carries the API key plus the device's FCM token, MAC, id and reseller
            // id as headers.
            client.addHeader("token", configAPI.API_KEY);

            /*short time out for a fast server check*/
            client.setTimeout(3000);
            client.setConnectTimeout(3000);
            // Zero retries means each unreachable endpoint costs about three seconds before the
            // walk moves to the next one.
            client.setMaxRetriesAndTimeout(0, 3000);

            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);
            RequestParams params = new RequestParams();

            String multipleServerUrl = configAPI.serverEndpoints[updateCount] + configAPI.API_VERSION + "/" + configAPI.serverList;
            // The endpoint base is saved separately from the list URL so that later requests can
            // reuse it as CURRENT_SERVER_URL.
            String currentServerLink = configAPI.serverEndpoints[updateCount] + configAPI.API_VERSION + "/";

            client.get(multipleServerUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // try the next endpoint
                    multipleServerChecks();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // Records which endpoint answered, then decodes the reply into
                    // serverListArray. The raw encrypted text becomes the new backup only if it
                    // decrypts to a non-empty data array, so an unusable reply never replaces a
                    // good backup.
                    prefs.edit().putString("CURRENT_SERVER_URL", currentServerLink).commit();
                    serverListInitial(responseString, false, 2);
                    try {
                        String configDataBackup = new McryptData(configAPI.SECRET_KEY).decrypt(responseString);
                        JSONObject jsonObject = new JSONObject(configDataBackup);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");

                        if (jsonArray.length() > 0) {
                            prefs.edit().putString("SERVER_LIST_BACKUP", responseString).commit();
                        }
                    } catch (Exception e) {
                    }

                    try {
                        Random rand = new Random();
                        // An empty list makes nextInt throw; the catch below logs it and the
                        // previous selection stays in preferences.
                        int randomIndex = rand.nextInt(serverListArray.size());
                        if(serverListArray.size()==1)
                        {
                            serverSrcAble.setVisibility(View.GONE);
                        }
                        else {
                            serverSrcAble.setVisibility(View.VISIBLE);
                        }
                        prefs.edit().putString("selected_ip", serverListArray.get(randomIndex).getmIp()).commit();
                        prefs.edit().putString("selected_img", serverListArray.get(randomIndex).getmCountry()).commit();
                        prefs.edit().putString("selected_label", serverListArray.get(randomIndex).getmLabel()).commit();
                        int id = getResources().getIdentifier("@drawable/" + serverListArray.get(randomIndex).getmCountry(), null, getPackageName());
                        if (id != 0) {
                            serverImg.setImageDrawable(getResources().getDrawable(id));
                        } else {
                            serverImg.setImageDrawable(null);
                        }
                        severIP_selected.setText(String.valueOf(randomIndex));
                        serverName.setText(serverListArray.get(randomIndex).getmLabel());
                    } catch (Exception ex) {
                        Log.i(TAG, "onSuccess: ==========" + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.i(TAG, "multipleServerChecks: no server available");
        }
    }

    /**
     * The same downward endpoint walk, but with its own counter,
     * CONNECTED_VPN_DYNA_SERVER_LIST_COUNT, so it does not disturb the other walk. It only
     * refreshes the saved backup and never changes the selection or the UI while a VPN is up.
     */
    public void multipleServerChecksForVPNConnected() {
        int updateCount = prefs.getInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length) - 1;
        prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", updateCount).commit();

        if (updateCount < 0) {
            prefs.edit().putInt("CONNECTED_VPN_DYNA_SERVER_LIST_COUNT", configAPI.serverEndpoints.length).commit();
            return;
        }
        try {

            AsyncHttpClient client = new AsyncHttpClient();

            client.addHeader("token", configAPI.API_KEY);
            /*short time out for a fast server check*/
            client.setTimeout(3000);
            client.setConnectTimeout(3000);
            client.setMaxRetriesAndTimeout(0, 3000);

            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();

            String multipleServerUrl = configAPI.serverEndpoints[updateCount] + configAPI.API_VERSION + "/" + configAPI.serverList;
            client.get(multipleServerUrl, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // try the next endpoint
                    multipleServerChecksForVPNConnected();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    try {
                        String configDataBackup = new McryptData(configAPI.SECRET_KEY).decrypt(responseString);
                        JSONObject jsonObject = new JSONObject(configDataBackup);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            prefs.edit().putString("SERVER_LIST_BACKUP", responseString).commit();
                        }
                    } catch (Exception e) {
                        Log.i(TAG, "serverListInitial: " + e.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Picks a random endpoint and GETs userValidity + user + "/" + pass there. On failure it calls
     * itself again straight away with a fresh random endpoint. A reply whose data[0].status is not
     * "true" (case-insensitive) is toasted with its message; a malformed reply is only logged.
     */
    public void userValidation(String userName, String userPass) {
        Random rand = new Random();
        int randomIndex = rand.nextInt(configAPI.serverEndpoints.length);
        String currentServeApi = configAPI.serverEndpoints[randomIndex] + "/" + configAPI.API_VERSION + "/";
        try {
            AsyncHttpClient client = new AsyncHttpClient();

            client.addHeader("token", configAPI.API_KEY);

            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);

            RequestParams params = new RequestParams();
            client.get(currentServeApi + configAPI.userValidity + userName + "/" + userPass, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    userValidation(userName, userPass);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // called when response HTTP status is "200 OK"
                    if (!(responseString == null)) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            String validUser = jsonObject1.getString("status");
                            if (!validUser.equalsIgnoreCase("true")) {
                                customToast(jsonObject1.getString("message"), "ic_auth", "#FF0000");
                            }
                        } catch (JSONException e) {
                            Log.i(TAG, "JSONException: vpnConnectProcess" + e.getMessage());
                        }
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the cached expiry or a progress spinner, then asks a random endpoint for the remaining
     * duration with a three-second limit. A failed request, a null body or a JSON error calls it
     * again. A duration starting with "-" (for example "-3") is ignored, leaving the cached text
     * and the spinner as they were.
     */
    public void userDuration(String userName, String userPass) {
        Random rand = new Random();
        int randomIndex = rand.nextInt(configAPI.serverEndpoints.length);
        String currentServeApi = configAPI.serverEndpoints[randomIndex] + "/" + configAPI.API_VERSION + "/";
        String userDuration = PropertiesSession.getUserExpiryDate();

        if (userDuration != null) {
            contentDuration.setText(userDuration);
        } else {
            contentDurationProcess.setVisibility(View.VISIBLE);
        }

        try {
            AsyncHttpClient client = new AsyncHttpClient();

            client.addHeader("token", configAPI.API_KEY);
            client.setTimeout(3000);
            client.setConnectTimeout(3000);
            client.setMaxRetriesAndTimeout(0, 3000);
            client.addHeader("device_fcm_token", FirebaseInstanceId.getInstance().getToken());
            client.addHeader("device_mac", PropertiesSession.getMacAddressNetWifi());
            client.addHeader("device_imei", PropertiesSession.getImeiUniqueId());
            client.addHeader("device_reseller_id", configAPI.resellerID);
            RequestParams params = new RequestParams();
            client.get(currentServeApi + configAPI.duration + userName + "/" + userPass, params, new TextHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    userDuration(userName, userPass);
                    Log.i(TAG, "userDuration onFailure: " + res);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseString) {
                    // called when response HTTP status is "200 OK"
                    if (!(responseString == null)) {
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");

                            JSONObject jsonObject1 = jsonArray.getJSONObject(0);
                            String duration = jsonObject1.getString("duration");
                            if (!String.valueOf(duration.charAt(0)).equals("-")) {
                                PropertiesSession.setUserExpiryDate(duration);
                                contentDuration.setText(PropertiesSession.getUserExpiryDate());
                                contentDurationProcess.setVisibility(View.GONE);
                                contentDurationLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            userDuration(userName, userPass);
                        }
                    } else {
                        userDuration(userName, userPass);
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Swaps the server label for a progress bar while loading, and back.
     */
    private void serverloader(boolean loader) {
        if (loader) {
            serverListLoader.setVisibility(View.VISIBLE);
            serverName.setVisibility(View.GONE);
        } else {
            serverListLoader.setVisibility(View.GONE);
            serverName.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decrypts the text with SECRET_KEY and expects {"data":[{id, ip, label, country}, ...]}.
     * Country codes are lowercased because they are used as drawable names, and Android resource
     * names must be lowercase.
     */
    private void serverListInitial(String servServerList, boolean serverType, int callType) {

        try {
            String configData = new McryptData(configAPI.SECRET_KEY).decrypt(servServerList);
            JSONObject jsonObject = new JSONObject(configData);
            JSONArray jsonArray = jsonObject.getJSONArray("data");

            // The list is replaced only after decryption and the data array lookup succeed, so a
            // bad input leaves the previous list intact; an error partway through the loop leaves
            // a partly filled list.
            serverListArray = new ArrayList<>();
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                    int id = jsonObject1.getInt("id");
                    String ip = jsonObject1.getString("ip");
                    String label = jsonObject1.getString("label");
                    String country = jsonObject1.getString("country");

                    serverListArray.add(new ServerListModel(id, ip, label, null, null, country.toLowerCase()));
                }
            }
            // With serverType true and more than one entry the chooser is shown straight away; the
            // calls in this class all pass false.
            if (serverType == true && serverListArray.size() > 1) {
                serverSrcAble.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // On any decode error the chooser still appears if the list already held more than one
            // server.
            if (serverListArray.size() > 1) {
                serverSrcAble.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Decrypts the built-in list, keeps one random entry, wraps it again as {"data":[entry]} and
     * re-encrypts it. A list of four entries yields one of indexes 0 to 3. If the JSON cannot be
     * read, the original encrypted text is returned unchanged.
     */
    public String defaultServerRand(String defaultServer) {

        McryptData m = new McryptData(configAPI.SECRET_KEY);
        String configDataBackup = m.decrypt(defaultServer);
        JSONObject jsonObject = null;
        JSONArray jsonArray = null;
        String defaultServerEn = defaultServer;
        try {
            jsonObject = new JSONObject(configDataBackup);
            jsonArray = jsonObject.getJSONArray("data");
            Random rand = new Random();
            int randomIndex = rand.nextInt(jsonArray.length());
            JSONObject jsonObject1 = jsonArray.getJSONObject(randomIndex);

            JSONArray jsonArray2 = new JSONArray();
            jsonArray2.put(jsonObject1);
            JSONObject jsonObject2 = new JSONObject();
            jsonObject2.put("data", jsonArray2);
            defaultServerEn = m.encrypt(jsonObject2.toString());
        } catch (JSONException e) {
            return defaultServerEn;
        }
        return defaultServerEn;
    }

    private void pptpAction() {
        // Opens the system VPN settings screen; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
        Intent i = new Intent(Settings.ACTION_VPN_SETTINGS);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void exitApplication() {
        String appName = this.getString(R.string.app);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Exit " + appName + " ?");
        alert.setMessage("Click yes to exit!")
                .setCancelable(false)
                .setPositiveButton("Yes", (dialog, which) -> {
                    // On API 16 to 20 the whole task's activities are finished, on 21 and up the
                    // task is also removed from recents, and System.exit then ends the process on
                    // every version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < 21) {
                        finishAffinity();
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        finishAndRemoveTask();
                    }
                    System.exit(0);
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Returns true only when there is an active network and it reports being connected; null
     * network info counts as offline.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Tries wlan0 first and then eth0, storing the first address found in PropertiesSession. When
     * neither gives one, the stored value is cleared and null is returned.
     */
    public String getWifiMacAddress() {
        if (Utils.getMACAddress("wlan0") != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("wlan0"));
        } else if (Utils.getMACAddress("eth0") != null) {
            PropertiesSession.setMacAddressNetWifi(Utils.getMACAddress("eth0"));
        } else {
            PropertiesSession.setMacAddressNetWifi(null);
            return null;
        }
        return PropertiesSession.getMacAddressNetWifi();

    }

    /**
     * Asks for READ_PHONE_STATE but does not wait for the answer, so the read that follows can
     * throw while permission is missing; any exception falls back to ANDROID_ID. Otherwise the
     * order is getImei on API 26+ or getDeviceId below, then Build.SERIAL when that is empty.
     */
    public String getUniqueIMEIId(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imeiNumber = telephonyManager.getImei();
            } else {
                imeiNumber = telephonyManager.getDeviceId();
            }

            if (imeiNumber == null || imeiNumber.isEmpty()) {
                imeiNumber = Build.SERIAL;
            }
        } catch (Exception e) {
            imeiNumber = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Only a non-empty id is stored in the session; an empty one is turned into null and the
        // previously stored value is left in place.
        if(imeiNumber!=null && !imeiNumber.isEmpty())
        {
            PropertiesSession.setImeiUniqueId(imeiNumber);
        }
        else
            {
                imeiNumber = null;
            }
        return imeiNumber;
    }

    /**
     * Shows a plain dialog titled "Error" with the given message; it is dismissed by the system's
     * default back or outside-tap handling.
     */
    private void onError(String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage)
                .setTitle("Error");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onSuccessAleart(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg).setTitle("Success");

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true only when an interface named exactly "tun0" is up; a tunnel with any other name
     * counts as no VPN, and an error while listing interfaces returns false.
     */
    private boolean checkVPNConnection() {
        List<String> networkInterfaces = new ArrayList<>();
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp())
                    networkInterfaces.add(networkInterface.getName());
            }
        } catch (Exception ex) {
            return false;
        }

        return networkInterfaces.contains("tun0");
    }

    /**
     * Renders the text as HTML, so markup in the formatted status string (for example bold tags)
     * is applied rather than shown.
     */
    private void writeStatusField(View view, int id, String value) {
        ((TextView) view).setText(Html.fromHtml(value));
    }

    public void ShowHidePass(View view) {

        // Toggles masking on the PIN field. Comparing against the shared
        // PasswordTransformationMethod instance tells whether it is currently masked, and the
        // button icon is swapped to match.
        if (view.getId() == R.id.show_pass_btn) {

            if (txtUserName.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
                ((ImageView) (view)).setImageResource(R.drawable.hide_password);
                txtUserName.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                ((ImageView) (view)).setImageResource(R.drawable.show_password);
                txtUserName.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
    }

    /**
     * Shows the message as a long toast on the application context, so it is not tied to this
     * activity's window.
     */
    public void customToast(String message, String icon, String color) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void showPopupMenu(View view, boolean forceShowIcon, int style) {

        // The ContextThemeWrapper applies the given style to the popup without changing the
        // activity's theme.
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, style);
        PopupMenu popup = new PopupMenu(ctw, view);

        if (forceShowIcon) {
            try {
                // Force the popup to show item icons through the hidden "mPopup" helper
                for (Field field : popup.getClass().getDeclaredFields()) {
                    if ("mPopup".equals(field.getName())) {
                        field.setAccessible(true);
                        Object mPopup = field.get(popup);
                        Class<?> cls = Class.forName(mPopup.getClass().getName());
                        Method setForceShowIcon = cls.getMethod("setForceShowIcon", boolean.class);
                        setForceShowIcon.invoke(mPopup, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MenuInflater mMenuInflater = popup.getMenuInflater();
        mMenuInflater.inflate(R.menu.menu_setting, popup.getMenu());
        // Every click returns true, marking it handled whether or not the item matched a case.
        popup.setOnMenuItemClickListener(menuItem -> {

            switch (menuItem.getItemId()) {
                case R.id.pptpSetting:
                    pptpAction();
                    break;

                case R.id.menuExit:
                    exitApplication();
                    break;

            }
            return true;
        });
        popup.show();
    }

}
