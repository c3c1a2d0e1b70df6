package com.alipay.face.api;

/** Stand-in for the face-verification SDK's response (see ZIMFacade and README). */
public class ZIMResponse {
    public int code;
}
