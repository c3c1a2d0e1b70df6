/*
 * Wraps one SharedPreferences file, whose name a subclass supplies through initFileName, with
 * string and long reads and writes that each run under a per-instance lock. Every call first
 * checks the stored context. With none, reads return null or 0 and writes return false. Each
 * access reopens the file through getSp, which picks multi-process or private mode from the
 * constructor flag. Writes use commit, which writes synchronously, and any exception is logged and
 * turned into the same failure value.
 */
package com.alipay.pushsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alipay.pushsdk.util.log.LogUtil;

/**
 * 存储处理
 *
 */
public abstract class PushPreferencesBase {

    private Context mContext;
    private String fileName = "";

    private Object mLock = new Object(); // 多进程时不需要同步，但是为了让多进程和单进程同时兼容，还是进行同步处理

    private boolean isMutiProcess; //是否需要多进程模式

    public PushPreferencesBase(Context context, boolean isMutiProcess) {
        this.mContext = context;
        this.isMutiProcess = isMutiProcess;

        // initFileName runs from this constructor before any subclass fields are set, so an
        // override must not rely on its own instance fields.
        this.fileName = initFileName();
    }

    public abstract String initFileName();//初始化本地存储名称，方便本地存储分文件存放

    /**
     * 获取存储sp中的key
     *
     * @param key
     * @return
     */
    public String getString(String key) {
        if (mContext == null) {
            return null;
        }

        String result = null;

        try {
            synchronized (mLock) {
                // A missing key yields null, the same value returned on failure, so callers cannot
                // tell the two apart.
                result = getSp().getString(key, null);
            }
        } catch (Exception e) {
            LogUtil.printErr(e);
            return null;
        }

        return result;
    }

    /**
     * 获取sp
     *
     * @return
     */
    public SharedPreferences getSp() {
        if (isMutiProcess) {
            return mContext.getSharedPreferences(fileName, Context.MODE_MULTI_PROCESS);
        } else {
            return mContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        }
    }

    /**
     * 保存数据到sp中
     *
     * @param key
     * @param value
     * @return
     */
    public boolean putString(String key, String value) {
        if (mContext == null) {
            return false;
        }

        try {
            synchronized (mLock) {
                getSp().edit().putString(key, value).commit();
            }
        } catch (Exception e) {
            LogUtil.printErr(e);
            return false;
        }
        return true;
    }

    public boolean putLong(String key, long value) {
        if (mContext == null) {
            return false;
        }

        try {
            synchronized (mLock) {
                getSp().edit().putLong(key, value).commit();
            }
        } catch (Exception e) {
            LogUtil.printErr(e);
            return false;
        }
        return true;
    }

    public long getLong(String key) {
        if (mContext == null) {
            return 0;
        }

        try {
            synchronized (mLock) {
                // A missing key reads as 0, the same as the no-context and error results.
                return getSp().getLong(key, 0);
            }
        } catch (Exception e) {
            LogUtil.printErr(e);
            return 0;
        }
    }
}
