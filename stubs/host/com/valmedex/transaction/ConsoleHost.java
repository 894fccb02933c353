package com.valmedex.transaction;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's host: stands in for the WebView's part, which Robolectric's WebView can't
 * run. It starts the backend stand-in and MainActivity, then reads the page's bridge calls from
 * standard input, one a line as `<method> <JSON array of arguments>`, calls them on the object
 * registered as MorganDevice and prints every script the activity sends to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConsoleHost.PrintingWebView.class)
public class ConsoleHost {
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            System.out.println(script); super.evaluateJavascript(script, callback);
        }
    }

    @Test public void run() throws Exception {
        BackendStandIn backend = new BackendStandIn().start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Object device = shadowOf(activity.web).getJavascriptInterface("MorganDevice");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts[0].isEmpty()) continue;
                JSONArray args = new JSONArray(parts.length > 1 ? parts[1] : "[]");
                Method method = null;
                for (Method m : device.getClass().getMethods()) if (m.getName().equals(parts[0]) && m.getParameterCount() == args.length()) method = m;
                if (method == null) { System.out.println("no bridge method " + parts[0] + " taking " + args.length() + " arguments"); continue; }
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) values[i] = method.getParameterTypes()[i] == int.class ? args.getInt(i) : args.isNull(i) ? null : args.get(i).toString();
                method.invoke(device, values);
                activity.apiWorker.submit(() -> {}).get();
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally { backend.stop(); }
    }
}
