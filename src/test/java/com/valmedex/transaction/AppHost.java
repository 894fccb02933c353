package com.valmedex.transaction;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity as its host does and reads what it sends to the page. */
abstract class AppHost {
    ActivityController<MainActivity> controller; MainActivity activity; MainActivity.NativeActions device;

    @Before public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        device = (MainActivity.NativeActions) shadowOf(activity.web).getJavascriptInterface("MorganDevice");
    }

    /** Waits for the bridge's queued work and the activity's own threads until done holds. */
    void await(java.util.function.BooleanSupplier done) throws Exception {
        activity.apiWorker.submit(() -> {}).get();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        assertTrue("timed out; page last got " + shadowOf(activity.web).getLastEvaluatedJavascript(), done.getAsBoolean());
    }

    /** The last script the page got, once it starts with prefix. */
    String script(String prefix) throws Exception {
        await(() -> { String s = shadowOf(activity.web).getLastEvaluatedJavascript(); return s != null && s.startsWith(prefix); });
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }

    /** The reply that window.onMorganApi(action, id, reply) got. */
    JSONObject reply(String action, int id) throws Exception {
        String s = script("window.onMorganApi(");
        String head = "window.onMorganApi(" + JSONObject.quote(action) + "," + id + ",";
        assertTrue(s, s.startsWith(head));
        return new JSONObject(s.substring(head.length(), s.length() - 1));
    }
}
