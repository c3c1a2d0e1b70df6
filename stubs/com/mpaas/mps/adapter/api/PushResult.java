package com.mpaas.mps.adapter.api;

/** Stand-in for the push SDK's call result (see MPPush and README). */
public class PushResult {
    public Boolean success;
}
