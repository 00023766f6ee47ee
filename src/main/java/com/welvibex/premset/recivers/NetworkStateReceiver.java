/*
 * Receives broadcasts and only writes a debug log line for each one, and separately holds an
 * online flag that callers set and read.
 */
package com.welvibex.premset.recivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NetworkStateReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkStateReceiver";

    /**
     * Boxed, so it stays null until setOnline runs; unboxing getOnline's result before then
     * throws.
     */
    private Boolean online;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Network connectivity change");
    }

    public Boolean getOnline() {
        return online;
    }

    public void setOnline(Boolean online) {
        this.online = online;
    }

}
