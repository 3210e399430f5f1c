/*
 * Binds to OpenVpnService when constructed and, once connected, listens for its update broadcasts.
 * Each update samples the byte counters, computes the change since the previous sample and calls
 * the subclass's onUpdate with the service. unbind undoes both the registration and the binding,
 * and stop asks the system to stop the service.
 */
package app.alraRen.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Binds to OpenVpnService and hands each of its updates to onUpdate on the main thread, with the
 * byte counters in newStats and their growth since the previous update in deltaStats.
 */
public abstract class VPNConnector {

    public static class Stats {
        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    /**
     * Holds the last sample and starts at zero, so the first delta equals the totals.
     */
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();

    private final Context mContext;
    /**
     * Only activity connectors update at once on binding; the others wait for the first broadcast.
     */
    private final boolean mIsActivity;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only for a bind in this process, where onBind returns the
            // LocalBinder.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Registered only after service is set, so no update arrives before there is a service
            // to read.
            LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver,
                    new IntentFilter(OpenVpnService.ACTION_UPDATE));
            if (mIsActivity) {
                update();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * isActivity: the connector serves an activity, which gets the current state as soon as it
     * binds.
     */
    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        mIsActivity = isActivity;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void update() {
        Stats stats = new Stats();
        service.getStats(stats);
        // For example, a previous tx of 1000 and a new one of 1500 give a delta of 500.
        deltaStats.txBytes = stats.txBytes - newStats.txBytes;
        deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
        // The new sample replaces the old object rather than being copied into it, so a Stats
        // reference taken earlier keeps its values.
        newStats = stats;
        onUpdate(service);
    }

    public void unbind() {
        // Unregistering first ends the updates before the binding goes away.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        mContext.unbindService(mConnection);
    }

    public void stopActiveDialog() {
        if (service != null) {
            // Dismisses only a dialog shown on this connector's context; the PIN prompt stays
            // pending.
            service.stopActiveDialog(mContext);
        }
    }

    public void stop() {
        // stopService ends the service only once nothing is bound to it; when it is destroyed,
        // onDestroy stops the VPN.
        mContext.stopService(new Intent(mContext, OpenVpnService.class));
    }
}
