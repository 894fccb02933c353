package com.valmedex.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs MainActivity does on the device itself; the test's own provider answers the pickers and the contacts query. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppHost {
    /** Contacts rows and files, as a contacts provider and a document picker's provider would serve them. */
    public static class Provider extends ContentProvider {
        static final List<String[]> contacts = new ArrayList<>();
        static final Map<String, String> types = new HashMap<>();
        static File dir;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<String[]> rows = new ArrayList<>(contacts);
            if (sortOrder != null && sortOrder.startsWith(projection[0])) rows.sort(Comparator.comparing(r -> r[0]));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return types.get(uri.getLastPathSegment()); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before public void providers() {
        Provider.contacts.clear(); Provider.types.clear(); Provider.dir = activity.getCacheDir();
        Robolectric.buildContentProvider(Provider.class).create("com.android.contacts");
        Robolectric.buildContentProvider(Provider.class).create("test.files");
    }

    Uri file(String name, String type, byte[] bytes) throws Exception {
        Files.write(new File(Provider.dir, name).toPath(), bytes); Provider.types.put(name, type);
        return Uri.parse("content://test.files/" + name);
    }
    Intent picked() { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(activity).getNextStartedActivityForResult().intent; }

    @Test public void contactsAskPermissionThenReachThePageInNameOrder() throws Exception {
        Provider.contacts.add(new String[]{"Zaid", "07701111111"}); Provider.contacts.add(new String[]{"Ali", "07702222222"});
        device.contacts();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity.web).getLastEvaluatedJavascript().startsWith("window.onMegaContacts"));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("window.onMegaContacts([{\"name\":\"Ali\",\"number\":\"07702222222\"},{\"name\":\"Zaid\",\"number\":\"07701111111\"}])", script("window.onMegaContacts"));
    }

    @Test public void chosenDocumentReachesThePageAsADataUrl() throws Exception {
        byte[] pdf = "%PDF-1.4 proof".getBytes();
        device.chooseDocument();
        Intent picker = picked();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file("proof.pdf", "application/pdf", pdf)));
        assertEquals("window.onMegaDocument(" + JSONObject.quote("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP)) + ")", script("window.onMegaDocument"));
        device.chooseDocument();
        shadowOf(activity).receiveResult(picked(), Activity.RESULT_OK, new Intent().setData(file("notes.txt", "text/plain", "notes".getBytes())));
        await(() -> "Choose a PDF/JPEG/PNG smaller than 100 MB".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void exportWritesTheChosenFileOrNothingWhenCancelled() throws Exception {
        device.exportDocument("my statement.html", "<p>statement</p>", "st-1");
        Intent dialog = picked();
        assertEquals("my_statement.html", dialog.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = file("out.html", "text/html", new byte[0]);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(target));
        assertEquals("window.onMegaExported(\"st-1\")", script("window.onMegaExported"));
        assertEquals("<p>statement</p>", new String(Files.readAllBytes(new File(Provider.dir, "out.html").toPath())));
        device.exportDocument("again.html", "<p>other</p>", "st-2");
        shadowOf(activity).receiveResult(picked(), Activity.RESULT_CANCELED, null);
        assertEquals("", activity.exportText);
        assertEquals("<p>statement</p>", new String(Files.readAllBytes(new File(Provider.dir, "out.html").toPath())));
    }

    @Test public void copyTextFillsTheClipboardUpTo1000Characters() throws Exception {
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        device.copyText("07701000000");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07701000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        device.copyText("x".repeat(1001));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07701000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void chosenPhotoIsShrunkAndTurnedUpright() throws Exception {
        Bitmap wide = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream(); wide.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri photo = file("photo.jpg", "image/jpeg", jpeg.toByteArray());
        ExifInterface exif = new ExifInterface(new File(Provider.dir, "photo.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)); exif.saveAttributes();
        device.choosePhoto();
        shadowOf(activity).receiveResult(picked(), Activity.RESULT_OK, new Intent().setData(photo));
        String s = script("window.receiveProfilePhoto");
        String url = new JSONObject("{\"u\":" + s.substring(s.indexOf('(') + 1, s.length() - 1) + "}").getString("u");
        assertTrue(url.startsWith("data:image/jpeg;base64,"));
        byte[] shrunk = Base64.decode(url.substring(23), Base64.DEFAULT);
        Bitmap result = BitmapFactory.decodeByteArray(shrunk, 0, shrunk.length);
        assertTrue(result.getWidth() + "x" + result.getHeight(), result.getHeight() <= 768 && result.getHeight() > result.getWidth());
        device.choosePhoto();
        shadowOf(activity).receiveResult(picked(), Activity.RESULT_CANCELED, null);
        assertEquals("window.onPhotoCancelled && window.onPhotoCancelled()", script("window.onPhotoCancelled"));
    }

    @Test public void backClosesOnlyWhenThePageAnswersFalse() {
        activity.onBackPressed();
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void appLockHidesThePageWhenStoppedAndVisibilityReachesThePage() throws Exception {
        SharedPreferences security = activity.getSharedPreferences("mega_prod_security", Activity.MODE_PRIVATE);
        security.edit().putBoolean("lock", true).apply();
        controller.pause();
        assertEquals("window.onMorganVisibility && window.onMorganVisibility(false)", shadowOf(activity.web).getLastEvaluatedJavascript());
        controller.stop();
        assertEquals(View.INVISIBLE, activity.web.getVisibility());
        assertEquals(View.VISIBLE, activity.retryUnlock.getVisibility());
        controller.restart().start().resume();
        assertEquals("window.onMorganVisibility && window.onMorganVisibility(true)", shadowOf(activity.web).getLastEvaluatedJavascript());
    }
}
