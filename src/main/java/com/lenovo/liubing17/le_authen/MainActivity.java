/*
 * Hosts the app's main screen: a toolbar titled with the installed version, a navigation drawer,
 * and a fragment area that starts with Main. Public static fields hold session values (user,
 * device ID, pin, token, flags) and the preference keys that other screens such as
 * LockSetupActivity read and write. Drawer items open help, or request permissions through
 * DummyContactWrapper with code 111 (update check) or 123 (scan registration).
 * onRequestPermissionsResult and insertDummyContact branch on those same codes. Worker threads
 * report back through two Handlers that build dialogs on the main thread.
 */
package com.lenovo.liubing17.le_authen;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import com.google.android.material.navigation.NavigationView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.lenovo.liubing17.le_authen.fragment.Login;
import com.lenovo.liubing17.le_authen.fragment.Main;
import com.lenovo.otp.android.ScanActivity;
import com.lenovo.otp.android.tools.ActivityManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, Login.OnFragmentInteractionListener, DummyContactWrapper.InsertDummyContact, ActivityCompat.OnRequestPermissionsResultCallback {
    //激活码
    public static String activeCode;
    //设备ID
    public static String deviceId;
    //手机号码
    public static String phoneNo;
    //用户名
    public static String userName;
    //pin
    public static String pin;
    //token
    public static String token;
    //是否登录标志
    public static boolean strFlag = false;
    //判度是否短信激活
    public static boolean isSms = false;
    //是否是检查更新线程
    public static boolean isUpdate = false;
    //是否是首页
    public static boolean isDefaultFragment = true;
    //token key
    public static final String TOKEN_KEY = "token_key";
    //文件名
    public static final String FILE_NAME = "le_authentication";
    //注册方式 键
    public static final String REGISTRATION_METHOD_KEY = "registrationMethod_key";
    //激活码 键
    public static final String ACTIVECODE_KEY = "activeCode_key";
    //设备ID 键
    public static final String DEVIDEID_KEY = "deviceId_key";
    //锁屏图案 键
    public static final String LOCK_KEY = "mac";
    //是否为第一次打开 键
    public static final String ISFIRST_KEY = "isFirst_key";
    //itCode 键
    public static final String ITCODE_KEY = "itCode_key";
    //更新
    private UpdateInfoTools updateInfoTools;
    /**
     * Created anew for each permission request, with this activity passed in as its
     * InsertDummyContact callback.
     */
    private DummyContactWrapper dummyContactWrapper;
    /**
     * Set by the update-check thread before it posts to handler, which then reads it for the
     * update dialog.
     */
    private UpdateInfo updateInfo;
    /**
     * Request code for the scan-registration permissions. It equals the literal 123 used in
     * onRequestPermissionsResult, so the two must change together.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Milliseconds within which a second back press on the home fragment exits the app.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        PackageManager pm = this.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The title is the app-name string followed by the installed versionName.
        toolbar.setTitle(getString(R.string.app_name_v) + pi.versionName);
        setSupportActionBar(toolbar);
        ActivityManager.getInstance().addActivity(this);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        initDefaultFragment();
    }

    /**
     * Adds, rather than replaces, Main in content_fragment as the starting screen; onCreate calls
     * it each time the activity is created.
     */
    void initDefaultFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();//开启一个事务
        tx.add(R.id.content_fragment, new Main());//向activity中添加一个fragment
        tx.commit();//提交事务
    }

    /**
     * 返回键监听
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (isDefaultFragment) {            //首页 在BACK_PRESSED_INTERVAL时间段 按返回键 退出应用 否则提示一次
                // Example: a press at time t shows the toast and records t. A press at t+1500 ms
                // exits, while one at t+2500 ms only shows the toast again.
                if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
                    currentBackPressedTime = System.currentTimeMillis();
                    Toast.makeText(this, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
                } else {
                    super.onBackPressed();
                }
            } else {
                // Leaving a secondary fragment restores the home flag first, so the next back
                // press follows the double-press rule.
                isDefaultFragment = true;
                super.onBackPressed();
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast; the starting value 0 makes the first
     * press always show it.
     */
    private long currentBackPressedTime = 0;

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Help opens 300 ms later from a daemon Timer thread, while the drawer is closed below on
        // the main thread.
        if (id == R.id.nav_help_center) {
            TimerTask task1 = new TimerTask() {
                public void run() {
                    Intent intent = new Intent(MainActivity.this, com.lenovo.otp.android.HelpCenterActivity.class);
                    startActivity(intent);
                }
            };
            Timer timer1 = new Timer(true);
            timer1.schedule(task1, 300);
        } else if (id == R.id.nav_Check_for_update) {
            // isUpdate suppresses a new check while it is set; this class only reads the flag.
            if (!isUpdate) {
                List<String> permissionsList = new ArrayList<>();
                // Request code 111 routes the permission result to the update-check branches of
                // onRequestPermissionsResult and insertDummyContact.
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                dummyContactWrapper = new DummyContactWrapper();
                dummyContactWrapper.insertDummyContactWrapper(getBaseContext(), this, permissionsList, 111);
            } else {
                Toast.makeText(this, getString(R.string.tip_updating), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_registration_scan) {
            // Scan registration asks for confirmation first; only OK requests camera and
            // phone-state access under REQUEST_CODE_ASK_PERMISSIONS.
            BaseTools.showMessageOKCancel(this, getString(R.string.tip_scan_register), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> permissionsList = new ArrayList<>();
                        permissionsList.add(Manifest.permission.CAMERA);
                        permissionsList.add(Manifest.permission.READ_PHONE_STATE);
                        dummyContactWrapper = new DummyContactWrapper();
                        dummyContactWrapper.insertDummyContactWrapper(getBaseContext(), MainActivity.this, permissionsList, REQUEST_CODE_ASK_PERMISSIONS);
                     }
            });
        }
        // The drawer closes for every item, and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Triggered by onFragmentInteraction. The dialog text puts "****" before phoneNo. Pressing OK
     * starts the SMS-code request on a worker thread and opens SmsCodeActivity at once with
     * phoneNo, without waiting for the server.
     */
    private Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getString(R.string.tip_send_sms_head) + ": ****" + phoneNo + getString(R.string.tip_send_sms_tail)).setCancelable(false).
                    setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new Thread(){
                                public void run() {
                                    String httpUrl = "https://otp.authen.example/otp/client/otp!sendSmsCodeModify.action";
                                    HttpsTool httpsTool = HttpsTool.getHttpsTool(MainActivity.this);
                                    Map<String, String> map = new HashMap<>();
                                    map.put("username", userName);
                                    map.put("phoneNo", phoneNo);
                                    map.put("deviceid", deviceId);
                                    map.put("token", token);
                                    map.put("appId", "YOUR_APP_ID");
                                    // The response is discarded, so a failed send shows nothing on
                                    // this screen.
                                    httpsTool.sendByHttps(httpUrl, map);

                                }
                            }.start();
                            Bundle bundle = new Bundle();
                            bundle.putString("phoneNo", phoneNo);
                            Intent intent = new Intent(MainActivity.this, SmsCodeActivity.class);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1);
                        }

                    }
            ).show();
        }
    };

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],  @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 111:
                // Collects only the denied permissions; any entry means at least one was refused,
                // and the update check does not start.
                Map<String, Integer> perms1 = new ArrayMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        perms1.put(permissions[i], grantResults[i]);
                    }
                }
                if (perms1.size() > 0) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_LONG).show();
                } else {
                    insertDummyContact(requestCode);
                }
                break;
            case 123:
                // Same collection for the scan request.
                Map<String, Integer> perms = new ArrayMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
                // An interrupted request delivers no results, and grants nothing.
                if (perms.size() > 0 || grantResults.length == 0) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_LONG).show();
                } else {
                    insertDummyContact(requestCode);
                }
                break;
        }
    }

    @Override
    public void onFragmentInteraction() {
        // Posts to handler2 so that the dialog is built on the main thread.
        handler2.sendEmptyMessage(0);
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs after the update-check thread posts. updateInfoTools and updateInfo were set by
            // that thread before it posted, so they are ready here.
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, MainActivity.this, updateInfoTools, handler);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(getString(R.string.tip_latest_version));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.create().show();
            }
        }
    };

    @Override
    public void insertDummyContact(int code) {
        switch (code) {
            case 111:
                Toast toast = Toast.makeText(this, getString(R.string.tip_check_update), Toast.LENGTH_SHORT);
                toast.show();
                new Thread() {
                    public void run() {
                        // Fetches update info off the main thread, since it involves the network
                        // tools; the result goes to handler.
                        try {
                            updateInfoTools = UpdateInfoTools.getUpdateInfoTools(MainActivity.this);
                            updateInfo = updateInfoTools.getUpdateInfo(MainActivity.this);
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            // Any exception is only printed and no message is posted, so no dialog
                            // appears.
                            e.printStackTrace();
                        }

                    }
                }.start();
                break;
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Device ID comes from TelephonyManager, falling back to
                // Settings.Secure.ANDROID_ID when that returns null.
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(TELEPHONY_SERVICE);
                String deviceId = tm.getDeviceId();
                if (deviceId == null) {
                    deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
                // Left-pads with '0' to 40 characters. A 16-character ANDROID_ID gets 24 zeros; a
                // value already 40 or more characters long is kept unchanged.
                while (deviceId.length() < 40) {
                    deviceId = "0" + deviceId;
                }
                // The local deviceId hides the static field, so the class-qualified name is needed
                // here.
                MainActivity.deviceId = deviceId;
                SharedPreferences preference = getSharedPreferences(MainActivity.FILE_NAME, Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // 存储设备ID
                editor.putString(DEVIDEID_KEY, deviceId);
                // Stored under DEVIDEID_KEY, where LockSetupActivity reloads it during first-time
                // setup.
                editor.commit();
                // ScanActivity opens 300 ms later from a daemon Timer thread.
                TimerTask task2 = new TimerTask() {
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, ScanActivity.class);
                        startActivity(intent);
                    }
                };
                Timer timer2 = new Timer(true);
                timer2.schedule(task2, 300);
                break;
        }
    }
}
