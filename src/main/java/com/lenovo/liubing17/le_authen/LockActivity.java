/*
 * Checks the user's unlock pattern and offers ways to leave the enrolled state. The pattern drawn
 * on LockPatternView is turned into a string, kept raw in MainActivity.pin, hashed with
 * OtpManager.getPinMd5 and compared with the "mac" hash read in onCreate; a match opens
 * OtpActivity. The cancel menu and reSetUserOnClick ask for confirmation first. Then they either
 * unregister on a worker thread through cancel, which posts to the server and clears local data on
 * success, or just drop local values and return to MainActivity. cancel reports errors by handing
 * its text and mHandler to BaseTools.showThreadAlertDialog.
 */
package com.lenovo.liubing17.le_authen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.lenovo.otp.android.lock.LockPatternView;
import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.otp.android.tools.ActivityManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LockActivity extends AppCompatActivity implements
        LockPatternView.OnPatternListener {
    private static final String TAG = "LockActivity";

    private List<LockPatternView.Cell> lockPattern;
    private Context mContext;
    /**
     * Stored hash from "mac", read once in onCreate and compared against the hash of every drawn
     * pattern.
     */
    private String patternString;
    /**
     * Assigned only when the cancel menu item is chosen; cancel writes through it, so it has to be
     * set before cancel runs.
     */
    private SharedPreferences sharedPreferences;

    private LockPatternView lockPatternView;
    private TextView textHead;
    /**
     * Created by mHandler for message what 2.
     */
    private ProgressDialog progressDialog;

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When MainActivity.strFlag is false, nothing below runs and no layout is set;
        // LauncherActivity sets it true before routing here.
        if (MainActivity.strFlag) {
            // 读取点阵密码
            patternString = getSharedPreferences("le_authentication", MODE_PRIVATE).getString("mac", null);

            // Only a missing value closes the screen at once; an empty string still shows the
            // pattern view.
            if (patternString == null) {
                
                finish();
            } else {
                
                setContentView(R.layout.activity_lock);
                toolbar = (Toolbar) findViewById(R.id.app_toolbar);
                toolbar.setTitle(getString(R.string.app_name));
                toolbar.setLogo(ContextCompat.getDrawable(this, android.R.drawable.ic_lock_idle_lock));
                setSupportActionBar(toolbar);
                ActivityManager.getInstance().addActivity(this);
                lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
                textHead = (TextView) findViewById(R.id.textHead);
                // 添加完成事件的监听器
                lockPatternView.setOnPatternListener(this);

                // Application context, used later by the non-SMS reset dialog to build its intent.
                mContext = getApplicationContext();

            }
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and still passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_lock_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_cancel) {
            // This assignment is what lets cancel, started from the SMS branch below, write to the
            // same preferences.
            sharedPreferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
            BaseTools.showMessageOKCancel(this, getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String registrationMethod = sharedPreferences.getString("registrationMethod_key", null);
                    // Only accounts registered by "SMS" are unregistered on the server; any other
                    // value, or none, only blanks "itCode_key" locally, which LauncherActivity
                    // treats as a first start.
                    if (registrationMethod != null && registrationMethod.equals("SMS")) {
                        // The server call runs off the UI thread; values missing from storage
                        // reach cancel as empty strings.
                        new Thread() {
                            @Override
                            public void run() {
                                String itCode = sharedPreferences.getString("itCode_key", "");
                                String token = sharedPreferences.getString("token_key", "");
                                String deviceId = sharedPreferences.getString("deviceId_key", "");
                                cancel(itCode, token, deviceId);
                            }
                        }.start();
                    } else {
                        sharedPreferences.edit().putString("itCode_key", "").commit();
                        Intent intent = new Intent(LockActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            });
        } else if (id == R.id.menu_modifyPassword) {
            // Unlike setPinOnClick, this keeps the lock screen in the back stack.
            Intent intent = new Intent(this, LockModifyActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Created on the UI thread together with the activity, so handleMessage runs there and may
     * build dialogs for work done on worker threads.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Each message carries its text in the data bundle under "message"; what 0 and 1 show
            // it in an alert, what 2 in a progress dialog, and other values are ignored.
            String string = (String) msg.getData().get("message");
            switch (msg.what) {
                case 0:
                    new AlertDialog.Builder(LockActivity.this)
                            .setCancelable(true)
                            .setMessage(string)
                            .setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            new Thread() {
                                                public void run() {
                                                }
                                            }.start();
                                        }
                                    }).show();
                    break;
                case 1:
                    new AlertDialog.Builder(LockActivity.this)
                            .setCancelable(true)
                            .setMessage(string)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
                case 2:
                    // The dialog is kept in the field; back can dismiss it, but a touch outside
                    // cannot.
                    progressDialog = new ProgressDialog(LockActivity.this);
                    progressDialog.setMessage(string);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    break;
                default:
                    break;
            }
        }

        ;
    };


    /**
     * Unregisters the account on the server, and both callers run it on a worker thread. A null or
     * blank reply is reported as a network failure, and unparsable JSON as an unknown error. Any
     * code other than the two accepted ones is reported as a failed logout. Each report goes to
     * BaseTools.showThreadAlertDialog together with mHandler and 1.
     */
    private void cancel(String itCode, String token, String deviceId) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("username", itCode);
        data.put("token", token);
        data.put("deviceid", deviceId);
        String url = "https://otp.vendor.example/otp/client/otp!cancel.action";
        String resultStr = HttpsTool.getHttpsTool(this).sendByHttps(url, data);

        if (resultStr != null && resultStr.trim().length() > 0) {
            String returnCode = null;
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                // getString throws JSONException when return_code is absent, so that case also
                // ends in the unknown-error branch.
                returnCode = jsonObject.getString("return_code");
            } catch (JSONException e) {
                BaseTools.showThreadAlertDialog(this, getString(R.string.tip_unknown_error), mHandler,
                        1);
                return;
            }
            // Either of the two accepted codes counts as success and wipes local registration
            // data.
            if (returnCode != null && (returnCode.equals("0")
                    || returnCode.equals("-6010010"))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // On commit, clear is applied before the puts whatever order they were called in,
                // so isFirst_key survives as the only stored entry.
                editor.clear();
                editor.putBoolean("isFirst_key", false);
                editor.commit();
                Intent intent = new Intent(LockActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                BaseTools.showThreadAlertDialog(this, getString(R.string.tip_logout_failed), mHandler,
                        1);
            }
        } else {
            BaseTools.showThreadAlertDialog(this, getString(R.string.tip_disconnected_network), mHandler,
                    1);
        }
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternDetected");

        // The raw pattern string is stored in MainActivity.pin before hashing; only the hash is
        // compared with patternString.
        String res = LockPatternView.patternToString(pattern);
        MainActivity.pin = res;
        res = OtpManager.getIntst().getPinMd5(res);
        // Equal hashes open OtpActivity and close this screen. Otherwise the view shows its wrong
        // state, the error text is set and the drawn cells are cleared so the user can try again.
        if (res.equals(patternString)) {
            Intent intent = new Intent(getApplication()
                    .getApplicationContext(), OtpActivity.class);
            startActivity(intent);
            finish();
        } else {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            textHead.setText(R.string.lockPattern_error);
            lockPatternView.clearPattern();
        }
    }

    /**
     * reSetUser事件
     */
    public void reSetUserOnClick(View v) {
        // Reads the registration method afresh from storage rather than through the
        // sharedPreferences field.
        String registrationMethod = getSharedPreferences("le_authentication", MODE_PRIVATE).getString("registrationMethod_key", null);
        if (registrationMethod != null && registrationMethod.equals("SMS")) {
            new AlertDialog.Builder(LockActivity.this)
                    .setMessage(R.string.tip_cancel)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The SMS branch unregisters on a worker thread; a missing
                                    // itCode or token is passed on as null.
                                    new Thread() {
                                        public void run() {
                                            SharedPreferences preferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
                                            String itCode = preferences.getString("itCode_key", null);
                                            String token = preferences.getString("token_key", null);
                                            // The device id is rebuilt the same way
                                            // LauncherActivity.insertDummyContact does it, with
                                            // the ANDROID_ID fallback and zero-padding to 40
                                            // characters, instead of being read from
                                            // "deviceId_key".
                                            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                                            String deviceId = tm.getDeviceId();
                                            if (deviceId == null) {
                                                deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                                            }
                                            while (deviceId.length() < 40) {
                                                deviceId = "0" + deviceId;
                                            }
                                            cancel(itCode, token, deviceId);
                                        }
                                    }.start();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
        } else {
            new AlertDialog.Builder(LockActivity.this)
                    .setMessage(R.string.tip_cancel)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SharedPreferences itcodePreFer = getSharedPreferences("le_authentication", MODE_PRIVATE);
                                    // Only the pattern hash is blanked while itCode and token
                                    // stay, and on the next launch LauncherActivity sends an empty
                                    // "mac" to MainActivity.
                                    itcodePreFer.edit().putString("mac", "").commit();
                                    Intent intent = new Intent(mContext,
                                            MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).show();
        }
    }

    public void cancle(String itCode, String deviceId, String token) {
    }

    /**
     * Opens the pattern change flow and closes the lock screen, so the current pattern must be
     * drawn again in LockModifyActivity.
     */
    public void setPinOnClick(View v) {
        Intent intent = new Intent(getApplication()
                .getApplicationContext(), LockModifyActivity.class);
        startActivity(intent);
        finish();
    }
}
