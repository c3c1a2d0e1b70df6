package com.pelbedex.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The media notification: popupNotification, backPlayerStatus, its buttons, updateProgress and leaving. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String SERVICE = AudioPlaybackService.class.getName();

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static AppHost playing(boolean allowNotifications) {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        AppHost host = new AppHost(allowNotifications);
        assertEquals("success", host.call("MethodChannel", "popupNotification",
                args("title", "Song", "imageData", png.toByteArray(), "isPlaying", true)).kind);
        return host;
    }

    @Test
    public void popupNotificationPostsTheSquaredPictureInTheForeground() {
        AppHost host = playing(true);
        assertEquals("title=Song picture=100x100 playPause=icon_video_play_black button=PAUSE", host.describeNotification());
        assertTrue(host.activity.get().isServiceRunning(SERVICE));
        assertTrue((host.notification().flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
    }

    @Test
    public void withoutNotificationPermissionNothingIsStartedOrShown() {
        AppHost host = playing(false);
        assertFalse(host.activity.get().isServiceRunning(SERVICE));
        assertNull(host.notification());
    }

    @Test
    public void backPlayerStatusFlipsThePictureAndTheButton() {
        AppHost host = playing(true);
        host.call("MethodChannel", "backPlayerStatus", args("isPlaying", false));
        assertEquals("title=Song picture=100x100 playPause=icon_video_close_black button=PLAY", host.describeNotification());
    }

    @Test
    public void sameStateAndUpdateProgressChangeNothing() {
        AppHost host = playing(true);
        Notification posted = host.notification();
        assertEquals("success", host.call("MethodChannel", "backPlayerStatus", args("isPlaying", true)).kind);
        assertEquals("success", host.call("MethodChannel", "updateProgress", args("position", 5, "duration", 60)).kind);
        assertSame(posted, host.notification());
    }

    @Test
    public void backPlayerStatusWithoutTheServiceStartsNothing() {
        AppHost host = new AppHost(true);
        assertEquals("success", host.call("MethodChannel", "backPlayerStatus", args("isPlaying", false)).kind);
        assertFalse(host.activity.get().isServiceRunning(SERVICE));
        assertNull(host.notification());
    }

    @Test
    public void buttonsReachDartThroughSwitchReceiver() throws Exception {
        AppHost host = playing(true);
        assertEquals("MethodChannel onPreviousClicked(PREVIOUS)", tap(host, R.id.btn_previous));
        assertEquals("MethodChannel playOrPause(false)", tap(host, R.id.btn_play_pause));
        assertEquals("MethodChannel onNextClicked(null)", tap(host, R.id.btn_next));
        host.call("MethodChannel", "backPlayerStatus", args("isPlaying", false));
        assertEquals("MethodChannel playOrPause(true)", tap(host, R.id.btn_play_pause));
    }

    /**
     * The one call that a tap makes on Dart. Robolectric hands an explicit broadcast to the manifest's
     * receiver and to the one that the service registers too, where Android hands it to the first alone:
     * each tap arrives twice here.
     */
    private static String tap(AppHost host, int button) throws Exception {
        host.dartCalls.clear();
        host.button(button).send();
        host.settle();
        List<String> calls = new ArrayList<>(host.dartCalls);
        assertFalse(calls.isEmpty());
        calls.removeIf(calls.get(0)::equals);
        assertTrue(calls.toString(), calls.isEmpty());
        return host.dartCalls.get(0);
    }

    @Test
    public void leavingTheAppStopsTheServiceAndItsNotification() {
        AppHost host = playing(true);
        host.leave();
        assertFalse(host.activity.get().isServiceRunning(SERVICE));
        assertNull(host.notification());
    }
}
