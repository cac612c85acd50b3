/*
 * Unlocks the app with a drawn pattern, choosing between two checks by
 * LoginActivity.algorithmVersion. On "S256" the pattern is checked against the decrypted static
 * LoginActivity.mac and salt, and a match opens OtpActivity. On any other version it is checked
 * against values in the "le_authentication" preferences, and a match offers a server upgrade that
 * registers a new device id. upgradeAlgorithm runs on worker threads and reports through
 * updateHandler, which closes the progress dialog and then goes to OtpActivity, offers a retry, or
 * wipes stored data and returns to LoginActivity. In parallel, onCreate goes through
 * DummyContactWrapper to insertDummyContact, which loads update info in the background and can
 * raise an update dialog through deviceRetryHandler.
 */
package com.lenovo.otp.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lenovo.otp.R;
import com.lenovo.otp.android.lock.LockPatternView;
import com.lenovo.otp.android.tools.ActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.liubing17.le_authen.tools.BaseTools;
import util.ApiClient;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import util.Logger;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import security.CipherUtil;
import security.CryptoUtil;
import device.DeviceInfo;
import security.HashUtil;

/**
 * The three interfaces supply the pattern callbacks, the insertDummyContact callback reached
 * through DummyContactWrapper, and permission results; of the pattern callbacks only
 * onPatternDetected does any work.
 */
public class LockActivity extends AppCompatActivity implements LockPatternView.OnPatternListener, DummyContactWrapper.InsertDummyContact, ActivityCompat.OnRequestPermissionsResultCallback {
    private LockPatternView lockPatternView;
    private TextView headTextView = null;
    private UpdateInfoTools updateInfoTools;
    private UpdateInfo updateInfo;
    /**
     * Set by showProgress when an upgrade request starts and dismissed by updateHandler on any
     * result message; null until the first upgrade.
     */
    private ProgressDialog progressDialog;

    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The text comes from the message bundle's "message" key: what 0 and 1 show a
            // cancelable alert, what 2 a progress dialog, and any other value returns without
            // showing anything.
            String text = (String) message.getData().get("message");
            if (message.what == 0) {
                new AlertDialog.Builder(LockActivity.this).setCancelable(true).setMessage(text).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                            }
                        }.start();
                    }
                }).show();
            } else if (message.what == 1) {
                new AlertDialog.Builder(LockActivity.this).setCancelable(true).setMessage(text).setPositiveButton(R.string.ok, null).show();
            } else {
                if (message.what != 2) {
                    return;
                }
                // This dialog is kept only in a local variable, apart from the progressDialog
                // field that updateHandler dismisses.
                ProgressDialog progressDialog = new ProgressDialog(LockActivity.this);
                progressDialog.setMessage(text);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }
    };

    /**
     * This handler passes itself to showUpdateDialog and acts only while an update is needed.
     * updateInfoTools must already be set by insertDummyContact when a message arrives.
     */
    private Handler loginRetryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (LockActivity.this.updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(LockActivity.this.updateInfo, LockActivity.this, LockActivity.this.updateInfoTools, LockActivity.this.loginRetryHandler);
            }
        }
    };

    // what: 0 = upgrade done, 1 = rejected by the server, 2 = empty or unreadable server response
    private Handler updateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Every result first closes the spinner from showProgress; the null check covers a
            // message that arrives when no upgrade has shown one.
            if (LockActivity.this.progressDialog != null) {
                LockActivity.this.progressDialog.dismiss();
            }
            // Success: the new credentials are already saved, so OK opens OtpActivity and closes
            // the lock screen; the dialog cannot be cancelled.
            if (message.what == 0) {
                LockActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(LockActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.algorithm_update_msg_3).setCancelable(false).setPositiveButton(LockActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Intent intent = new Intent(LockActivity.this, OtpActivity.class);
                                LockActivity.this.startActivity(intent);
                                LockActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                                LockActivity.this.finish();
                            }
                        }).show();
                    }
                });
                return;
            }
            // what 2 continues below, what 1 skips ahead to the reset at the end of the method,
            // and any other value does nothing.
            if (message.what != 1) {
                if (message.what != 2) {
                    return;
                }
                // OK retries on a new thread. The "le_authentication" values are read again and
                // passed along with the static lockPattern, so a retry uses what is stored at that
                // moment, not the values from the first attempt.
                new AlertDialog.Builder(LockActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.algorithm_update_msg_2).setCancelable(false).setPositiveButton(LockActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                                CryptoUtil cryptoUtil = CryptoUtil.getInstance();
                                SharedPreferences sharedPreferences = LockActivity.this.getSharedPreferences("le_authentication", MODE_PRIVATE);
                                String itCode = sharedPreferences.getString("itCode_key", null);
                                String token = sharedPreferences.getString("token_key", null);
                                String mac = sharedPreferences.getString("mac", null);
                                String wk = sharedPreferences.getString("wk", null);
                                String newMac = sharedPreferences.getString("newmac", null);
                                String deviceId = sharedPreferences.getString("deviceId_key", null);
                                LockActivity.this.upgradeAlgorithm(LockActivity.this, LoginActivity.lockPattern, itCode, token, mac, wk, newMac, deviceId, cryptoUtil);
                            }
                        }.start();
                    }
                }).show();
                return;
            }
            // Rejected: OK wipes both preference files, assigns a fresh LoginActivity.uuid so the
            // next login uses a new device id, and sends the user back to LoginActivity.
            LockActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(LockActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.algorithm_update_error_1).setCancelable(false).setPositiveButton(LockActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            SharedPreferences authentication = LockActivity.this.getSharedPreferences("le_authentication", MODE_PRIVATE);
                            if (authentication != null) {
                                authentication.edit().clear().apply();
                            }
                            SharedPreferences algorithmData = LockActivity.this.getSharedPreferences("le_algorithm_data", MODE_PRIVATE);
                            if (algorithmData != null) {
                                algorithmData.edit().clear().apply();
                            }
                            LoginActivity.uuid = BaseTools.generateDeviceId();
                            Intent intent = new Intent(LockActivity.this, LoginActivity.class);
                            LockActivity.this.startActivity(intent);
                            LockActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                            LockActivity.this.finish();
                        }
                    }).show();
                }
            });
        }
    };

    /**
     * This works like loginRetryHandler, but its first message comes from insertDummyContact once a
     * session exists.
     */
    private final Handler deviceRetryHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (LockActivity.this.updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(LockActivity.this.updateInfo, LockActivity.this, LockActivity.this.updateInfoTools, LockActivity.this.deviceRetryHandler);
            }
        }
    };

    /**
     * Signs the user out: empties both preference files through their editors, removes the
     * matching files under dataDir/shared_prefs, resets LoginActivity.username and status, and
     * restarts at LoginActivity. The cancel menu item calls it on a worker thread.
     */
    private void clearLocalData() {
        SharedPreferences algorithmData = getSharedPreferences("le_algorithm_data", MODE_PRIVATE);
        if (algorithmData != null) {
            algorithmData.edit().clear().apply();
        }
        SharedPreferences authentication = getSharedPreferences("le_authentication", MODE_PRIVATE);
        if (authentication != null) {
            authentication.edit().clear().apply();
        }
        // Each file name is used exactly as written; the exists check skips a name that matches no
        // file.
        File file = new File(getApplicationInfo().dataDir + "/shared_prefs", "le_algorithm_data");
        if (file.exists()) {
            file.delete();
        }
        File file2 = new File(getApplicationInfo().dataDir + "/shared_prefs", "itcode.xml");
        if (file2.exists()) {
            file2.delete();
        }
        File file3 = new File(getApplicationInfo().dataDir + "/shared_prefs", "le_authentication");
        if (file3.exists()) {
            file3.delete();
        }
        LoginActivity.username = "";
        LoginActivity.status = 0;
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
        finish();
    }

    /**
     * Keeps the dialog in the field so updateHandler can dismiss it later; a second call replaces
     * the reference to the earlier dialog. upgradeAlgorithm runs on a worker thread and therefore
     * calls this through runOnUiThread.
     */
    private void showProgress(Activity activity, String message) {
        this.progressDialog = new ProgressDialog(activity);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    // Registers a new device id with the server and stores the returned credentials.
    final void upgradeAlgorithm(Activity activity, String pattern, String itCode, String token, String mac, String wk, String newMac, String oldDeviceId, CryptoUtil cryptoUtil) {
        // If itCode, token, mac or wk is null the method returns at once, with no progress dialog
        // and no handler message, so nothing visible happens.
        if (itCode != null && token != null && mac != null && wk != null) {
            // The new id is generated before the request so the server receives both the old id
            // from "deviceId_key" and the new one. It becomes LoginActivity.uuid only on
            // success.
            String newDeviceId = BaseTools.generateDeviceId();
            // Callers are UpgradeThread and the retry thread, so the dialog is posted to the main
            // thread while the request below runs on this one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LockActivity.this.showProgress(LockActivity.this, getString(R.string.algorithm_update_msg));
                }
            });
            try {
                // The request returns its response as a String, so the code after it reads the
                // server reply in order on this worker thread.
                ApiClient apiClient = ApiClient.getInstance(activity);
                HashMap<String, String> headers = new HashMap<>(1);
                headers.put("Client-Mac", DeviceInfo.getMacAddress());
                JSONObject body = new JSONObject();
                body.put("username", itCode);
                body.put("olddeviceid", oldDeviceId);
                body.put("newdeviceid", newDeviceId);
                // clienttime is the getTime value divided by 1000 with long integer division, e.g.
                // 1700000000999 becomes 1700000000.
                body.put("clienttime", DeviceInfo.getDate(0).getTime() / 1000L);
                String response = apiClient.request("https://otp.provider.example/otp-register-service/upgrade", "POST", headers, body);
                // A null or whitespace-only reply, e.g. "   ", counts as empty and leads to the
                // retry dialog.
                if (response == null || response.trim().length() <= 0) {
                    Message message = this.updateHandler.obtainMessage();
                    message.what = 2;
                    this.updateHandler.sendMessage(message);
                    return;
                }
                // A body that is not valid JSON throws here and, through the catch, also leads to
                // the retry dialog.
                JSONObject result = new JSONObject(response);
                // Only the exact string "200200" in "code" counts as success; any other code gives
                // what 1, while a missing "code" throws and gives what 2 instead.
                if (!"200200".equals(result.getString("code"))) {
                    Message message = this.updateHandler.obtainMessage();
                    message.what = 1;
                    this.updateHandler.sendMessage(message);
                    return;
                }
                // A missing "data", "vcode" or "tokenid" throws JSONException, which offers the
                // retry (what 2) as an empty body does.
                JSONObject data = result.getJSONObject("data");
                String vcode = data.getString("vcode");
                String tokenId = data.getString("tokenid");
                // The static login fields are set before the success message is sent, so they
                // already hold the new values when updateHandler handles what 0.
                LoginActivity.verifyCode = vcode;
                LoginActivity.uuid = newDeviceId;
                LoginActivity.tokenId = tokenId;
                LoginActivity.username = itCode;
                // saveUpgradeResult runs on this worker thread with the drawn pattern, the new
                // device id and token before success is reported.
                cryptoUtil.saveUpgradeResult(this, pattern, itCode, newDeviceId, tokenId);
                Message message = this.updateHandler.obtainMessage();
                message.what = 0;
                this.updateHandler.sendMessage(message);
            } catch (JSONException e) {
                Logger.error("LockActivity", e);
                // JSON failures from building the body, parsing the reply or reading its fields
                // all end here as what 2.
                this.updateHandler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onPatternCleared() {
    }

    @Override
    public void onPatternStart() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        PackageInfo packageInfo;
        super.onCreate(bundle);
        // Without the launch flag no layout is set, and lockPatternView and
        // headTextView stay null.
        if (!com.lenovo.liubing17.le_authen.MainActivity.strFlag) {
            return;
        }
        setContentView(R.layout.activity_lock);
        PackageManager packageManager = getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("LockActivity", e);
            packageInfo = null;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        toolbar.setTitle(getString(R.string.app_name_v) + packageInfo.versionName);
        toolbar.setLogo(ContextCompat.getDrawable(this, android.R.drawable.ic_lock_idle_lock));
        setSupportActionBar(toolbar);
        ActivityManager.getInstance().addActivity(this);
        this.lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
        this.headTextView = (TextView) findViewById(R.id.textHead);
        this.lockPatternView.setOnPatternListener(this);
        ArrayList permissions = new ArrayList();
        // Request code 121 is the only one insertDummyContact acts on. The permission list is
        // passed empty.
        new DummyContactWrapper().insertDummyContactWrapper(getBaseContext(), this, permissions, 121);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lock_activity, menu);
        // Changing the pattern is enabled only on "S256", matching LockModifyActivity, which
        // checks the pattern against the S256 mac and salt.
        if (!"S256".equals(LoginActivity.algorithmVersion)) {
            menu.findItem(R.id.menu_modifyPassword).setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The event still goes to super after finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // Cancel first asks for confirmation; OK then runs clearLocalData on a new thread, which
        // ends at LoginActivity.
        if (itemId == R.id.menu_cancel) {
            BaseTools.showMessageOKCancel(this, getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    new Thread() {
                        @Override
                        public void run() {
                            LockActivity.this.clearLocalData();
                        }
                    }.start();
                }
            });
        } else if (itemId == R.id.menu_modifyPassword) {
            // Opens the pattern-change screen and closes this one; its Up button reopens
            // LockActivity.
            Intent intent = new Intent(this, LockModifyActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Integer> deniedPermissions = new ArrayMap<>();
        // permissions and grantResults are read at the same index. E.g. ["A","B"] with [GRANTED,
        // DENIED] puts only "B" in the map, so the toast shows and insertDummyContact is not
        // called.
        for (int i = 0; i < permissions.length; i++) {
            // Any result other than PERMISSION_GRANTED marks the permission as denied.
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.put(permissions[i], grantResults[i]);
            }
        }
        // An empty result, such as when no permissions were requested, has no denials and goes
        // straight to insertDummyContact.
        if (deniedPermissions.size() > 0) {
            Toast.makeText(this, R.string.permission_deny_alert, Toast.LENGTH_LONG).show();
        } else {
            insertDummyContact(requestCode);
        }
    }

    @Override
    public void onPatternDetected(List list) {
        // The string form goes into the static LoginActivity.lockPattern before any check, and the
        // upgrade threads read it from there later; the view is cleared at once.
        LoginActivity.lockPattern = LockPatternView.patternToString(list);
        this.lockPatternView.clearPattern();
        // Any version other than "S256", null included, takes the older path, which must upgrade
        // before OtpActivity can be reached.
        if (!"S256".equals(LoginActivity.algorithmVersion)) {
            CryptoUtil cryptoUtil = CryptoUtil.getInstance();
            SharedPreferences sharedPreferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
            if (sharedPreferences != null) {
                String itCode = sharedPreferences.getString("itCode_key", null);
                String token = sharedPreferences.getString("token_key", null);
                String mac = sharedPreferences.getString("mac", null);
                String wk = sharedPreferences.getString("wk", null);
                String newMac = sharedPreferences.getString("newmac", null);
                String deviceId = sharedPreferences.getString("deviceId_key", null);
                // The pattern counts as correct when it matches the stored "mac" value. The
                // dialog's OK button then starts the upgrade with the values read here.
                if (mac != null ? HashUtil.verify(LoginActivity.lockPattern, mac) : newMac != null ? CryptoUtil.getInstance().hash(LoginActivity.lockPattern).equals(newMac) : false) {
                    new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.algorithm_update_msg_2).setCancelable(false).setPositiveButton(getString(R.string.ok), new UpgradeClickListener(this, itCode, token, mac, wk, newMac, deviceId, cryptoUtil)).show();
                    return;
                }
                // Wrong pattern: the view shows the error mode and message, and the user can draw
                // again.
                this.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                this.headTextView.setText(R.string.lockPattern_error);
                this.lockPatternView.clearPattern();
                return;
            }
            // Reached only when getSharedPreferences returned null. Unlike updateHandler's reset,
            // OK wipes both files with commit() and returns to LoginActivity without assigning a
            // new uuid.
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(R.string.algorithm_update_error_1).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    SharedPreferences authentication = LockActivity.this.getSharedPreferences("le_authentication", MODE_PRIVATE);
                    if (authentication != null) {
                        authentication.edit().clear().commit();
                    }
                    SharedPreferences algorithmData = LockActivity.this.getSharedPreferences("le_algorithm_data", MODE_PRIVATE);
                    if (algorithmData != null) {
                        algorithmData.edit().clear().commit();
                    }
                    Intent intent = new Intent(LockActivity.this, LoginActivity.class);
                    LockActivity.this.startActivity(intent);
                    LockActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    LockActivity.this.finish();
                }
            }).show();
            return;
        }
        // S256 path: the pattern is checked against LoginActivity.mac and salt after
        // CipherUtil.decrypt; a match opens OtpActivity and closes the lock screen.
        if (CryptoUtil.verifyPattern(LoginActivity.lockPattern, CipherUtil.decrypt(LoginActivity.mac), CipherUtil.decrypt(LoginActivity.salt))) {
            startActivity(new Intent(getApplication().getApplicationContext(), OtpActivity.class));
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
            finish();
            return;
        }
        // A mismatch is handled the same way as on the older path.
        this.lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
        this.headTextView.setText(R.string.lockPattern_error);
        this.lockPatternView.clearPattern();
    }

    @Override
    public void onPatternCellAdded(List list) {
    }

    @Override
    public void insertDummyContact(int requestCode) {
        // Any request code other than 121 is ignored.
        if (requestCode == 121) {
            // UpdateInfoTools and the session are fetched off the main thread. A non-null session
            // starts deviceRetryHandler on the main thread, and failures are only logged.
            new Thread() {
                @Override
                public void run() {
                    try {
                        // These fields are written on the worker thread and read later by
                        // deviceRetryHandler on the main thread; getUpdateInfo needs the tools
                        // fetched on the line before.
                        LockActivity.this.updateInfoTools = UpdateInfoTools.getUpdateInfoTools(LockActivity.this);
                        LockActivity.this.updateInfo = LockActivity.this.updateInfoTools.getUpdateInfo(LockActivity.this);
                        // A null updateInfo sends no message, so no update dialog appears.
                        if (LockActivity.this.updateInfo != null) {
                            LockActivity.this.deviceRetryHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Logger.error("LockActivity", e);
                    }
                }
            }.start();
        }
    }
}
