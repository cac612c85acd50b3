/*
 * Shows a launch screen for one second, then, on a timer thread, moves any credentials left in the
 * older "itcode" preference file into "le_authentication" and picks the next screen. The migration
 * rebuilds the stored pattern hash ("mac") and a work key ("wk") through OtpManager, and the work
 * key needs the device id. insertDummyContact puts that id into MainActivity.deviceId and
 * "deviceId_key", either directly or once the storage permission request is answered in
 * onRequestPermissionsResult. Routing then reads only "le_authentication": with no itCode or no
 * "mac" it opens MainActivity, and with both it opens the pattern check in LockActivity.
 */
package com.lenovo.liubing17.le_authen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.collection.ArrayMap;
import androidx.appcompat.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页面
 */
@SuppressLint("NewApi")
public class LauncherActivity extends AppCompatActivity implements DummyContactWrapper.InsertDummyContact {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // LockActivity and LockModifyActivity build their screens only while this flag is true, so
        // it is set before either can be started from here.
        MainActivity.strFlag = true;
        Timer timer = new Timer();
        // Runs on the Timer's own thread, not the UI thread, so the preference reads, commits and
        // activity starts below all happen there.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The one task is running: the timer's thread ends once it returns.
                timer.cancel();
                SharedPreferences oldData = getSharedPreferences("itcode", MODE_PRIVATE);
                String oldItCodeStr = oldData.getString("itcode_key", null);
                String oldLockPattenStr = oldData.getString("lock_key", null);
                String oldActiveCode = oldData.getString("activeCode_key", null);
                String oldToken = oldData.getString("token_key", null);
                // Migration runs only when all four old values exist; if any one is missing, the
                // old file is left as it is and routing reads only the new file.
                if (oldItCodeStr != null && oldLockPattenStr != null && oldToken != null && oldActiveCode != null) {
                    List<String> permissionsList = new ArrayList<String>();
                    permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    DummyContactWrapper dummyContactWrapper = new DummyContactWrapper();
                    // The request may show a dialog, which only the UI thread can.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dummyContactWrapper.insertDummyContactWrapper(LauncherActivity.this, LauncherActivity.this, permissionsList, 111);
                        }
                    });
                    SharedPreferences newData = getSharedPreferences("le_authentication", MODE_PRIVATE);
                    SharedPreferences.Editor editor = newData.edit();
                    // The key changes from "itcode_key" to "itCode_key"; the routing below and
                    // LockActivity read the new spelling.
                    editor.putString("itCode_key", oldItCodeStr);
                    editor.putString("token_key", oldToken);
                    // The work key needs the device id now, whether or not the request is answered yet.
                    if (MainActivity.deviceId == null) {
                        insertDummyContact(111);
                    }
                    String wk = OtpManager.getIntst().getWKRes(oldLockPattenStr, oldItCodeStr, MainActivity.deviceId, oldActiveCode);
                    // Only the hash of the pattern is kept under "mac"; LockActivity hashes each
                    // drawn pattern the same way and compares the two.
                    String mac = OtpManager.getIntst().getPinMd5(oldLockPattenStr);
                    editor.putString("mac", mac);
                    editor.putString("wk", wk);
                    // The new values are committed before the old file is cleared, so a stop
                    // between the two leaves the old data in place to migrate again on the next
                    // launch.
                    editor.commit();
                    oldData.edit().clear().commit();
                }
                SharedPreferences itCodePreFer = getSharedPreferences("le_authentication", MODE_PRIVATE);
                String itCodeStr = itCodePreFer.getString("itCode_key", null);
                itCodePreFer.getBoolean("isFirst_key", true);
                // 如果没有itcode则为第一次，启动主页
                if (itCodeStr == null || itCodeStr.equals("")) {
                    Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // 如果有itcode则看是否存在点阵密码，有则自动校验，没有则重新导向注册页面
                    // 读取点阵密码

                    String lockPattenString = itCodePreFer.getString("mac", null);
                    if (lockPattenString == null || lockPattenString.length() == 0) {
                        Intent intent = new Intent(LauncherActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(LauncherActivity.this, LockActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };
        // The one-second delay keeps the launch layout on screen before routing.
        timer.schedule(task, 1000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 111, the one used for the storage request in onCreate, is handled; any
        // other code is ignored.
        switch (requestCode) {
            case 111:
                Map<String, Integer> perms = new ArrayMap<String, Integer>();
                // Only denied entries are collected: for permissions [WRITE_EXTERNAL_STORAGE] with
                // grantResults [PERMISSION_DENIED] the map holds one entry and the toast shows;
                // with all granted it stays empty and the device id is read.
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        perms.put(permissions[i], grantResults[i]);
                }
                if (perms.size() > 0) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_LONG).show();
                } else {
                    insertDummyContact(requestCode);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void insertDummyContact(int requestCode) {
        switch (requestCode) {
            case 111:
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(getBaseContext().TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                // Falls back to the Settings.Secure ANDROID_ID when the telephony id is null.
                if (deviceId == null) {
                    deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
                // Left-pads with zeros to 40 characters: a 16-character id gets 24 leading zeros,
                // and an id of 40 or more characters is kept as it is.
                while (deviceId.length() < 40) {
                    deviceId = "0" + deviceId;
                }
                SharedPreferences sharedPreferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("deviceId_key", deviceId);
                // The static copy is what the migration in onCreate passes to getWKRes; the stored
                // copy is read by LockActivity's cancel menu.
                MainActivity.deviceId = deviceId;
                editor.commit();
                break;
            default:
                break;
        }

    }
}
