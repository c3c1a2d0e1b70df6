package com.pelbedex.application;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Robolectric as the app's host, for the tests and the start: it launches MainActivity, plays the Dart
 * side through the engine's messenger, and after each step does what Android would: lets the app's
 * threads finish, runs the main looper, creates the services that the app starts, hands them their
 * start commands, lists them as running for ActivityManager and destroys them when they stop.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<MainActivity> activity;
    final DartExecutor dart;
    /** Each call that the app made on Dart, as "channel method(arguments)". */
    final List<String> dartCalls = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Set<Thread> knownThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    private int startId;

    AppHost(boolean allowNotifications) {
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity.PermissionsRequest prompt = shadowOf(activity.get()).getLastRequestedPermission();
        if (allowNotifications && prompt != null
                && Arrays.asList(prompt.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        dart = FlutterEngineCache.getInstance().get("audio_engine").getDartExecutor();
        dart.setDartSide((channel, call) -> dartCalls.add(channel + " " + call.method + "(" + call.arguments + ")"));
        settle();
    }

    /** Dart calls the app; the reply is read after the host has settled. */
    DartExecutor.Reply call(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = dart.callFromDart(channel, method, arguments);
        settle();
        return reply;
    }

    void leave() {
        activity.pause().stop().destroy();
        settle();
    }

    Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
    }

    /** The posted notification's view as it would show; a click on it hands its PendingIntent to onClick. */
    View notificationView(RemoteViews.InteractionHandler onClick) {
        return notification().contentView.apply(app, new FrameLayout(app), onClick);
    }

    /** The PendingIntent that a tap on that button of the posted notification sends. */
    PendingIntent button(int viewId) {
        PendingIntent[] sent = new PendingIntent[1];
        notificationView((view, pendingIntent, response) -> {
            sent[0] = pendingIntent;
            return true;
        }).findViewById(viewId).performClick();
        return sent[0];
    }

    /** The posted notification: title, picture size, play/pause picture and the action of its button. */
    String describeNotification() {
        if (notification() == null) {
            return "none";
        }
        View view = notificationView(null);
        Drawable picture = ((ImageView) view.findViewById(R.id.tupian)).getDrawable();
        Drawable playPause = ((ImageView) view.findViewById(R.id.btn_play_pause)).getDrawable();
        return "title=" + ((TextView) view.findViewById(R.id.text_title)).getText()
                + " picture=" + (picture == null ? "none" : picture.getIntrinsicWidth() + "x" + picture.getIntrinsicHeight())
                + " playPause=" + app.getResources().getResourceEntryName(shadowOf(playPause).getCreatedFromResId())
                + " button=" + shadowOf(button(R.id.btn_play_pause)).getSavedIntent().getAction();
    }

    void settle() {
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // The app's own threads at work; a waiting one is a looper or a pool's, which never ends.
                Thread.State state = thread.getState();
                if (knownThreads.add(thread) && thread.getThreadGroup() == Thread.currentThread().getThreadGroup()
                        && state != Thread.State.WAITING && state != Thread.State.TIMED_WAITING) {
                    join(thread);
                    busy = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                startCommand(intent);
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    services.remove(controller.get().getClass().getName());
                    controller.destroy();
                    busy = true;
                }
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (ServiceController<? extends Service> controller : services.values()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, controller.get().getClass());
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    @SuppressWarnings("unchecked")
    private void startCommand(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void join(Thread thread) {
        try {
            thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
