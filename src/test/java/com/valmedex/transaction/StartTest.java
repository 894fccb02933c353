package com.valmedex.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHost {
    @Test public void startsOnTheBundledPageWithNoSession() throws Exception {
        assertEquals("com.valmedex.transaction", activity.getPackageName());
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
        device.restoreSession(1);
        assertEquals(false, reply("restore", 1).getJSONObject("data").getBoolean("restored"));
    }
}
