/*
 * Flutter host activity that relays Dart calls to native features. configureFlutterEngine first
 * caches the engine under "audio_engine" so that SwitchReceiver can reach Dart later. It then
 * handles the "MethodChannel" methods: push binding and SDK setup through MyApplication, face
 * verification through the ZIM SDK, and media notification requests, which become intents for
 * AudioPlaybackService. A second channel sends the task to the background. onCreate asks for
 * notification permission, and onDestroy sends STOP_SERVICE so that the notification service ends
 * with the activity.
 */
package com.pelbedex.application;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONObject;
import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.alipay.face.api.ZIMResponse;
import com.mpaas.mps.adapter.api.MPPush;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    private static final String TAG = "MainActivity";
    private static final String PUSH_CHANNEL = "MethodChannel";
    private static final String ENGINE_ID = "audio_engine";
    private MethodChannel methodChannel;
    private AudioPlaybackService audioService;
    private boolean isBound = false;
    private boolean isPlaying = false;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 1001;
    private RemoteViews remoteViews;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate called");
        requestNotificationPermission();
    }

    /**
     * Packs the request into an intent, with the bitmap as a Parcelable extra that travels inside
     * it. Nothing is sent unless POST_NOTIFICATIONS is granted.
     */
    private void startNotifyService(String action, String title, byte[] images ,boolean isPlay){
        Intent intent = new Intent(MainActivity.this, AudioPlaybackService.class);
        intent.setAction(action);
        intent.putExtra("title", title);
        intent.putExtra("isPlay", isPlay);
        Bitmap bitmap = createNotifyBitmap(images);
        intent.putExtra("images", bitmap);

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // From API 33 the service is started with startForegroundService, which obliges the
        // service to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13及以上版本使用startForegroundService
            startForegroundService(intent);
        } else {
            // Android 12及以下版本使用startService
            startService(intent);
        }
    }

    /**
     * Center-crops the image to a square and scales it to 100x100, and returns null for null or
     * empty input. For a 300x200 image, size is 200, left is 50 and top is 0, and the 200x200 crop
     * is scaled by 0.5.
     */
    private Bitmap createNotifyBitmap(byte[] images){
        // 加载本地图片资源
        if (images != null && images.length > 0) {
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(images, 0, images.length);
            // 计算裁剪后的宽高
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();
            int size = Math.min(width, height);
            // 计算裁剪的起始位置
            int left = (width - size) / 2;
            int top = (height - size) / 2;
            // 裁剪图片
            Bitmap croppedBitmap = Bitmap.createBitmap(originalBitmap, left, top, size, size);
            // 使用Matrix进行图片变换
            int imageWidth = croppedBitmap.getWidth();
            int imageHeight = croppedBitmap.getHeight();
            float scaleWidth = 100f / imageWidth;  // 目标宽度100
            float scaleHeight = 100f / imageHeight; // 目标高度100
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            // 创建缩放后的位图
            return Bitmap.createBitmap(
                    croppedBitmap,
                    0, 0,
                    imageWidth, imageHeight,
                    matrix,
                    false
            );
        } else {
            return null;
        }
    }
    private void requestNotificationPermission(){
        // The result is not awaited here. startNotifyService checks the grant again before each
        // start.
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_CODE_NOTIFICATION_PERMISSION
        );
    }

    // 检查服务是否正在运行
    public boolean isServiceRunning(String serviceName) {
        // Matches the fully qualified class name against getRunningServices, which on current
        // releases lists only this app's own services.
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceName.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The engine must be cached before any notification button is tapped, since SwitchReceiver
        // looks it up by this id.
        FlutterEngineCache.getInstance().put(ENGINE_ID, flutterEngine);
        // 音频服务命令通道
        // Same channel name that SwitchReceiver uses to call back into Dart with button taps.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor(), PUSH_CHANNEL);
        methodChannel.setMethodCallHandler((call, result) -> {

            switch (call.method) {
                case "bindingPush":
                    // The id is stored before binding. bindAliPush returns quietly if the id or
                    // the token is empty.
                    String userid = call.argument("userid");
                    MyApplication.setUserId(userid);
                    bindAliPush();
                    result.success(null);
                    break;
                case "sdkInit":
                    sdkInit();
                    result.success(null);
                    break;
                case "getMetaInfo":
                    // 如果有需要可以通过flutter层调用支付宝提供的能力，建议尽量少耗时
                    ZIMFacade.install(this);
                    String metaInfo = ZIMFacade.getMetaInfos(this);
                    // The SDK's meta info string is parsed as JSON into a map for Dart.
                    Map metaInfoResult = JSONObject.parseObject(metaInfo);
                    result.success(metaInfoResult);
                    break;
                case "AliyunFaceAuthFacade":
                    // Concatenating with an empty string turns a missing argument into the text
                    // "null" rather than a null reference.
                    String certifyId = "" + call.argument("certifyId");
                    //调用SDK发起认证
                    ZIMFacadeBuilder.create(this)
                            .verify(certifyId, true, null, new ZIMCallback() {
                                @Override
                                public boolean response(ZIMResponse response) {
                                    // Only the response code goes back. result.success is called
                                    // from the SDK callback, after this handler has already
                                    // returned.
                                    Map resultZim = new HashMap<>();
                                    resultZim.put("code",response.code);
                                    result.success(resultZim);
                                    return true;
                                }
                            });
                    break;
                case "popupNotification":
                    String title = call.argument("title");
                    String imageUrl = call.argument("imageUrl");
                    byte[] images =  call.argument("imageData");
                    // Unboxing the Boolean argument throws if Dart omits isPlaying.
                    boolean playing = call.argument("isPlaying");
                    startNotifyService("popupNotification", title ,images, playing);
                    result.success(null);
                    break;

                case "updateProgress":
                    int position = call.argument("position");
                    int duration = call.argument("duration");
                    result.success(null);
                    break;

                case "backPlayerStatus":
                    // 1. 如果按钮只是更新状态
                    if (!isServiceRunning(AudioPlaybackService.class.getName())) {
                        result.success(null);
                        break;
                    }
                    // The channel reply is sent right away. The intent is built later on the main
                    // looper, which reads isPlaying from the call at that point.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        startNotifyService("backPlayerStatus", null ,null, call.argument("isPlaying"));
                    });
                    result.success(null);
                    break;
                default:
                    Log.d(TAG, "Unknown method: " + call.method);
                    result.notImplemented();
            }
        });
        // moveTaskToBack(false) moves the task to the back only when this activity is the task's
        // root, and otherwise does nothing.
        new MethodChannel(flutterEngine.getDartExecutor(), "android/back/desktop")
                .setMethodCallHandler((call, result) -> {
                    switch (call.method){
                        case "backDesktop":
                            moveTaskToBack(false);
                            result.success(null);
                            break;
                        default:
                            Log.d(TAG, "Unknown method: " + call.method);
                            result.notImplemented();
                            break;
                    }
                });
    }

    private void sdkInit(){
        MyApplication.sdkInit();
    }

    private void bindAliPush(){
        // Both the user id from Dart and the token held by MyApplication must be present.
        final String userId = MyApplication.getUserId_2();
        final String aliToken = MyApplication.getAliToken();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(aliToken)) {
            return;
        }
        // Binding runs on a new thread, off the main thread, and its result and any exception are
        // discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MPPush.bind(getApplicationContext(), userId, aliToken).success.booleanValue();
                } catch (Exception e) {

                }
            }
        }).start();
    }

    // 服务连接
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "Service connected");
            try {
                // The cast works only for a LocalBinder from this process. A failure is printed
                // and leaves isBound false.
                AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
                audioService = binder.getService();
                isBound = true;
                Log.d(TAG, "Service bound successfully");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "Service disconnected");
            audioService = null;
            isBound = false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinding happens only after a successful bind, since unbinding a connection that is not
        // bound throws.
        if (isBound) {
            unbindService(connection);
            isBound = false;
        }
        // 停止音频服务
        Intent intent = new Intent(this, AudioPlaybackService.class);
        // STOP_SERVICE goes through startService even when the service is not running, which
        // creates the service just so it can stop itself.
        intent.setAction("STOP_SERVICE");
        startService(intent);
    }
}
