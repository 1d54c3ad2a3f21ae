package com.veldenix.app.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldenix.app.util.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; tells every listener on each connectivity
 * change whether the network is up.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    private List<NetworkStateReceiverListener> listeners = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = Functions.IsConnected(context);

        for (NetworkStateReceiverListener listener : listeners) {
            if (connected)
                listener.networkAvailable();
            else
                listener.networkUnavailable();
        }
    }

    public void addListener(NetworkStateReceiverListener listener) {
        listeners.add(listener);
    }

    // The context is not needed: CONNECTIVITY_ACTION is sticky, so registering the receiver
    // delivers the current state at once.
    public void addListener(NetworkStateReceiverListener listener, Context context) {
        addListener(listener);
    }

    public interface NetworkStateReceiverListener {
        void networkAvailable();

        void networkUnavailable();
    }
}
