package com.valmedex.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.SurfaceHolder;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppHost {
    @Test public void startsOnTheBundledPageWithNoSession() throws Exception {
        assertEquals("com.valmedex.transaction", activity.getPackageName());
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).getLastLoadedUrl());
        device.restoreSession(1);
        assertEquals(false, reply("restore", 1).getJSONObject("data").getBoolean("restored"));
    }

    /** A 640x480 NV21 camera frame showing the QR code that QrCodec draws for text. */
    static byte[] frame(String text) throws Exception {
        byte[] png = Base64.decode(QrCodec.encode(text).substring("data:image/png;base64,".length()), Base64.DEFAULT);
        Bitmap qr = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(png, 0, png.length), 400, 400, false);
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++)
            nv21[y * 640 + x] = (byte) (x < 120 || x >= 520 || y < 40 || y >= 440 ? 255 : qr.getPixel(x - 120, y - 40) & 0xff);
        return nv21;
    }

    @Test public void scannedQrCodeReachesThePage() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device.scanQr();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class, started).setup().get();
        for (SurfaceHolder.Callback c : shadowOf(scan.preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(scan.preview.getHolder());
        shadowOf(scan.camera).invokePreviewCallback(frame("request-42"));
        shadowOf(activity).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertEquals("window.onQrScanned(\"request-42\")", script("window.onQrScanned"));
    }

    @Test public void scanWithoutCameraPermissionIsCancelled() {
        QrScanActivity scan = Robolectric.buildActivity(QrScanActivity.class).setup().get();
        scan.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    @Test public void pushTokenIsKeptAndATappedNotificationReachesThePage() throws Exception {
        PushService service = Robolectric.setupService(PushService.class);
        service.onNewToken("token-1");
        assertEquals("token-1", PushManager.prefs(activity).getString("token", ""));
        service.onMessageReceived(new RemoteMessage(Map.of("title", "Deposit approved", "body", "Your deposit was approved")));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertNotNull(manager.getNotificationChannel(n.getChannelId()));
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals("window.onMegaNotificationTap && window.onMegaNotificationTap()", script("window.onMegaNotificationTap"));
    }
}
