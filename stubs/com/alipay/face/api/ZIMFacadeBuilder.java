package com.alipay.face.api;

import android.content.Context;

/** Stand-in for the face-verification SDK's builder (see ZIMFacade and README). */
public class ZIMFacadeBuilder {
    public static ZIMFacade create(Context context) {
        return new ZIMFacade();
    }
}
