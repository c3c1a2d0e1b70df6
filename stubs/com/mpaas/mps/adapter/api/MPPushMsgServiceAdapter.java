package com.mpaas.mps.adapter.api;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the push SDK's message service base (see MPPush and README): the app subclasses it and
 * declares it in its manifest; it hands the token that MPPush.init sends to onTokenReceive.
 */
public abstract class MPPushMsgServiceAdapter extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MPPush.ACTION_TOKEN.equals(intent.getAction())) {
            onTokenReceive(intent.getStringExtra(MPPush.EXTRA_TOKEN));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract void onTokenReceive(String token);
}
