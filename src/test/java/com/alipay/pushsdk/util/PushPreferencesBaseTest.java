package com.alipay.pushsdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** PushPreferencesBase as a caller subclasses it. */
@RunWith(RobolectricTestRunner.class)
public class PushPreferencesBaseTest {
    private static class Prefs extends PushPreferencesBase {
        Prefs(Context context, boolean multiProcess) {
            super(context, multiProcess);
        }

        @Override
        public String initFileName() {
            return "push_prefs";
        }
    }

    @Test
    public void storesInTheNamedFilePrivateAndMultiProcess() {
        Context context = RuntimeEnvironment.getApplication();
        for (boolean multiProcess : new boolean[]{false, true}) {
            Prefs prefs = new Prefs(context, multiProcess);
            assertTrue(prefs.putString("name", "value " + multiProcess));
            assertTrue(prefs.putLong("time", multiProcess ? 2 : 1));
            assertEquals("value " + multiProcess, prefs.getString("name"));
            assertEquals(multiProcess ? 2 : 1, prefs.getLong("time"));
        }
        assertEquals(2, context.getSharedPreferences("push_prefs", Context.MODE_PRIVATE).getLong("time", 0));
    }

    @Test
    public void withoutContextNothingIsStored() {
        Prefs prefs = new Prefs(null, false);
        assertNull(prefs.getString("name"));
        assertFalse(prefs.putString("name", "value"));
        assertFalse(prefs.putLong("time", 1));
        assertEquals(0, prefs.getLong("time"));
    }

    @Test
    public void errorsAreLoggedAndGiveTheEmptyAnswers() {
        Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                throw new IllegalStateException("no storage");
            }
        };
        Prefs prefs = new Prefs(broken, false);
        assertNull(prefs.getString("name"));
        assertFalse(prefs.putString("name", "value"));
        assertFalse(prefs.putLong("time", 1));
        assertEquals(0, prefs.getLong("time"));
        assertEquals(4, ShadowLog.getLogsForTag("PushSdk").size());
    }
}
