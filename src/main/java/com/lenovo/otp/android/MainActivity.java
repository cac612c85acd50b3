/*
 * Builds the main screen: a toolbar titled with the app version, a navigation drawer, and a Login
 * fragment in the content area. Startup and the drawer items hand a permission list and a request
 * code to a new DummyContactWrapper. Once every requested permission is granted,
 * onRequestPermissionsResult calls insertDummyContact, which branches on that code. It either
 * fetches update info on a worker thread or creates and stores a device id and opens ScanActivity.
 * Worker threads report back through Handlers, which build the dialogs on the main thread. The
 * Login fragment's callback starts the SMS flow: a confirm dialog, a background send, then
 * SmsCodeActivity.
 */
package com.lenovo.otp.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.ArrayMap;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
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

import com.lenovo.liubing17.le_authen.fragment.Login;

import util.Logger;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;

/**
 * The drawer listener, the Login fragment callback and the wrapper's insertDummyContact callback
 * are all implemented here, so every flow in this screen starts in this one activity.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Login.OnFragmentInteractionListener, DummyContactWrapper.InsertDummyContact {
    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * These statics are shared across activities. The scan and SMS flows keep their user, active
     * code and deviceId in the older MainActivity's fields. CountryListActivity and ScanActivity
     * skip their setup while the launch flag is false.
     */
    public static boolean appReady;
    public static String username;
    public static String phoneNumber;
    public static String token;
    public static String deviceId;
    public static String activeCode;
    public static String pinCode;
    public static String registrationNumber;
    public static boolean isEnabled = false;
    public static boolean isUpdating = false;
    /**
     * When true, back must be pressed twice within 2000 ms to leave. When false, one press leaves
     * and the flag is set back to true.
     */
    public static boolean exitConfirmed = true;//true for twice back to quit

    /**
     * These codes tell the flows apart in insertDummyContact, so they must stay distinct.
     */
    private final int scanRequestCode = 101;
    private final int updateRequestCode = 111;
    private final int initRequestCode = 121;

    /**
     * A new wrapper is assigned for each request, so this field only ever holds the wrapper from
     * the latest request.
     */
    private DummyContactWrapper permissionRequester;
    private UpdateInfoTools updateInfoTools;
    /**
     * Written by the worker threads in insertDummyContact before they post a message, and read by
     * the handlers when that message arrives.
     */
    private UpdateInfo updateInfo;
    private long lastBackPressTime = 0;

    //handler showing the update or the latest version dialog
    private Handler latestVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, because the handler was created there as a field of the
            // activity. This path answers an explicit check from the drawer, so when no update is
            // needed it still tells the user the installed version is the latest.
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, MainActivity.this, updateInfoTools, latestVersionHandler);
            } else {
                // The OK button has no listener, so pressing it only dismisses the dialog.
                AlertDialog.Builder tmpDialog = new AlertDialog.Builder(MainActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                tmpDialog.setMessage(MainActivity.this.getString(R.string.tip_latest_version));
                tmpDialog.setPositiveButton(MainActivity.this.getString(R.string.ok), null);
                tmpDialog.create().show();
            }
        }
    };

    private Handler sessionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The startup check stays silent when no update is needed, unlike
            // latestVersionHandler, which always shows a dialog.
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, MainActivity.this, updateInfoTools, sessionHandler);
            }
        }
    };

    //handler asking to send the sms code
    private Handler sendSmsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The message puts the phone number from the le_authen MainActivity's static field
            // after a "****" prefix. setCancelable(false) leaves OK as the only way out, so
            // showing this dialog always leads to a send.
            new AlertDialog.Builder(MainActivity.this,
                    R.style.Theme_AppCompat_Light_Dialog_Alert).setMessage(
                    MainActivity.this.getString(R.string.tip_send_sms_head) + ": ****" + com.lenovo.liubing17.le_authen.MainActivity.phoneNo + MainActivity.this.getString(R.string.tip_send_sms_tail))
                    .setCancelable(false).setPositiveButton(MainActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //send sms in a thread if the dialog OK button clicked
                            Thread tmpThread = new Thread() {
                                @Override
                                public void run() {
                                    // The request runs on a new thread because Android refuses
                                    // network calls on the main thread. The response string is not
                                    // used.
                                    HttpsTool httpClient = HttpsTool.getHttpsTool(MainActivity.this);
                                    Map<String, String> params = new HashMap<String, String>();//put the data into map
                                    // The values are read from the le_authen MainActivity's static
                                    // fields at the moment the thread runs, not when the dialog
                                    // was shown.
                                    params.put("username", com.lenovo.liubing17.le_authen.MainActivity.userName);
                                    params.put("phoneNo", com.lenovo.liubing17.le_authen.MainActivity.phoneNo);
                                    params.put("deviceid", com.lenovo.liubing17.le_authen.MainActivity.deviceId);
                                    params.put("token", com.lenovo.liubing17.le_authen.MainActivity.token);
                                    params.put("appId", "YOUR_APP_ID");
                                    httpClient.sendByHttps("https://otp.vendor.example/otp/client/otp!sendSmsCodeModify.action", params);
                                }
                            };
                            tmpThread.start();// thread schedule
                            //start the verify activity
                            Bundle tmpBundle = new Bundle();
                            // SmsCodeActivity is started at once with request code 1, without
                            // waiting for the send thread to finish.
                            tmpBundle.putString("phoneNo", com.lenovo.liubing17.le_authen.MainActivity.phoneNo);
                            Intent tmpIntent = new Intent(MainActivity.this, com.lenovo.liubing17.le_authen.SmsCodeActivity.class);
                            tmpIntent.putExtras(tmpBundle);
                            MainActivity.this.startActivityForResult(tmpIntent, 1);
                            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                        }
                    }).show();
        }
    };

    public void showHomeFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // replace removes any fragment already in content_fragment, so repeated calls leave a
        // single Login. The transaction is not added to the back stack.
        fragmentTransaction.replace(R.id.content_fragment, new Login());
        fragmentTransaction.commit();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        //open the help centre after a short delay
        if (id == R.id.nav_help_center) {
            // The task runs 300 ms later on the Timer's own daemon thread, not the main thread.
            // Meanwhile the drawer is closed at the end of this method.
            TimerTask codeTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Intent tmpIntent = new Intent(MainActivity.this, HelpCenterActivity.class);
                    startActivity(tmpIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                }
            };
            Timer codeTimer = new Timer(true);
            codeTimer.schedule(codeTimerTask, 300);
        }
        //start check for update if no update is running
        else if (id == R.id.nav_Check_for_update) {
            // While an update downloads, a second check is not started.
            if (!com.lenovo.liubing17.le_authen.MainActivity.isUpdate) {
                // No permission is listed for the update check. The request code alone routes it
                // in insertDummyContact.
                List<String> tmpPermissions = new ArrayList<String>();
                this.permissionRequester = new DummyContactWrapper();
                this.permissionRequester.insertDummyContactWrapper(getBaseContext(), this, tmpPermissions, updateRequestCode);
            }
        }
        //scan the qr code
        else if (id == R.id.nav_registration_scan) {
            //show the confirm dialog
            BaseTools.showMessageOKCancel(this, this.getString(R.string.tip_scan_register), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //request the permissions for camera
                    List<String> tmpPermissions = new ArrayList<String>();
                    // Only the camera is requested. Once it is granted, insertDummyContact creates
                    // the device id and opens ScanActivity.
                    tmpPermissions.add(Manifest.permission.CAMERA);
                    MainActivity.this.permissionRequester = new DummyContactWrapper();
                    MainActivity.this.permissionRequester.insertDummyContactWrapper(getBaseContext(), MainActivity.this, tmpPermissions, scanRequestCode);
                }
            });
        }
        // Every item, handled or not, closes the drawer, and the selection is always reported as
        // handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A layout without a drawer falls back to the default back behaviour.
        if (drawer == null) {
            super.onBackPressed();
        } else if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            //check twice back to quit?
            if (exitConfirmed) {
                //check the interval time between two back event
                if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                    this.lastBackPressTime = System.currentTimeMillis();
                    String tmpMsg = getString(R.string.press_to_exit);
                    Toast.makeText(this, tmpMsg, Toast.LENGTH_SHORT).show();
                } else {
                    super.onBackPressed();
                }
            } else {
                //if is not twice back quit, reset to true
                exitConfirmed = true;
                //default operation for other condition
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        //set app name with version info
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Flag 0 asks for no extra package details, since only versionName is read.
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e);
        }
        toolbar.setTitle(this.getString(R.string.app_name_v) + packageInfo.versionName);
        setSupportActionBar(toolbar);

        ActivityManager.getInstance().addActivity(this);

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle syncState = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(syncState);
        // syncState matches the toolbar's drawer icon to the drawer's current open or closed
        // state.
        syncState.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        this.showHomeFragment();
        // Startup asks for no permissions. initRequestCode sends the result to the silent session
        // update check.
        List<String> tmpPermissions = new ArrayList<String>();
        this.permissionRequester = new DummyContactWrapper();
        this.permissionRequester.insertDummyContactWrapper(getBaseContext(), this, tmpPermissions, initRequestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // answer for permission request
        Map<String, Integer> perm = new ArrayMap();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                perm.put(permissions[i], grantResults[i]);
            }
        }
        //operation for permissions allowed/prohibit
        if (perm.size() > 0) {
            Toast.makeText(this, R.string.permission_deny_alert, Toast.LENGTH_LONG).show();
        } else {
            this.insertDummyContact(requestCode);
        }
    }

    @Override
    public void insertDummyContact(int requestCode) {
        if (initRequestCode == requestCode) {
            // The fetch runs off the main thread. updateInfoTools and updateInfo are set before the
            // message is posted, and no message is sent for a null session.
            Thread sessionThread = new Thread() {
                @Override
                public void run() {
                    try {
                        updateInfoTools = UpdateInfoTools.getUpdateInfoTools(MainActivity.this);
                        updateInfo = updateInfoTools.getUpdateInfo(MainActivity.this);
                        if (updateInfo != null) {
                            sessionHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e);
                    }
                }
            };
            sessionThread.start();
        } else if (updateRequestCode == requestCode) {
            // This is the same fetch as the init branch, but it posts to latestVersionHandler,
            // which also reports when the app is current.
            Thread versionThread = new Thread() {
                @Override
                public void run() {
                    try {
                        updateInfoTools = UpdateInfoTools.getUpdateInfoTools(MainActivity.this);
                        updateInfo = updateInfoTools.getUpdateInfo(MainActivity.this);
                        if (updateInfo != null) {
                            latestVersionHandler.sendEmptyMessage(0);
                        }
                    } catch (Exception e) {
                        // Failures are only logged, so no dialog appears and the user gets no
                        // feedback.
                        Logger.error(TAG, e);
                    }
                }
            };
            versionThread.start();
        } else if (scanRequestCode == requestCode) {
            //create deviceId
            String tmpDeviceId = BaseTools.generateDeviceId();
            //deviceId length <40, create append it with '0'
            while (tmpDeviceId.length() < 40) {
                tmpDeviceId = "0" + tmpDeviceId;
            }
            // ScanActivity reads this static field and sends it as the deviceid parameter.
            com.lenovo.liubing17.le_authen.MainActivity.deviceId = tmpDeviceId;

            //save the deviceId into the configs
            SharedPreferences config = this.getSharedPreferences("le_authentication", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = config.edit();
            edit.putString("deviceId_key", tmpDeviceId);
            // commit writes synchronously on the main thread, so the id is stored before the
            // delayed ScanActivity start.
            edit.commit();

            TimerTask tmpCodeTimerTask = new TimerTask() {
                @Override
                public void run() {
                    Intent tmpIntent = new Intent(MainActivity.this, ScanActivity.class);
                    MainActivity.this.startActivity(tmpIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                }
            };
            Timer tmpCodeTimer = new Timer(true);
            // Uses the same 300 ms daemon Timer pattern as the help centre item.
            tmpCodeTimer.schedule(tmpCodeTimerTask, 300);
        }
    }

    @Override
    public void onFragmentInteraction() {
        // The empty message makes sendSmsHandler build the SMS confirm dialog on the main thread.
        this.sendSmsHandler.sendEmptyMessage(0);
    }
}
