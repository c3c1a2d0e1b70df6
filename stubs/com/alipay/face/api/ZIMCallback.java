package com.alipay.face.api;

/** Stand-in for the face-verification SDK's callback (see ZIMFacade and README). */
public interface ZIMCallback {
    boolean response(ZIMResponse response);
}
