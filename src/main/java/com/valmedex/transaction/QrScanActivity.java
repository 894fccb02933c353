package com.valmedex.transaction;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview and returns the first QR code read from it as the string extra "qr".
 * A refused camera permission or a camera that can't be opened returns RESULT_CANCELED.
 */
public class QrScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    SurfaceView preview; Camera camera; boolean surfaceReady = false;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        preview = new SurfaceView(this); preview.getHolder().addCallback(this); setContentView(preview);
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grant) {
        super.onRequestPermissionsResult(code, permissions, grant);
        if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) start(); else { setResult(RESULT_CANCELED); finish(); }
    }
    // The preview needs both the surface and the permission, whichever comes last starts it.
    void start() {
        if (camera != null || !surfaceReady || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        try { camera = Camera.open(); camera.setPreviewDisplay(preview.getHolder()); camera.setPreviewCallback(this); camera.startPreview(); }
        catch (Exception e) { release(); setResult(RESULT_CANCELED); finish(); }
    }
    @Override public void onPreviewFrame(byte[] frame, Camera cam) {
        Camera.Size size = cam.getParameters().getPreviewSize();
        String text = QrCodec.decode(frame, size.width, size.height);
        if (text == null) return;
        setResult(RESULT_OK, new Intent().putExtra("qr", text)); release(); finish();
    }
    void release() { if (camera == null) return; camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; }
    @Override protected void onPause() { release(); super.onPause(); }
    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; start(); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; release(); }
}
