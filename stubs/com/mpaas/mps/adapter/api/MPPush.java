package com.mpaas.mps.adapter.api;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mPaaS push SDK (a push service that can't be had here; see README). init issues this
 * app a device token and starts the app's token service (an MPPushMsgServiceAdapter declared in the
 * manifest for ACTION_TOKEN) with it; bind keeps user ids bound to tokens in memory, as a server call,
 * so not on the main thread.
 */
public class MPPush {
    static final String ACTION_TOKEN = "com.mpaas.push.action.TOKEN_RECEIVED";
    static final String EXTRA_TOKEN = "token";

    private static Application application;
    private static String token;
    private static final Map<String, String> bindings = new ConcurrentHashMap<>();

    public static void setup(Application app) {
        application = app;
    }

    public static void init(Context context) {
        if (application == null) {
            throw new IllegalStateException("MPPush.setup was not called");
        }
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        Intent intent = new Intent(ACTION_TOKEN).setPackage(application.getPackageName());
        for (ResolveInfo info : application.getPackageManager().queryIntentServices(intent, 0)) {
            application.startService(new Intent(intent)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name)
                    .putExtra(EXTRA_TOKEN, token));
        }
    }

    public static PushResult bind(Context context, String userId, String token) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new NetworkOnMainThreadException();
        }
        PushResult result = new PushResult();
        result.success = !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token);
        if (result.success) {
            bindings.put(userId, token);
        }
        return result;
    }

    /** The token that userId is bound to, or null. */
    public static String boundToken(String userId) {
        return bindings.get(userId);
    }
}
