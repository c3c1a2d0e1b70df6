package com.pelbedex.application;

import com.mpaas.mps.adapter.api.MPPushMsgServiceAdapter;

/**
 * The push SDK's token receiver, declared in the manifest: the device token that MPPush.init issues
 * reaches MyApplication here, and bindingPush binds the user id with it.
 */
public class PushMsgService extends MPPushMsgServiceAdapter {
    @Override
    protected void onTokenReceive(String token) {
        MyApplication.setAliToken(token);
    }
}
