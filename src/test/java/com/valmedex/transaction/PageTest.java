/*
 * Reads the bundled index.html from the activity's assets as UTF-8 and searches it as plain text:
 * each listed callback must appear as a window assignment of a function, and each
 * JavascriptInterface method of MainActivity.NativeActions must appear as a call on MorganDevice.
 */
package com.valmedex.transaction;

import static org.junit.Assert.assertTrue;

import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundled page keeps every join with the activity: the callbacks it is sent and the bridge methods it calls. */
@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppHost {
    @Test public void pageDefinesEveryCallbackAndCallsEveryBridgeMethod() throws Exception {
        String page;
        try (InputStream in = activity.getAssets().open("index.html")) { page = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        for (String callback : new String[]{"onMorganApi", "onMegaContacts", "onMegaDocument", "onQrScanned", "receiveProfilePhoto", "onPhotoCancelled", "onMegaExported", "onMegaNotificationTap", "onMorganVisibility", "appBack"})
            assertTrue(callback, page.contains("window." + callback + "=function"));
        // getMethods returns only public methods, including inherited ones. The page must hold the
        // exact text with no spaces, so "MorganDevice.name (" would fail.
        for (Method m : MainActivity.NativeActions.class.getMethods())
            if (m.isAnnotationPresent(JavascriptInterface.class)) assertTrue(m.getName(), page.contains("MorganDevice." + m.getName() + "("));
    }
}
