package io.flutter.plugin.common;

/** Stand-in for Flutter's BinaryMessenger (see README): method calls pass as objects, with no codec. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void invokeMethod(String channel, MethodCall call);
}
