/*
 * Hosts a local HTML page in a WebView and acts as its native side: the page calls the
 * NativeActions methods registered as MorganDevice, and answers come back through window functions
 * run with evaluateJavascript. Network actions are queued on one worker thread, sent to the api
 * client by action name, and returned to window.onMorganApi with the caller's id as {ok, data} or
 * {ok:false, status, error}. Pickers, the QR scanner and the save dialog use request codes 71 to
 * 74 and are handled in onActivityResult, while the contacts permission uses code 75. An optional
 * device-credential lock, stored as the "lock" preference, hides the page until the user
 * authenticates, and the prompting, choosing and unlocked flags decide when to ask again.
 */
package com.valmedex.transaction;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.ContactsContract;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Called only from the apiWorker thread, so its calls never overlap.
     */
    final SupabaseClient api = new SupabaseClient();
    /**
     * One thread runs API calls in submission order, so a request finishes before the next one
     * starts.
     */
    final ExecutorService apiWorker = Executors.newSingleThreadExecutor();
    SharedPreferences prefs; WebView web; FrameLayout root; Button retryUnlock;
    /**
     * True while a biometric prompt is showing; unlock returns at once when it is set, so no
     * second prompt can open.
     */
    boolean prompting = false;
    /**
     * True while this activity has started a picker, the scanner or the save dialog, so onStop
     * keeps the unlocked state and the user is not locked out on return.
     */
    boolean choosing = false;
    /**
     * Set by a successful prompt and cleared in onStop, so the lock is only asked for again after
     * the app really leaves the screen.
     */
    boolean unlocked = false;
    /**
     * Holds the export content and id between exportDocument and the save dialog result, because
     * startActivityForResult returns before the user picks a file.
     */
    String exportText = ""; String exportId = "";

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        PushManager.setup(this);
        api.configure(getApplicationContext());
        // Holds the "lock" flag that turns on the unlock prompt at resume.
        prefs = getSharedPreferences("mega_prod_security", MODE_PRIVATE);
        web = new WebView(this);
        web.setBackgroundColor(0xfff7f3e9);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setAllowFileAccessFromFileURLs(false);
        web.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The page sees these methods as window.MorganDevice.
        web.addJavascriptInterface(new NativeActions(), "MorganDevice");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // A launch from a notification carries this extra; it is removed before the page
                // is called so a later page load does not fire the tap handler again.
                if (getIntent().getBooleanExtra("mega_notification", false)) {
                    getIntent().removeExtra("mega_notification");
                    web.evaluateJavascript("window.onMegaNotificationTap && window.onMegaNotificationTap()", null);
                }
            }
            // Returning true stops the WebView from following any link, so it stays on the local
            // page.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        root = new FrameLayout(this);
        root.addView(web);
        // Hidden until showLocked; a tap asks for the device credential again without turning the
        // lock on.
        retryUnlock = new Button(this); retryUnlock.setText("Unlock MEGA S"); retryUnlock.setOnClickListener(v -> unlock(false));
        root.addView(retryUnlock,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER)); retryUnlock.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later the root is padded by the system bars, display cutout and
            // keyboard, and the insets are consumed so the WebView does not apply them a second
            // time.
            getWindow().setDecorFitsSystemWindows(false); root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets m = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                v.setPadding(m.left, m.top, m.right, m.bottom); return WindowInsets.CONSUMED;
            });
        } else root.setFitsSystemWindows(true);
        setContentView(root); root.requestApplyInsets();
        // On Android 13 and later the system back gesture goes through this callback, so both
        // paths reach the same page-driven back logic.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> onBackPressed());
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see this launch.
        setIntent(intent);
        if (intent.getBooleanExtra("mega_notification", false)) {
            intent.removeExtra("mega_notification");
            web.evaluateJavascript("window.onMegaNotificationTap && window.onMegaNotificationTap()", null);
        }
    }

    @Override
    public void onBackPressed() {
        // The script result comes back as JSON text, so the activity finishes only when the page
        // has no appBack or appBack returns false exactly; any other value, including null, keeps
        // the app open.
        web.evaluateJavascript("typeof appBack==='function' ? appBack() : false", value -> {
            if ("false".equals(value)) finish();
        });
    }

    void message(String text){runOnUiThread(()->Toast.makeText(this,text,Toast.LENGTH_LONG).show());}
    /**
     * Hides the page without removing it, so its state survives until the user unlocks.
     */
    void showLocked(){web.setVisibility(View.INVISIBLE);retryUnlock.setVisibility(View.VISIBLE);} 
    /**
     * With enable true the user is turning the lock on, and a failed or cancelled prompt just
     * shows the page again; with false the lock is already on, and a failure leaves the locked
     * screen.
     */
    void unlock(boolean enable){
        if(prompting)return;
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P){message("Device unlock requires Android 9 or later in this version.");return;}
        prompting=true;web.setVisibility(View.INVISIBLE);
        BiometricPrompt.Builder builder=new BiometricPrompt.Builder(this).setTitle("Unlock MEGA S").setSubtitle("Confirm with your phone security");
        // Android 11 and later allow strong biometrics or the device PIN, pattern or password;
        // Android 10 allows the device credential; Android 9 needs an explicit Cancel button,
        // which restores the view the same way an error does.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG|BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) builder.setDeviceCredentialAllowed(true);
        else builder.setNegativeButton("Cancel",getMainExecutor(),(d,w)->{prompting=false;if(enable)web.setVisibility(View.VISIBLE);else showLocked();});
        BiometricPrompt prompt=builder.build();
        prompt.authenticate(new CancellationSignal(),getMainExecutor(),new BiometricPrompt.AuthenticationCallback(){
            @Override public void onAuthenticationError(int code, CharSequence error){prompting=false;message(error.toString());if(enable)web.setVisibility(View.VISIBLE);else showLocked();}
            // Only a successful prompt with enable true saves the lock preference, so turning the
            // lock on needs one successful authentication.
            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result){prompting=false;unlocked=true;if(enable)prefs.edit().putBoolean("lock",true).apply();retryUnlock.setVisibility(View.GONE);web.setVisibility(View.VISIBLE);message("Wallet unlocked");}
        });
    }
    @Override protected void onPause(){
        // Tells the page it is leaving the screen; the check guards the page before it exists.
        if(web!=null) web.evaluateJavascript("window.onMorganVisibility && window.onMorganVisibility(false)",null);
        super.onPause();
    }
    @Override protected void onResume(){
        super.onResume();
        if(web!=null)web.evaluateJavascript("window.onMorganVisibility && window.onMorganVisibility(true)",null);
        // Asks again only when the lock is on, this session is not already unlocked, and no picker
        // is in progress.
        if(web!=null&&prefs.getBoolean("lock",false)&&!unlocked&&!choosing)unlock(false);
    }
    /**
     * The prompting and choosing checks keep the unlocked state while a system prompt or picker
     * covers this activity; otherwise leaving the app clears it and hides the page if the lock is
     * on.
     */
    @Override protected void onStop(){super.onStop();if(!choosing&&!prompting){unlocked=false;if(prefs.getBoolean("lock",false))showLocked();}}
    /**
     * Runs on the UI thread because evaluateJavascript must be called there. The action is quoted
     * as a string and the response is inserted as a JSON literal, giving, for example,
     * onMorganApi("login",7,{"ok":true,"data":{...}}).
     */
    void apiResult(String action,int id,JSONObject response){
        runOnUiThread(()->{
            // A successful state load is when the notification permission request is made, through
            // PushManager.askOnce.
            if("state".equals(action)&&response.optBoolean("ok")) PushManager.askOnce(this);
            // Tasks queued before onDestroy still finish, so the page is called only while the
            // activity is alive.
            if(!isFinishing()&&!isDestroyed())web.evaluateJavascript("window.onMorganApi("+JSONObject.quote(action)+","+id+","+response.toString()+")",null);
        });
    }
    /**
     * identifier and password are used only by recover, signup and login; every other action reads
     * just data.
     */
    void apiTask(String action,int id,String identifier,String password,String data){
        apiWorker.execute(()->{
            JSONObject result=new JSONObject();
            try{
                JSONObject reply;
                // Each action name maps to one api call, and its reply becomes the data field.
                if(action.equals("restore"))reply=api.restore();
                else if(action.equals("mega"))reply=api.mega(data);
                else if(action.equals("createQr"))reply=api.createQr(data);
                else if(action.equals("lookupQr"))reply=api.lookupQr(data);
                else if(action.equals("payQr"))reply=api.payQr(data);
                else if(action.equals("instructions"))reply=api.instructions(data);
                else if(action.equals("proof"))reply=api.uploadProof(data);
                else if(action.equals("exchange"))reply=api.submitExchange(data);
                else if(action.equals("withdrawal"))reply=api.submitWithdrawal(data);
                else if(action.equals("recover"))reply=api.recover(identifier);
                else if(action.equals("resetPassword"))reply=api.resetPassword(data);
                else if(action.equals("signup"))reply=api.signup(identifier,password,data);
                else if(action.equals("login"))reply=api.login(identifier,password);
                else if(action.equals("state"))reply=api.state();
                else if(action.equals("deposit"))reply=api.submitDeposit(data);
                else if(action.equals("profile"))reply=api.saveProfile(data);
                // any other action signs the user out
                else{api.logout();reply=new JSONObject();}
                // Reached only when the call returned, so ok true always comes with the reply
                // under data.
                result.put("ok",true).put("data",reply);
            }catch(Exception e){
                // ApiError supplies its status and message; any other failure gets status 0 and a
                // generic connection message. The inner try is there because put can throw a
                // checked JSONException.
                try{result.put("ok",false).put("status",e instanceof SupabaseClient.ApiError?((SupabaseClient.ApiError)e).status:0).put("error",e instanceof SupabaseClient.ApiError?e.getMessage():"Unable to connect. Check your internet connection and try again.");}
                catch(Exception ignored){}
            }
            apiResult(action,id,result);
        });
    }
    /**
     * Stops new tasks; tasks already queued still run, and apiResult skips the page once the
     * activity is destroyed.
     */
    @Override protected void onDestroy(){apiWorker.shutdown();super.onDestroy();}

    /**
     * These methods run on the WebView's bridge thread, not the UI thread, so anything touching
     * views or starting activities goes through runOnUiThread, while API actions go straight to
     * the worker queue.
     */
    public class NativeActions {
        @JavascriptInterface public void mega(int id,String data){apiTask("mega",id,null,null,data);}
        /**
         * When permission is already granted, contacts are read at once; otherwise the result
         * arrives in onRequestPermissionsResult under code 75.
         */
        @JavascriptInterface public void contacts(){runOnUiThread(()->{if(checkSelfPermission(Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_GRANTED)readContacts();else requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},75);});}
        /**
         * The picker offers only PDF, JPEG and PNG, and the result is checked again by MIME type
         * under request code 73.
         */
        @JavascriptInterface public void chooseDocument(){runOnUiThread(()->{try{choosing=true;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("*/*");i.putExtra(Intent.EXTRA_MIME_TYPES,new String[]{"application/pdf","image/jpeg","image/png"});startActivityForResult(i,73);}catch(Exception e){choosing=false;message("Document picker unavailable");}});}
        /**
         * Content over 6,000,000 characters is ignored silently. The suggested file name keeps
         * only letters, digits, dot, underscore and hyphen, so "my file (1).html" becomes
         * "my_file__1_.html".
         */
        @JavascriptInterface public void exportDocument(String name,String content,String identifier){if(content==null||content.length()>6000000)return;runOnUiThread(()->{try{exportText=content;exportId=identifier;choosing=true;Intent i=new Intent(Intent.ACTION_CREATE_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("text/html");i.putExtra(Intent.EXTRA_TITLE,name.replaceAll("[^a-zA-Z0-9_.-]","_"));startActivityForResult(i,74);}catch(Exception e){choosing=false;exportText="";message("Save dialog unavailable");}});}
        @JavascriptInterface public void restoreSession(int id){apiTask("restore",id,null,null,null);}
        @JavascriptInterface public void createQr(int id,String data){apiTask("createQr",id,null,null,data);}
        @JavascriptInterface public void lookupQr(int id,String data){apiTask("lookupQr",id,null,null,data);}
        @JavascriptInterface public void payQr(int id,String data){apiTask("payQr",id,null,null,data);}
        /**
         * The scanner returns its text in the "qr" extra under request code 72.
         */
        @JavascriptInterface public void scanQr(){runOnUiThread(()->{choosing=true;startActivityForResult(new Intent(MainActivity.this,QrScanActivity.class),72);});}
        @JavascriptInterface public void getInstructions(int id,String data){apiTask("instructions",id,null,null,data);}
        @JavascriptInterface public void uploadProof(int id,String data){apiTask("proof",id,null,null,data);}
        @JavascriptInterface public void submitExchange(int id,String data){apiTask("exchange",id,null,null,data);}
        @JavascriptInterface public void submitWithdrawal(int id,String data){apiTask("withdrawal",id,null,null,data);}
        @JavascriptInterface public void recover(int id,String email){apiTask("recover",id,email,null,null);}
        @JavascriptInterface public void resetPassword(int id,String data){apiTask("resetPassword",id,null,null,data);}
        /**
         * The phone number travels as username; the onboarding argument carries the details as JSON.
         */
        @JavascriptInterface public void signup(int id,String username,String password,String onboarding){apiTask("signup",id,username,password,onboarding);}
        @JavascriptInterface public void login(int id,String username,String password){apiTask("login",id,username,password,null);}
        @JavascriptInterface public void loadState(int id){apiTask("state",id,null,null,null);}
        @JavascriptInterface public void saveProfile(int id,String data){apiTask("profile",id,null,null,data);}
        @JavascriptInterface public void submitDeposit(int id,String data){apiTask("deposit",id,null,null,data);}
        /**
         * "logout" has no branch of its own in apiTask, so it reaches the final branch that signs
         * out and answers with an empty object.
         */
        @JavascriptInterface public void logout(int id){apiTask("logout",id,null,null,null);}
        /**
         * Text over 1000 characters is ignored without a message.
         */
        @JavascriptInterface public void copyText(String text){if(text==null||text.length()>1000)return;runOnUiThread(()->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("MEGA S receiving address",text));message("Address copied");});}
        @JavascriptInterface public void choosePhoto(){runOnUiThread(()->{try{choosing=true;Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT);i.addCategory(Intent.CATEGORY_OPENABLE);i.setType("image/*");startActivityForResult(i,71);}catch(Exception e){choosing=false;message("No gallery picker is available.");}});}
        @JavascriptInterface public void enableNotifications(){runOnUiThread(()->PushManager.enable(MainActivity.this));}
        /**
         * Passes enable true so a successful prompt turns the lock on.
         */
        @JavascriptInterface public void enableUnlock(){runOnUiThread(()->unlock(true));}
    }

    /**
     * Reads on a new thread so a large contact list does not block the UI. Each phone row becomes
     * {name, number} in display-name order, so a contact with two numbers appears twice.
     */
    void readContacts() {
        new Thread(() -> {
            JSONArray contacts = new JSONArray();
            try (Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC")) {
                if (cursor != null) while (cursor.moveToNext()) contacts.put(new JSONObject().put("name", cursor.getString(0)).put("number", cursor.getString(1)));
            } catch (Exception error) {
                // On failure the page still receives whatever rows were read before it, possibly
                // an empty array.
                message("Contacts unavailable. You can add a number manually.");
            }
            String json = contacts.toString();
            runOnUiThread(() -> web.evaluateJavascript("window.onMegaContacts(" + json + ")", null));
        }).start();
    }
    /**
     * Contacts are read only when the first requested permission was granted; a denial sends
     * nothing to the page.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] grant){super.onRequestPermissionsResult(code,permissions,grant);if(code==75&&grant.length>0&&grant[0]==PackageManager.PERMISSION_GRANTED)readContacts();}

    @Override protected void onActivityResult(int request,int result,Intent data){
        super.onActivityResult(request,result,data);
        if(request==74){
            // The stored content is taken and cleared before the result is checked, so a cancelled
            // dialog also drops it.
            choosing=false;final String content=exportText;final String identifier=exportId;exportText="";exportId="";
            if(result!=RESULT_OK||data==null)return;final Uri uri=data.getData();
            // Writes the text as UTF-8 on a background thread, then tells the page which export
            // finished by its identifier.
            new Thread(()->{try(OutputStream out=getContentResolver().openOutputStream(uri)){out.write(content.getBytes(StandardCharsets.UTF_8));runOnUiThread(()->web.evaluateJavascript("window.onMegaExported("+JSONObject.quote(identifier)+")",null));}catch(Exception e){message("File could not be saved");}}).start();
            return;
        }
        if(request==73){
            choosing=false;if(result!=RESULT_OK||data==null)return;final Uri uri=data.getData();
            new Thread(()->{try(InputStream in=getContentResolver().openInputStream(uri)){
                // A type the resolver cannot give, or any type outside the three allowed, fails
                // with the same size-and-type message.
                String type=getContentResolver().getType(uri);if(!Arrays.asList("application/pdf","image/jpeg","image/png").contains(type))throw new IOException();
                // Reads in 8 KB chunks and stops once the total passes 100,000,000 bytes; the
                // Base64 data URL built next is about a third larger.
                ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] buffer=new byte[8192];int n;while((n=in.read(buffer))!=-1){out.write(buffer,0,n);if(out.size()>100000000)throw new IOException();}
                String document="data:"+type+";base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);
                // The script is built here too, so running out of memory on a large file is caught below.
                String script="window.onMegaDocument("+JSONObject.quote(document)+")";runOnUiThread(()->web.evaluateJavascript(script,null));
            }catch(Exception|OutOfMemoryError e){message("Choose a PDF/JPEG/PNG smaller than 100 MB");}}).start();
            return;
        }
        // The scanned text is passed to the page quoted as a JSON string.
        if(request==72){choosing=false;if(result==RESULT_OK&&data!=null){String value=data.getStringExtra("qr");web.evaluateJavascript("window.onQrScanned("+JSONObject.quote(value)+")",null);}return;}
        if(request==71){
            choosing=false;
            // The page is told about a cancelled or empty pick so it can reset its photo control.
            if(result!=RESULT_OK||data==null){web.evaluateJavascript("window.onPhotoCancelled && window.onPhotoCancelled()",null);return;}
            new Thread(()->{try{
                // First pass reads only the image size; each later step opens a new stream because
                // a stream can be read just once.
                BitmapFactory.Options bounds=new BitmapFactory.Options();bounds.inJustDecodeBounds=true;
                try(InputStream in=getContentResolver().openInputStream(data.getData())){BitmapFactory.decodeStream(in,null,bounds);}
                if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IOException();
                // Doubles the sample size until the longer side divided by it is at most 768; a
                // 4000x3000 photo gives 4000, 2000, 1000, then 500 at scale 8, so about 500x375 is
                // decoded.
                BitmapFactory.Options options=new BitmapFactory.Options();int scale=1;while(Math.max(bounds.outWidth,bounds.outHeight)/scale>768)scale*=2;
                options.inSampleSize=scale;Bitmap bitmap;try(InputStream in=getContentResolver().openInputStream(data.getData())){bitmap=BitmapFactory.decodeStream(in,null,options);}
                if(bitmap==null)throw new IOException();
                // unreadable EXIF data leaves the photo unrotated
                int orientation=ExifInterface.ORIENTATION_NORMAL;
                // A third stream reads the EXIF orientation tag.
                try(InputStream in=getContentResolver().openInputStream(data.getData())){orientation=new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);}catch(Exception ignored){}
                Matrix matrix=new Matrix();
                // Builds the transform that undoes the stored orientation; transpose and
                // transverse are a quarter turn followed by a horizontal mirror.
                switch(orientation){
                    case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1,1); break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1,-1); break;
                    case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1,1); break;
                    case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1,1); break;
                }
                // createBitmap may return the same bitmap, so the source is recycled only when a
                // new one was made.
                if(!matrix.isIdentity()){Bitmap oriented=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);if(oriented!=bitmap)bitmap.recycle();bitmap=oriented;}
                // The result is re-encoded as JPEG at quality 85 whatever the source format was,
                // and the bitmap is freed once the bytes are written.
                ByteArrayOutputStream out=new ByteArrayOutputStream();bitmap.compress(Bitmap.CompressFormat.JPEG,85,out);bitmap.recycle();
                String photo="data:image/jpeg;base64,"+Base64.encodeToString(out.toByteArray(),Base64.NO_WRAP);
                runOnUiThread(()->web.evaluateJavascript("window.receiveProfilePhoto("+JSONObject.quote(photo)+")",null));
            }catch(Exception e){message("Couldn't open this photo. Please choose another image.");}}).start();
        }
    }
}
