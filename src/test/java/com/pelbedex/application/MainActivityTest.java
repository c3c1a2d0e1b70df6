package com.pelbedex.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.mpaas.mps.adapter.api.MPPush;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

/** Launch and the Dart calls for push, face verification and the back-to-desktop channel. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchCachesTheEngineAndAsksForNotifications() {
        FlutterEngineCache.getInstance().put("audio_engine", null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        assertTrue(FlutterEngineCache.getInstance().get("audio_engine") != null);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void sdkInitRecordsConsentAndTheTokenReachesTheApp() {
        MyApplication.setAliToken(null);
        AppHost host = new AppHost(true);
        assertEquals("success", host.call("MethodChannel", "sdkInit", null).kind);
        assertTrue(host.app.getSharedPreferences("sx_share", Context.MODE_PRIVATE).getBoolean("isAgree", false));
        assertFalse(MyApplication.getAliToken().isEmpty());
    }

    @Test
    public void bindingPushBindsTheUserIdWithTheToken() {
        AppHost host = new AppHost(true);
        host.call("MethodChannel", "sdkInit", null);
        assertEquals("success", host.call("MethodChannel", "bindingPush", Collections.singletonMap("userid", "user-1")).kind);
        assertEquals("user-1", MyApplication.getUserId_2());
        assertEquals(MyApplication.getAliToken(), MPPush.boundToken("user-1"));
    }

    @Test
    public void bindingPushWithoutTokenOrUserIdBindsNothing() {
        MyApplication.setAliToken(null);
        AppHost host = new AppHost(true);
        host.call("MethodChannel", "bindingPush", Collections.singletonMap("userid", "user-2"));
        assertNull(MPPush.boundToken("user-2"));
        host.call("MethodChannel", "sdkInit", null);
        host.call("MethodChannel", "bindingPush", Collections.singletonMap("userid", ""));
        assertNull(MPPush.boundToken(""));
    }

    @Test
    public void getMetaInfoRepliesWithAMap() {
        DartExecutor.Reply reply = new AppHost(true).call("MethodChannel", "getMetaInfo", null);
        assertEquals("success", reply.kind);
        assertEquals("com.pelbedex.application", ((Map<?, ?>) reply.value).get("appName"));
        assertEquals("1.0.13", ((Map<?, ?>) reply.value).get("appVersion"));
    }

    @Test
    public void faceVerificationRepliesWithTheResponseCode() {
        DartExecutor.Reply reply = new AppHost(true).call("MethodChannel", "AliyunFaceAuthFacade",
                Collections.singletonMap("certifyId", "certify-1"));
        // The stand-in can't capture a face: its code 1001 is not success.
        assertEquals("success", reply.kind);
        assertEquals(Collections.singletonMap("code", 1001), reply.value);
    }

    @Test
    public void backDesktopMovesTheTaskBackAndUnknownMethodsAreNotImplemented() {
        AppHost host = new AppHost(true);
        DartExecutor.Reply reply = host.call("android/back/desktop", "backDesktop", null);
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        assertTrue(shadowOf(host.activity.get()).isTaskMovedToBack());
        assertEquals("notImplemented", host.call("android/back/desktop", "other", null).kind);
        assertEquals("notImplemented", host.call("MethodChannel", "other", null).kind);
    }
}
