/*
 * Holds process-wide state in static fields: the application context set in onCreate, and a user
 * id and push token that MainActivity reads before binding push. sdkInit records the user's
 * agreement in the "sx_share" preferences, then sets up and initializes the mPaaS push SDK. It
 * needs onCreate to have run first, since both steps use the stored application.
 */
package com.pelbedex.application;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.mpaas.mps.adapter.api.MPPush;

public class MyApplication extends Application {

    private static Application application;
    public static Context mContext;
    private static final String PREFERENCE_NAME = "sx_share";
    private static String aliToken; //阿里推送token
    private static String userId; // 用户id
    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        mContext = getApplicationContext();


    }
    public static void sdkInit(){
        MyApplication.setAgree();
        MyApplication.initAliPush();
    }
    private boolean isAgree(){
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isAgree", false);
    }
    private static void setAgree(){
        SharedPreferences sharedPreferences = application.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the flag is saved before push setup starts.
        sharedPreferences.edit().putBoolean("isAgree", true).commit();
    }
    private static void initAliPush() {
        MPPush.setup(application);
        MPPush.init(application);
    }
    public static String getAliToken() {
        return aliToken;
    }

    public static void setAliToken(String aliToken) {
        MyApplication.aliToken = aliToken;
    }

    public static String getUserId_2() {
        return userId;
    }
    public static void setUserId(String userId) {
        MyApplication.userId = userId;
    }
}
