package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Stand-in for Flutter's DartExecutor (see README). No Dart runs here: whoever plays the Dart side (the
 * start, the tests) calls the app with callFromDart and hears what the app invokes on Dart through a
 * DartSide. Like the real engine, it keeps one handler per channel name. Values pass as they are: no codecs.
 */
public class DartExecutor implements BinaryMessenger {
    /** Hears each method that the app invokes on Dart. */
    public interface DartSide {
        void onInvoke(String channel, MethodCall call);
    }

    /** The answer to a call from Dart: kind is "success", "error", "notImplemented", or null while none came. */
    public static class Reply implements MethodChannel.Result {
        public String kind;
        public Object value;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            value = errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            kind = "notImplemented";
        }

        @Override
        public String toString() {
            if (kind == null) {
                return "no reply";
            }
            return "success".equals(kind) || "error".equals(kind) ? kind + " " + value : kind;
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide;

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, MethodCall call) {
        if (dartSide != null) {
            dartSide.onInvoke(channel, call);
        }
    }

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    /** Dart calls METHOD on CHANNEL; a channel with no handler answers notImplemented, as in Flutter. */
    public Reply callFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }
}
