package com.alipay.pushsdk.util.log;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "PushSdk";

    public static void printErr(Throwable e) {
        Log.e(TAG, "error", e);
    }
}
