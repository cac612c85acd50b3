/*
 * Runs the sign-in and activation screen: it hosts a welcome or login fragment and a navigation
 * drawer, and it shows the dialogs that start activation by SMS or by email once the login
 * fragment calls startVerification. Login results live in public static fields, and worker threads
 * hand back to main-looper handlers, which show the dialogs. On creation it issues a permission
 * request with code 121; when every permission is granted, onRequestPermissionsResult calls
 * insertDummyContact, which fetches update info in the background and passes it to authHandler.
 * The drawer's update item repeats this flow with code 111 and updateHandler. Email activation
 * stores identity values in preferences and moves on to lock setup, while SMS activation opens
 * SmsCodeActivity for a result.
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
import android.util.ArrayMap;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;
import com.lenovo.otp.R;
import com.lenovo.otp.android.tools.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import device.DeviceInfo;
import fragments.LoginFragment;
import fragments.WelcomeFragment;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import util.ApiClient;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import util.Logger;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;

/**
 * Implements four callbacks: startVerification for the login fragment, drawer item selection,
 * insertDummyContact for the permission wrapper, and the platform permission result, which leads
 * back into insertDummyContact.
 */
public class LoginActivity extends AppCompatActivity implements LoginFragment.FragmentActionListener, NavigationView.OnNavigationItemSelectedListener, DummyContactWrapper.InsertDummyContact, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = LoginActivity.class.getName();
    /**
     * These session and account values are public static, so any class can reach them and they
     * outlive a single instance of this activity; a value from an earlier login stays until
     * something overwrites it.
     */
    public static String username;
    /**
     * Set to 0 when the SMS send fails and when email activation succeeds.
     */
    public static int status;
    public static String phoneNo;
    public static boolean updateDisabled;
    public static String accessToken;
    public static boolean loginFlag;
    public static boolean sessionFlag;
    public static String verifyCode;
    public static String accountInfo;
    public static String uuid;
    public static String sessionInfo;
    public static String profileInfo;
    public static String tokenId;
    public static String contactInfo;
    public static String serverInfo;
    public static String clientInfo;
    public static String registerInfo;
    public static String extraInfo;
    public static boolean activated;
    public static int errorCount;
    public static String appVersion;
    public static String mac;
    public static String salt;
    public static String otpKey;
    public static String tag;
    public static String algorithmVersion;
    public static String lockPattern;

    /**
     * Time in milliseconds of the last back press that showed the exit toast; onBackPressed
     * compares it against a 2000 ms window.
     */
    private long lastBackPressTime = 0;
    /**
     * When true, leaving needs two back presses within 2000 ms; showLoginFragment clears it so the
     * next back press pops the login fragment, and onBackPressed sets it back to true at that
     * point.
     */
    public static boolean doubleBackToExit = true;
    /**
     * A new wrapper is created for each permission request, at launch and from the drawer's update
     * item.
     */
    private DummyContactWrapper permissionRequester;
    /**
     * Both update fields are written on worker threads in insertDummyContact before a handler
     * message is sent, so the handlers read values that are already set.
     */
    private UpdateInfoTools updateInfoTools;
    private UpdateInfo updateInfo;
    /**
     * One shared progress dialog; showProgress reuses it while it is showing, and each network
     * thread dismisses it in its finally block.
     */
    private ProgressDialog progressDialog;

    /**
     * Handles the manual update check (request code 111): it shows the update dialog when one is
     * needed and otherwise tells the user the app is current, so a manual check always gives
     * feedback once update info exists.
     */
    private final Handler updateHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, LoginActivity.this, updateInfoTools, updateHandler);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage(LoginActivity.this.getString(R.string.tip_latest_version));
                builder.setPositiveButton(LoginActivity.this.getString(R.string.ok), null);
                builder.create().show();
            }
        }
    };

    /**
     * Maps a numeric server error code to a string resource; any code without a case falls back to
     * tip_password_error. For example, 201001 and 201004 both give client_mac_error_1, 202006 and
     * 202007 both give captchaCodeError, and 202010 or an unlisted 999999 gives the default text.
     */
    private String errorMessage(int errorCode) {
        String message = getString(R.string.tip_password_error);
        switch (errorCode) {
            case 201001: {
                message = getString(R.string.client_mac_error_1);
                break;
            }
            case 201004: {
                message = getString(R.string.client_mac_error_1);
                break;
            }
            case 201003: {
                message = getString(R.string.client_mac_error_2);
                break;
            }
            case 201005: {
                message = getString(R.string.jwt_error_1);
                break;
            }
            case 202002: {
                message = getString(R.string.illegal_username_or_password);
                break;
            }
            case 202003: {
                message = getString(R.string.captchaCodeTimeOut);
                break;
            }
            case 202005: {
                message = getString(R.string.captchaCodeSessLock);
                break;
            }
            case 202006: {
                message = getString(R.string.captchaCodeError);
                break;
            }
            case 202007: {
                message = getString(R.string.captchaCodeError);
                break;
            }
            case 202008: {
                message = getString(R.string.tip_error_too_many_10);
                break;
            }
            case 202009: {
                message = getString(R.string.no_manager);
                break;
            }
            case 202010: {
                message = getString(R.string.tip_password_error);
                break;
            }
            case 202011: {
                message = getString(R.string.tip_employee_error);
                break;
            }
        }
        return message;
    }

    /**
     * Receives the alerts that worker threads post through BaseTools.showThreadAlertDialog with
     * what 0, and shows the text stored under "message" in the bundle; any other what value is
     * ignored.
     */
    private Handler errorHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    String message = (String) bundle.get("message");
                    new AlertDialog.Builder(LoginActivity.this)
                            .setCancelable(true)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
            }
        }
    };

    /**
     * Asks the user to confirm an SMS to the masked phone number. The dialog can't be cancelled,
     * so the user must pick: Cancel returns to the login fragment, while OK sends the code request
     * in the background and opens SmsCodeActivity at once, without waiting for the response.
     */
    private final Handler smsSentHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(LoginActivity.this.getString(R.string.tip_send_sms_head) + ": ****" + phoneNo + LoginActivity.this.getString(R.string.tip_send_sms_tail))
                    .setCancelable(false)
                    .setNegativeButton(LoginActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.this.showLoginFragment();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(LoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The request runs on its own thread because Android forbids network
                            // I/O on the main thread; UI work inside it goes back through
                            // runOnUiThread or errorHandler.
                            new Thread() {
                                public void run() {
                                    ApiClient apiClient = ApiClient.getInstance(LoginActivity.this);
                                    Map<String, String> headers = new HashMap(2);
                                    headers.put("Client-Mac", DeviceInfo.getMacAddress());
                                    // The bearer token comes from the static accessToken field and
                                    // is sent as it stands.
                                    headers.put("Authorization", "Bearer " + accessToken);
                                    JSONObject jsonObject = new JSONObject();
                                    try {
                                        // The progress dialog must be created on the main thread,
                                        // so it is posted there before the request starts.
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                LoginActivity.this.showProgress(LoginActivity.this, getString(R.string.loading));
                                            }
                                        });
                                        jsonObject.put("username", username);
                                        jsonObject.put("tokenid", tokenId);
                                        String str = apiClient.request("https://otp.example/otp-register-service/sendSMSCode", "POST", headers, jsonObject);
                                        // A null or blank response counts as an unknown error, not
                                        // as success.
                                        if (str != null && str.trim().length() > 0) {
                                            Logger.debug(LoginActivity.TAG, str);
                                            JSONObject result = new JSONObject(str);
                                            String code = result.getString("code");
                                            // Only the code string "200200" counts as success; any
                                            // other code resets status and is shown through
                                            // errorMessage, e.g. "202003" shows the
                                            // captchaCodeTimeOut text.
                                            if (!"200200".equals(code)) {
                                                LoginActivity.status = 0;
                                                String message = LoginActivity.this.errorMessage(Integer.valueOf(code));
                                                BaseTools.showThreadAlertDialog(LoginActivity.this, message, LoginActivity.this.errorHandler, 0);
                                            }
                                        } else {
                                            BaseTools.showThreadAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.tip_unknown_error), LoginActivity.this.errorHandler, 0);
                                        }
                                    } catch (JSONException e) {
                                        Logger.error(LoginActivity.TAG, e);
                                        BaseTools.showThreadAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.tip_unknown_error), LoginActivity.this.errorHandler, 0);
                                    } finally {
                                        // Posted after the runnable that shows the dialog.
                                        runOnUiThread(() -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }.start();
                            // This starts straight after the thread is launched, so
                            // SmsCodeActivity opens while the request may still be running; it
                            // gets the phone number under "phoneNo" and returns its result to
                            // request code 1.
                            Bundle bundle = new Bundle();
                            bundle.putString("phoneNo", phoneNo);
                            Intent intent = new Intent(LoginActivity.this, SmsCodeActivity.class);
                            intent.putExtras(bundle);
                            LoginActivity.this.startActivityForResult(intent, 1);
                            LoginActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                        }
                    })
                    .show();
        }
    };

    /**
     * Asks the user to confirm activation by email. On OK a background request runs; if it
     * succeeds, the identity values are saved and the flow moves on to lock setup, and if it
     * fails, the server message is shown. A blank response does nothing beyond dismissing the
     * progress dialog.
     */
    private Handler emailSentHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            new AlertDialog.Builder(LoginActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(R.string.reg_by_email)
                    .setCancelable(false)
                    .setNegativeButton(LoginActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            LoginActivity.this.showLoginFragment();
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(LoginActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread() {
                                public void run() {
                                    ApiClient apiClient = ApiClient.getInstance(LoginActivity.this);
                                    Map<String, String> headers = new HashMap(2);
                                    headers.put("Client-Mac", DeviceInfo.getMacAddress());
                                    headers.put("Authorization", "Bearer " + accessToken);
                                    JSONObject jsonObject = new JSONObject();
                                    String responseStr;
                                    JSONObject result;
                                    String message;
                                    String code;
                                    try {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                LoginActivity.this.showProgress(LoginActivity.this, getString(R.string.loading));
                                            }
                                        });
                                        jsonObject.put("username", username);
                                        jsonObject.put("tokenid", tokenId);
                                        responseStr = apiClient.request("https://otp.example/otp-register-service/activateEMail", "POST", headers, jsonObject);
                                        if (responseStr != null && responseStr.trim().length() > 0) {
                                            result = new JSONObject(responseStr);
                                            message = result.getString("message");
                                            code = result.getString("code");
                                            // On success this activation is finished:
                                            // registerByEmail is cleared so the next login
                                            // defaults to SMS, and the vcode from the response's
                                            // data object is kept in verifyCode.
                                            if ("200200".equals(code)) {
                                                LoginActivity.status = 0;
                                                LoginFragment.registerByEmail = false;
                                                LoginActivity.verifyCode = (result.getJSONObject("data")).getString("vcode");
                                                // Saves itcode, uuid and tokenid to the private
                                                // "le_algorithm_data" preferences; apply writes them
                                                // asynchronously, before this activity finishes.
                                                SharedPreferences preferences = LoginActivity.this.getSharedPreferences("le_algorithm_data", MODE_PRIVATE);
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("itcode", LoginActivity.username);
                                                editor.putString("uuid", LoginActivity.uuid);
                                                editor.putString("tokenid", tokenId);
                                                editor.apply();

                                                Intent intent = new Intent(LoginActivity.this, LockSetupActivity.class);
                                                LoginActivity.this.startActivity(intent);
                                                LoginActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                                                // Finishing here removes the login screen, so back
                                                // from lock setup doesn't return to it.
                                                LoginActivity.this.finish();
                                            } else {
                                                // The server message is shown with the raw code
                                                // appended, e.g. a message followed by 202003, and
                                                // not through errorMessage.
                                                BaseTools.showThreadAlertDialog(LoginActivity.this, message + code, LoginActivity.this.errorHandler, 0);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        Logger.error(LoginActivity.TAG, e);
                                        BaseTools.showThreadAlertDialog(LoginActivity.this, LoginActivity.this.getString(R.string.tip_unknown_error), LoginActivity.this.errorHandler, 0);
                                    } finally {
                                        // Posted after the runnable that shows the dialog.
                                        runOnUiThread(() -> {
                                            if (progressDialog != null && progressDialog.isShowing()) {
                                                progressDialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }.start();
                        }
                    })
                    .show();
        }
    };

    /**
     * Returns early while a dialog is already showing, so calls from both network paths never
     * stack dialogs; the dialog can be dismissed with back but not by touching outside it.
     */
    private void showProgress(Activity activity, String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Handles the automatic check run at launch (request code 121): unlike updateHandler it stays
     * silent when no update is needed and only shows the update dialog.
     */
    private final Handler authHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if (!updateInfoTools.isNeedUpdate()) {
                return;
            }
            BaseTools.showUpdateDialog(updateInfo, LoginActivity.this, updateInfoTools, authHandler);
        }
    };

    /**
     * Help center opens 300 ms later from a Timer thread and then finishes this activity. The
     * drawer is closed for every item, and returning true marks the item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_help_center) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(LoginActivity.this, HelpCenterActivity.class);
                    LoginActivity.this.startActivity(intent);
                    LoginActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    finish();
                }
            };
            // A daemon timer thread doesn't keep the process alive by itself; a new Timer is
            // created on each selection.
            Timer timer = new Timer(true);
            timer.schedule(task, 300);
        } else if (id == R.id.nav_Check_for_update) {
            // The update check is skipped entirely while an update downloads. Request code 111
            // routes the granted result to updateHandler.
            if (!com.lenovo.liubing17.le_authen.MainActivity.isUpdate) {
                List<String> permissionList = new ArrayList();
                permissionRequester =  new DummyContactWrapper();
                permissionRequester.insertDummyContactWrapper(getBaseContext(), this, permissionList, 111);
            }
        }
        // Runs for every item, including one the checks above don't handle.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(8388611);
        return true;
    }

    /**
     * Checks in order: with no drawer in the layout, normal back; if the drawer is open, it is
     * closed; if doubleBackToExit is false (login fragment shown), the flag is reset and back pops
     * the fragment; otherwise two presses are needed. Trace: a press at 10000 ms with last 0 shows
     * the toast and stores 10000; a press at 11500 (gap 1500 ≤ 2000) exits; a press at 12500
     * instead (gap 2500) only shows the toast again.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer == null) {
            super.onBackPressed();
        } else if (drawer.isDrawerOpen(8388611)) {
            drawer.closeDrawer(8388611);
        } else if (!doubleBackToExit) {
            doubleBackToExit = true;
            super.onBackPressed();
        } else if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            lastBackPressTime = System.currentTimeMillis();
            Toast.makeText(this, LoginActivity.this.getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
        } else super.onBackPressed();
    }

    /**
     * setContentView must come before the findViewById calls. The activity registers with
     * ActivityManager, wires the drawer toggle and this class as the item listener, picks the
     * first fragment, and then starts the launch permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toolbar toolbar;
        PackageInfo packageInfo = null;
        PackageManager packageManager;
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_login);
        toolbar = findViewById(R.id.app_toolbar);
        packageManager = this.getPackageManager();
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(LoginActivity.TAG, e);
        }
        // The title is the app_name_v string followed by the installed versionName.
        toolbar.setTitle(getString(R.string.app_name_v) + packageInfo.versionName);
        this.setSupportActionBar(toolbar);
        ActivityManager.getInstance().addActivity(this);
        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = this.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // This local status shadows the static status field; only an "action" extra equal to
        // "smserror" skips the welcome fragment, and a null extra shows welcome.
        String status = this.getIntent().getStringExtra("action");
        if (status == null || !status.equals("smserror")) {
            showWelcomeFragment();
        } else {
            showLoginFragment();
        }
        List<String> permissionList = new ArrayList();
        permissionRequester = new DummyContactWrapper();
        permissionRequester.insertDummyContactWrapper(getBaseContext(), this, permissionList, 121);
    }

    /**
     * If any permission has a nonzero grant result (not PERMISSION_GRANTED), the whole request is
     * treated as denied. A toast is shown and insertDummyContact is skipped. An empty result
     * array counts as granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Map<String, Integer> denyMap = new ArrayMap();
        // Collects each denied permission with its result; the request code is only used once
        // nothing has been denied.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != 0) {
                denyMap.put(permissions[i], grantResults[i]);
            }
        }
        if (denyMap.size() > 0) {
            Toast.makeText(this, R.string.permission_deny_alert, Toast.LENGTH_LONG).show();
            return;
        }
        insertDummyContact(requestCode);
    }

    /**
     * Chooses the update flow by request code: 121 leads to authHandler, which is silent unless an
     * update is needed, and 111 leads to updateHandler; other codes do nothing. In both flows a
     * null updateInfo sends no message, so nothing is shown, and exceptions are only logged.
     */
    @Override
    public void insertDummyContact(int requestCode) {
        if (requestCode == 121) {
            new Thread() {
                public void run() {
                    try {
                        // The fields are assigned before sendEmptyMessage, so the handler on the
                        // main thread sees them when it runs.
                        updateInfoTools = UpdateInfoTools.getUpdateInfoTools(LoginActivity.this);
                        updateInfo = updateInfoTools.getUpdateInfo(LoginActivity.this);
                        if (updateInfo != null) {
                            authHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Logger.error(LoginActivity.TAG, e);
                    }
                }

            }.start();
        } else if (requestCode == 111) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        updateInfoTools = UpdateInfoTools.getUpdateInfoTools(LoginActivity.this);
                        updateInfo = updateInfoTools.getUpdateInfo(LoginActivity.this);
                        if (updateInfo != null) {
                            updateHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Logger.error(LoginActivity.TAG, e);
                    }
                }
            }).start();
        }
    }

    /**
     * Replaces the content with a new LoginFragment and adds it to the back stack, so back returns
     * to the welcome fragment; it clears doubleBackToExit so that first back pops instead of
     * asking to exit, and resets registerByEmail so SMS is the default.
     */
    public void showLoginFragment() {
        LoginActivity.doubleBackToExit = false;
        LoginFragment.registerByEmail = false;
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_fragment, new LoginFragment());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Adds the fragment without a back stack entry, so it is the base screen; onCreate calls this
     * when the activity starts normally.
     */
    public void showWelcomeFragment() {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new WelcomeFragment();
        transaction.add(R.id.content_fragment, fragment);
        transaction.commit();
    }

    /**
     * Called by LoginFragment; registerByEmail picks the email or SMS confirmation, and sending a
     * message means the dialog is built on the main looper whichever thread calls this.
     */
    @Override
    public void startVerification() {
        if (LoginFragment.registerByEmail) {
            emailSentHandler.sendEmptyMessage(0);
        } else {
            smsSentHandler.sendEmptyMessage(0);
        }
    }
}
