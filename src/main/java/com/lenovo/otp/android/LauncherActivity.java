/*
 * Shows a splash screen, records the app version and, after 1.5 seconds, decides which screen
 * comes next. A timer task copies stored account and key data from private preferences into static
 * fields of LoginActivity, falling back to a saved login code. It then opens LockActivity when a
 * user name was found and LoginActivity otherwise. If the stored key data is incomplete, it shows
 * an error and opens LoginActivity. The task also passes request code 111 to DummyContactWrapper,
 * and onRequestPermissionsResult warns when a result for that code contains a denied permission.
 */
package com.lenovo.otp.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.lenovo.otp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import com.lenovo.liubing17.le_authen.tools.BaseTools;
import util.Logger;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;

@SuppressLint("NewApi")
public class LauncherActivity extends AppCompatActivity {
    private static final String TAG = LauncherActivity.class.getName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        //Hide the navigation and status bars
        final View decorView = getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(flags);
        supportRequestWindowFeature(1);
        PackageManager manager = getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            // The app's versionName gets an AN prefix, so versionName 2.1 becomes AN2.1. If the
            // lookup fails, the error is logged and appVersion keeps its previous value.
            LoginActivity.appVersion = "AN" + info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG,e);
        }
        setContentView(R.layout.activity_launch);
        // This is set before any other screen opens, because GuideActivity and HelpCenterActivity
        // build nothing while the flag is false.
        com.lenovo.liubing17.le_authen.MainActivity.strFlag = true;

        Timer openSplash = new Timer();
        TimerTask gotoLoginActivity = new TimerTask() {
            @Override
            public void run() {
                // The one task is running: the timer's thread ends once it returns.
                openSplash.cancel();
                List permission = new ArrayList<>();
                DummyContactWrapper requester = new DummyContactWrapper();
                // Request code 111 is the code that onRequestPermissionsResult below checks.
                requester.insertDummyContactWrapper(LauncherActivity.this, LauncherActivity.this, permission, 111);
                SharedPreferences saved = getSharedPreferences("le_authentication", MODE_PRIVATE);
                String itCode = saved.getString("itCode_key", null);

                //Stored algorithm data takes precedence over the saved login code
                SharedPreferences safe = getSharedPreferences("le_algorithm_data", MODE_PRIVATE);
                String userName = safe.getString("itcode",null);
                // A non-empty itcode in the algorithm data wins even when itCode_key is also
                // saved. Only on this path is algorithmVersion set to S256.
                if(userName!=null && userName.length()>0){
                    String uuid = safe.getString("uuid",null);
                    String version = safe.getString("version",null);
                    String mac = safe.getString("mac",null);
                    String tokenid = safe.getString("tokenid",null);
                    String salt = safe.getString("salt",null);
                    String otpkey = safe.getString("otpkey",null);
                    String tag = safe.getString("tag",null);

                    LoginActivity.uuid = uuid;
                    LoginActivity.mac = mac;
                    LoginActivity.tokenId =  tokenid;
                    LoginActivity.salt = salt;
                    LoginActivity.otpKey = otpkey;
                    LoginActivity.tag = tag;
                    LoginActivity.username = userName;
                    LoginActivity.algorithmVersion = "S256";

                    // mac, salt, tokenId, otpKey and tag must all be present; uuid is not checked
                    // because it is generated below when missing. On failure, both the UUID step
                    // and LockActivity are skipped.
                    if(LoginActivity.mac==null || LoginActivity.salt==null || LoginActivity.tokenId==null || LoginActivity.otpKey==null || LoginActivity.tag==null){
                        // A toast has to be shown from the main thread, but this task runs on the
                        // timer's thread.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                Toast.makeText(LauncherActivity.this, getString(R.string.algorithm_data_error_1), Toast.LENGTH_SHORT).show();
                            }
                        });
                        //Go to Login Activity
                        Intent i = new Intent(LauncherActivity.this, LoginActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left);
                        finish();
                        return;
                    }
                }else if (itCode!=null && itCode.length()>0) {
                    // Only the saved login code exists, so algorithmVersion becomes S128 and that
                    // code is used as the user name.
                    LoginActivity.algorithmVersion = "S128";
                    userName = itCode;
                }else{
                    userName = "";
                }
                //生成UUID
                if (LoginActivity.uuid == null || LoginActivity.uuid.length() == 0) {
                    LoginActivity.uuid = BaseTools.generateDeviceId();
                }
                // An empty user name means neither preference file held one, for example on a
                // first launch with nothing saved, and leads to LoginActivity. Any other name
                // leads to LockActivity.
                Intent i = "".equals(userName)?(new Intent(LauncherActivity.this, LoginActivity.class)):(new Intent(LauncherActivity.this, LockActivity.class));
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_in_left);
                finish();

            }
        };
        // The task runs once, 1500 ms after onCreate, on the timer's own background thread.
        openSplash.schedule(gotoLoginActivity, 1500);

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 111) {
            Map<String, Integer> perms = new ArrayMap<>();

            // grantResults is parallel to permissions, and only denied entries are kept. An empty
            // result, as when the request is cancelled, shows no alert.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                    perms.put(permissions[i], grantResults[i]);
            }
            // Alert if any permission was denied
            if (perms.size() > 0) {
                Toast.makeText(this, R.string.permission_deny_alert, Toast.LENGTH_LONG)
                        .show();

            }
        }
    }
}
