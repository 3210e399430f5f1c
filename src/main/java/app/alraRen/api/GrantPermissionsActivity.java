/*
 * Runs the system VPN consent flow and, once consent is granted, passes the profile UUID it was
 * started with on to OpenVpnService.
 */
package app.alraRen.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import app.alraRen.core.OpenVpnService;

/**
 * Asks for the user's VPN consent, then starts OpenVpnService with the profile's UUID. Declined,
 * it starts nothing. It finishes either way.
 */
public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // prepare returns null when consent was already given. The same result path then runs at
        // once, without a dialog.
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, 0);
        } else {
            onActivityResult(0, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The package name plus ".UUID" is the key that OpenVpnService.onStartCommand reads,
            // so the value is passed through unchanged.
            String key = getPackageName() + ".UUID";
            Intent intent = new Intent(this, OpenVpnService.class);
            intent.putExtra(key, getIntent().getStringExtra(key));
            startService(intent);
        }
        finish();
    }
}
