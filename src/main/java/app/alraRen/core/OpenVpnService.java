/*
 * Runs one VPN attempt at a time on a thread of its own and reports progress to VPNConnector
 * instances through synchronous local broadcasts. onStartCommand stops any earlier attempt. The
 * thread then connects, asks again for a PIN through a dialog on a bound activity while the server
 * refuses, builds the tunnel and runs the library's loop. mLib identifies the current attempt:
 * stopVPN and every state change compare against it, so late work from a stopped attempt is
 * dropped. States change on the main thread, and the PIN handoff between threads uses this
 * object's monitor.
 */
package app.alraRen.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.widget.EditText;

import app.alraRen.Application;
import app.alraRen.VpnProfile;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.Locale;

import org.infradead.libopenconnect.LibOpenConnect;

/**
 * Connects a profile through the VPN library on a thread of its own, with Application.User and
 * Application.Pass. States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected,
 * 6 disconnected. Each state change, and each second while connected, is broadcast to the
 * connectors.
 */
public class OpenVpnService extends VpnService {
    /**
     * The action of every local broadcast; VPNConnector registers for it while bound.
     */
    public static final String ACTION_UPDATE = "app.alraRen.core.OpenVpnService.UPDATE";

    /** The server's last refusal or connection error; cleared when a new attempt starts. */
    public volatile String responseVPNServerString;
    /**
     * Set when the tunnel is established, just before state 5, and not cleared on disconnect.
     */
    public Date startTime;

    /**
     * Starts at 6, so a fresh service reports disconnected. It is written only by moveTo, and it
     * is volatile so getConnectionState can read it from any thread.
     */
    private volatile int mConnectionState = 6;
    /** The library of the running attempt, null when there is none. */
    private volatile LibOpenConnect mLib;
    /**
     * State changes and broadcasts pass through the main looper, so receivers run on the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IBinder mBinder = new LocalBinder();

    // The PIN prompt of a refused login: pending while the attempt's thread waits for its answer.
    private boolean mPinPending;
    /**
     * True once the dialog has answered. mPin then holds the text, or null for Cancel.
     */
    private boolean mPinAnswered;
    private String mPin;
    /**
     * At most one dialog at a time. mDialogContext is the activity it is attached to, and
     * stopActiveDialog compares against it.
     */
    private AlertDialog mDialog;
    private Context mDialogContext;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder. Other binds,
        // such as VPNConnector's, get the LocalBinder for direct calls.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown UUID leaves any running attempt untouched.
        VpnProfile profile = intent == null ? null
                : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            // Stopping the earlier attempt first keeps a single library instance current.
            stopVPN();
            responseVPNServerString = null;
            LibOpenConnect lib = new LibOpenConnect();
            // mLib is set before the thread starts, so the thread's first setState already matches
            // it.
            mLib = lib;
            new Thread(() -> connect(lib, profile), "OpenConnect").start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    private void connect(LibOpenConnect lib, VpnProfile profile) {
        setState(lib, 1);
        try {
            String refusal;
            // connect returns null on success and the refusal text otherwise. Each refusal asks
            // for a PIN, which becomes the user name of the next try.
            while ((refusal = lib.connect(profile.mName, Application.User, Application.Pass)) != null) {
                responseVPNServerString = refusal;
                String pin = askPin(lib);
                if (pin == null) {
                    // A Cancel or a stopVPN leaves refusal non-null, so the tunnel is skipped and
                    // the state goes to 6.
                    break;
                }
                Application.User = pin;
            }
            if (refusal == null) {
                // 3 and 4 are posted as separate tasks, so connectors get one broadcast for each,
                // in order.
                setState(lib, 3);
                setState(lib, 4);
                String address = lib.setupTunnel();
                Builder builder = new Builder();
                // A /32 address and a default route send all IPv4 traffic into the tunnel.
                builder.addAddress(InetAddress.getByName(address), 32);
                builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
                builder.setSession(profile.mName);
                // the tunnel descriptor is closed when the loop ends, however it ends
                try (ParcelFileDescriptor tun = builder.establish()) {
                    startTime = new Date();
                    setState(lib, 5);
                    // Runs on this thread; the descriptor is closed and state 6 posted only after
                    // it returns or throws.
                    lib.mainloop();
                }
            }
        } catch (IOException | InterruptedException e) {
            // An error from a stopped attempt is not recorded, so it cannot overwrite the message
            // of the attempt that replaced it.
            if (mLib == lib) {
                responseVPNServerString = e.getMessage();
            }
        }
        // Reached after success, refusal or a caught error; setState drops it if another attempt
        // has taken over.
        setState(lib, 6);
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The tick ends by itself once the state leaves 5, so a disconnect needs nothing to
            // cancel it.
            if (mConnectionState == 5) {
                broadcast();
                mHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Broadcasts the refusal and waits until the PIN dialog is answered; null when it is cancelled
     * or the attempt ends.
     */
    private synchronized String askPin(LibOpenConnect lib) throws InterruptedException {
        mPinPending = true;
        mPinAnswered = false;
        // The broadcast lets bound activities see mPinPending and call startActiveDialog.
        mHandler.post(this::broadcast);
        // The loop re-checks the condition after every wakeup. stopVPN clears mLib and calls
        // notifyAll, which ends the wait with null.
        while (!mPinAnswered && mLib == lib) {
            wait();
        }
        mPinPending = false;
        // A Cancel sets mPinAnswered with a null mPin, so a Cancel and a stop both return null.
        return mPinAnswered ? mPin : null;
    }

    /**
     * Takes the answer of the dialog, which closes itself, and lets go of its activity.
     */
    private synchronized void answerPin(String pin) {
        // Clearing the dialog fields lets a later prompt show a new dialog.
        mDialog = null;
        mDialogContext = null;
        mPin = pin;
        mPinAnswered = true;
        notifyAll();
    }

    /**
     * Shows the pending PIN dialog on the given activity, unless it is already showing.
     */
    public void startActiveDialog(Context context) {
        synchronized (this) {
            // Returns when no prompt is waiting or one is already shown, so repeated broadcasts
            // never stack dialogs.
            if (!mPinPending || mDialog != null) {
                return;
            }
        }
        EditText pin = new EditText(context);
        pin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Remembered so that stopActiveDialog dismisses only the dialog of this activity.
        mDialogContext = context;
        // Back presses and outside taps cannot close it, so only the two buttons answer the
        // waiting thread; the buttons dismiss the dialog themselves.
        mDialog = new AlertDialog.Builder(context)
                .setTitle(responseVPNServerString)
                .setMessage("Enter your PIN again")
                .setView(pin)
                .setCancelable(false)
                .setPositiveButton("Connect", (dialog, which) -> answerPin(pin.getText().toString()))
                .setNegativeButton("Cancel", (dialog, which) -> answerPin(null))
                .show();
    }

    /**
     * Dismisses the PIN dialog shown on the given context; it stays pending.
     */
    public void stopActiveDialog(Context context) {
        // mPinPending stays true, so a later startActiveDialog shows the prompt again.
        if (mDialog != null && mDialogContext == context) {
            mDialog.dismiss();
            mDialog = null;
            mDialogContext = null;
        }
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Ends the running attempt or tunnel, with its PIN dialog.
     */
    public void stopVPN() {
        LibOpenConnect lib;
        synchronized (this) {
            lib = mLib;
            mLib = null;
            // Wakes any thread in askPin, which sees that mLib has changed and returns null.
            notifyAll();
        }
        if (lib != null) {
            lib.cancel();
        }
        // Passing the stored context dismisses whatever dialog is showing.
        stopActiveDialog(mDialogContext);
        // The move is made directly rather than through setState, because mLib is already null and
        // a posted setState would be dropped.
        moveTo(6);
    }

    public void getStats(VPNConnector.Stats stats) {
        // mLib is read once, so a stop cannot clear it between the check and the calls. With no
        // attempt the counters are left as they are, which is zero for a fresh Stats.
        LibOpenConnect lib = mLib;
        if (lib != null) {
            stats.txBytes = lib.getTxBytes();
            stats.rxBytes = lib.getRxBytes();
        }
    }

    /**
     * Moves to the state on the main thread, so that the connectors see each state in turn, unless
     * the attempt has been stopped meanwhile.
     */
    private void setState(LibOpenConnect lib, int state) {
        mHandler.post(() -> {
            // The check runs when the post executes, not when it is made, so states posted before
            // a stop are dropped.
            if (mLib == lib) {
                if (state == 6) {
                    // Clearing mLib on 6 marks the attempt finished, so a later stopVPN has
                    // nothing to cancel.
                    mLib = null;
                }
                moveTo(state);
            }
        });
    }

    /**
     * Moves to a new state on the main thread and tells the connectors; once connected, the
     * one-second updates start.
     */
    private void moveTo(int state) {
        // Equal states are ignored, so the 6 from stopVPN and the 6 from the thread broadcast only
        // once.
        if (mConnectionState != state) {
            mConnectionState = state;
            broadcast();
            if (state == 5) {
                // Removing the tick first keeps a single one running even when the state enters 5
                // again.
                mHandler.removeCallbacks(mTick);
                mHandler.postDelayed(mTick, 1000);
            }
        }
    }

    private void broadcast() {
        // The broadcast is synchronous, so every receiver's onUpdate has finished before the next
        // state change.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(ACTION_UPDATE));
    }

    /**
     * For example 1536 bytes gives "1.5 KB", or "1.5 KB/s" per second.
     */
    public static String humanReadableByteCount(long bytes, boolean perSecond) {
        String unit = perSecond ? "/s" : "";
        if (bytes < 1024) {
            return bytes + " B" + unit;
        }
        // exp is the power of 1024 at or below bytes: 1536 gives a log ratio of about 1.06, so exp
        // is 1 and the unit is K; 1048576 gives exp 2 and unit M.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        // 1536 / 1024 = 1.5, printed with one decimal in the device locale, which may use a comma.
        return String.format(Locale.getDefault(), "%.1f %sB%s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1), unit);
    }

    /**
     * The time since startMillis, as DateUtils.formatElapsedTime writes it.
     */
    public static String formatElapsedTime(long startMillis) {
        // Milliseconds are cut to whole seconds, so 61999 ms becomes 61 seconds, shown as 01:01.
        return DateUtils.formatElapsedTime((System.currentTimeMillis() - startMillis) / 1000);
    }
}
