/*
 * Turns notification button broadcasts into Dart calls on the "MethodChannel" channel of the
 * engine that MainActivity cached as "audio_engine". PREVIOUS sends its action name, PLAY and
 * PAUSE send playOrPause with true or false, and NEXT sends null. Each call is posted to the main
 * looper, where platform channel calls are made.
 */
package com.pelbedex.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

public class SwitchReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // If the activity has not cached the engine, this lookup gives null and the next line
        // throws.
        FlutterEngine engine = FlutterEngineCache.getInstance().get("audio_engine");
        MethodChannel channel  = new MethodChannel(engine.getDartExecutor(), "MethodChannel");
        switch (intent.getAction()){
            case "PREVIOUS":
                new Handler(Looper.getMainLooper()).post(() -> {
                    channel.invokeMethod("onPreviousClicked" , intent.getAction());
                });
                break;
            case "PLAY":
                new Handler(Looper.getMainLooper()).post(() -> {
                    channel.invokeMethod("playOrPause" , true);
                });
                break;
            case "PAUSE":
                new Handler(Looper.getMainLooper()).post(() -> {
                    channel.invokeMethod("playOrPause" , false);
                });
                break;
            case "NEXT":
                new Handler(Looper.getMainLooper()).post(() -> {
                    channel.invokeMethod("onNextClicked" , null);
                });
                break;
        }
    }
}
