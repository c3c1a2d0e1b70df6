package com.alipay.face.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Stand-in for the face-verification SDK (it needs a camera and its server; see README). The meta info
 * is built from this device and app; verify can't capture a face here, so it never succeeds.
 */
public class ZIMFacade {
    /** Any code but the SDK's success code: no face could be captured. */
    static final int CODE_NO_FACE = 1001;

    /** The real SDK loads its resources here; the stand-in has none to load. */
    public static void install(Context context) {
    }

    public static String getMetaInfos(Context context) {
        JSONObject info = new JSONObject();
        info.put("appName", context.getPackageName());
        try {
            info.put("appVersion", context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            info.put("appVersion", null);
        }
        info.put("deviceType", "android");
        info.put("deviceModel", Build.MODEL);
        info.put("osVersion", Build.VERSION.RELEASE);
        return info.toJSONString();
    }

    public void verify(String certifyId, boolean useMsgBox, Map<String, String> extParams, ZIMCallback callback) {
        ZIMResponse response = new ZIMResponse();
        response.code = CODE_NO_FACE;
        callback.response(response);
    }
}
