/*
 * Foreground service that shows a custom media-control notification and mirrors a play/pause flag.
 * The activity drives it with action intents. "popupNotification" carries a title, a play state
 * and a bitmap, and builds the notification on the main thread. "backPlayerStatus" redraws the
 * play/pause icon only when the state changed. "STOP_SERVICE" stops the service. onCreate
 * registers a SwitchReceiver for the four button actions and activates a MediaSession whose
 * callbacks set the same isPlaying flag. The RemoteViews, title and bitmap are kept between calls
 * so that later updates reuse them.
 */
package com.pelbedex.application;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.session.MediaSession;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class AudioPlaybackService extends Service {
    private static final String TAG = "AudioPlaybackService";
    private static final String CHANNEL_ID = "audio_play_channel";
    private static final int NOTIFICATION_ID = 10001;

    /**
     * Set in onCreate and never cleared here, so getInstance returns null until the service has
     * been created.
     */
    private static AudioPlaybackService instance; // 单例实例

    private SwitchReceiver switchReceiver;

    // Binder用于客户端与服务通信
    private final IBinder binder = new LocalBinder();

    // 播放状态变量
    private boolean isPlaying = true;
    /**
     * Created lazily by createNotification. While it is null, updatePlaybackState does nothing, so
     * a status update that arrives before the first popup is ignored.
     */
    private RemoteViews remoteViews;
    private MediaSession mediaSession;
    /**
     * Last title and bitmap from a popup request, reused when a status update rebuilds the
     * notification with an empty title.
     */
    private String titletag;
    private Bitmap bitmaptag;

    // 提供获取服务实例的公共方法
    public static AudioPlaybackService getInstance() {
        return instance;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Service onCreate called");
        instance = this; // 初始化单例
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("PREVIOUS");
            intentFilter.addAction("PLAY");
            intentFilter.addAction("PAUSE");
            intentFilter.addAction("NEXT");
            // 动态注册接收器
            switchReceiver = new SwitchReceiver();
            // Paired with unregisterReceiver in onDestroy.
            registerReceiver(switchReceiver, intentFilter);
            // 创建 MediaSession
            mediaSession = new MediaSession(this, "MyMediaService");
            // 设置 MediaSession 的回调方法
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onPlay() {
                    // The session callbacks only update the flag and do not rebuild the
                    // notification, so the drawn icon keeps its last state.
                    isPlaying = true;
                }

                @Override
                public void onPause() {
                    isPlaying = false;
                }

                @Override
                public void onStop() {
                    isPlaying = false;
                }

                // Both skip callbacks only call the base implementation. The notification's own
                // skip buttons go through SwitchReceiver instead.
                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                }
            });
            // 设置 MediaSession 的标志
            mediaSession.setFlags(
                    MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // 激活 MediaSession
            mediaSession.setActive(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startPopNotify(Notification notification){
        // From API 26 the notification is posted through startForeground, which ties it to this
        // service. On older releases it is simply posted with the same id, so each call replaces
        // the previous notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, notification);
        } else {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(AudioPlaybackService.this);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service, and nothing is shown
        // then until the activity sends a new request.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "popupNotification":
                        String title = intent.getStringExtra("title");
                        // The play flag defaults to false when missing. The posted lambda reads
                        // the field when it runs, not this local request value.
                        isPlaying = intent.getBooleanExtra("isPlay", false);
                        titletag = title;
                        bitmaptag = intent.getParcelableExtra("images");
                        Log.d("shuaige", "popupNotification------------" + isPlaying+"------------"+title);
                        // Building and posting happen on the main looper. If POST_NOTIFICATIONS is
                        // not granted, the built notification is dropped.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Notification notification = createNotification(title, isPlaying, bitmaptag);
                            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                                return;
                            }
                            startPopNotify(notification);
                        });

                        break;
                    case "backPlayerStatus":
                        Log.d("shuaige", "backPlayerStatus------------" + intent.getBooleanExtra("isPlay", true));
                        // Here the default is true, unlike the popup case, so a request without
                        // the extra counts as playing. Rebuilding is skipped when the state
                        // already matches, for example a true report while isPlaying is already
                        // true.
                        boolean playstate = intent.getBooleanExtra("isPlay", true);
                        if (playstate != isPlaying) {
                            updatePlaybackState(playstate);
                        }
                        break;
                    case "STOP_SERVICE":
                        stopSelf();
                        break;
                }
            }
        }
        return START_STICKY; // 粘性服务，被系统回收后会重建
    }

    // 更新播放状态
    private void updatePlaybackState(boolean isPlaying) {
        // The early return keeps a status update from producing a notification before a popup has
        // created the views.
        if (remoteViews == null){
            return;
        }else{
            // A fresh RemoteViews replaces the cached one, so earlier text and image settings are
            // dropped. createNotification then sets the listeners, the bitmap and the title again,
            // and its empty title falls back to titletag.
            remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
            this.isPlaying = isPlaying;
            remoteViews.setImageViewResource(R.id.btn_play_pause ,
                    isPlaying ? R.drawable.icon_video_play_black : R.drawable.icon_video_close_black);
            startPopNotify(createNotification("",this.isPlaying,bitmaptag));
        }
    }

    // 创建通知
    private Notification createNotification(String title, boolean isPlaying, Bitmap bitmap) {
        Log.d(TAG, "Creating notification...");
        try {
            // Writing the field here keeps setButtonClickListeners, which reads isPlaying, in step
            // with the icon drawn below.
            this.isPlaying = isPlaying;
            // The channel is created only together with the first RemoteViews, and later calls
            // reuse both.
            if(remoteViews == null){
                remoteViews = new RemoteViews(getPackageName(), R.layout.custom_notification);
                // 创建通知渠道（Android 8.0+ 必须）
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            CHANNEL_ID,
                            "音频播放",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    channel.setDescription("音频播放控制");
                    channel.setShowBadge(true);
                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                    channel.setSound(null, null);
                    notificationManager.createNotificationChannel(channel);
                }
            }
            // Must come after the RemoteViews exists, because it attaches the button intents to
            // those views.
            setButtonClickListeners();// 设置广播按钮

            if(bitmap != null){
                remoteViews.setImageViewBitmap(R.id.tupian , bitmap);
            }

            // An empty title falls back to the last popup title, which is how status updates keep
            // the text. A null title throws inside the try, and this method then returns null.
            if (title.equals("")){
                remoteViews.setTextViewText(R.id.text_title, titletag);
            }else {
                remoteViews.setTextViewText(R.id.text_title, title);
            }

            // 更新播放按钮状态
            remoteViews.setImageViewResource(R.id.btn_play_pause ,
                    isPlaying ? R.drawable.icon_video_play_black : R.drawable.icon_video_close_black);

            Intent intent = new Intent(getApplication(), MainActivity.class);
            // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
            // PendingIntents on API 31 and above.
            PendingIntent pendingIntent= PendingIntent.getActivity(getApplication(), R.string.app_name,intent,PendingIntent.FLAG_IMMUTABLE);
            // 创建通知
            NotificationCompat.Builder builder  = new NotificationCompat.Builder(getApplication(), CHANNEL_ID);
            builder
                    .setContentIntent(pendingIntent)
                    .setCustomContentView(remoteViews)// 使用更简洁的方法
                    .setCustomBigContentView(remoteViews)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(false)
                    .build();
            Notification notification = builder.build();

            // 或者添加标志
            notification.flags |= (Notification.FLAG_NO_CLEAR) ;
            // These flags are added on top of the builder's ongoing setting so that the
            // notification cannot be swiped away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }

    // 设置按钮点击监听 - 通过BroadcastReceiver处理
    private void setButtonClickListeners() {
        // 上一首按钮
        Intent intentPrevious = new Intent(this, SwitchReceiver.class);
        // Distinct request codes 0, 1 and 2 keep the three broadcast PendingIntents apart.
        intentPrevious.setAction("PREVIOUS");
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(this, 0, intentPrevious, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.btn_previous, previousPendingIntent);

        // 播放/暂停按钮
        Intent intent = new Intent(this, SwitchReceiver.class);
        // The button sends the opposite of the current state. While playing, a tap sends PAUSE,
        // which SwitchReceiver turns into playOrPause(false).
        intent.setAction(isPlaying ? "PAUSE" : "PLAY");
        PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.btn_play_pause, playPausePendingIntent);

        // 下一首按钮
        Intent intentNext = new Intent(this, SwitchReceiver.class);
        intentNext.setAction("NEXT");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 2, intentNext, PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.btn_next, nextPendingIntent);
    }

    @Override
    public void onDestroy() {
        // Undoes the registration and the session set up in onCreate. The null checks cover an
        // exception there.
        if (switchReceiver != null){
            unregisterReceiver(switchReceiver);
        }
        if (mediaSession != null){
            mediaSession.release();
        }
        super.onDestroy();
    }

    // 本地Binder类，用于客户端获取服务实例
    public class LocalBinder extends Binder {
        /**
         * Hands bound clients the service object itself, which works only within this process.
         */
        AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }

}
