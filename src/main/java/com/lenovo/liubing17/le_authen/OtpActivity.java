/*
 * Hosts the main screen of a verified app: a two-page pager of the password and change fragments,
 * a navigation drawer and an options menu. On creation it starts a thread that asks the server
 * whether the MAC this device computes still matches its record. Menu actions start threads that
 * call the server over HTTPS to sync time or to cancel the registration. Worker threads pass text,
 * mHandler and a what code to BaseTools.showThreadAlertDialog, and mHandler's cases build the
 * matching dialog. Cancelling, or confirming an expired device, clears the le_authentication
 * preferences except isFirst_key=false and returns to MainActivity.
 */
package com.lenovo.liubing17.le_authen;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.navigation.NavigationView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lenovo.liubing17.le_authen.fragment.OTPChangeFragment;
import com.lenovo.liubing17.le_authen.fragment.OTPPwdFragment;
import com.lenovo.liubing17.le_authen.otp.OtpManager;
import com.lenovo.otp.android.HelpCenterActivity;
import com.lenovo.otp.android.tools.ActivityManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtpActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DummyContactWrapper.InsertDummyContact {

    /**
     * Static holder of the application context, set in onCreate and readable from other classes;
     * it stays null until an OtpActivity has been created with MainActivity.strFlag set.
     */
    public static Context mContext;
    /**
     * Window in milliseconds for the double back press: a second press 2000 ms or less after the
     * hint ends every tracked activity.
     */
    private static final int BACK_PRESSED_INTERVAL = 2000;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    private Toolbar toolbar;
    private ProgressDialog progressDialog;
    private DummyContactWrapper dummyContactWrapper;
    private SharedPreferences sharedPreferences;
    private UpdateInfo updateInfo;
    private UpdateInfoTools updateInfoTools;
    /**
     * Receives message 0 from the update-check thread in insertDummyContact, which assigns
     * updateInfoTools and updateInfo before sending, so both are set here. If an update is needed
     * it shows the update dialog and passes this same handler along; otherwise it shows a
     * latest-version notice.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, OtpActivity.this, updateInfoTools, handler);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(OtpActivity.this);
                builder.setMessage(getString(R.string.tip_latest_version));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.create().show();
            }
        }
    };
    /**
     * Each message carries its text under the "message" key, and what picks the dialog: 1 is a
     * plain OK alert, 2 a cancelable progress dialog kept in progressDialog, and 3 a confirm
     * dialog whose OK wipes the stored registration and returns to MainActivity. Other codes are
     * ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String string;
            string = (String) msg.getData().get("message");
            switch (msg.what) {
                case 1:
                    new AlertDialog.Builder(OtpActivity.this).setCancelable(true).setMessage(string).setPositiveButton(R.string.ok, null).show();
                    break;
                case 2:
                    progressDialog = new ProgressDialog(OtpActivity.this);
                    progressDialog.setMessage(string);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    break;
                case 3:
                    new AlertDialog.Builder(OtpActivity.this)
                            .setCancelable(true)
                            .setMessage(string)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // clear() removes every saved key, including user, token,
                                    // device id and registration method, so only isFirst_key=false
                                    // is left; commit() writes synchronously before the activity
                                    // switch.
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.clear();
                                    editor.putBoolean("isFirst_key", false);
                                    editor.commit();

                                    Intent intent = new Intent(OtpActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Time of the last press that showed the exit hint. With 0 the first press is always more than
     * 2000 ms away, so it only shows the hint.
     */
    private long currentBackPressedTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When strFlag is false, no layout is set and no check thread starts.
        if (MainActivity.strFlag) {// app已经验证过才可以访问
            setContentView(R.layout.activity_otp);
            ActivityManager.getInstance().addActivity(this);
            toolbar = (Toolbar) findViewById(R.id.app_toolbar);
            PackageManager pkManager = getPackageManager();
            PackageInfo pkInfo = null;
            try {
                pkInfo = pkManager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // The title joins the app_name_v string and the installed versionName read just above.
            toolbar.setTitle(getString(R.string.app_name_v) + pkInfo.versionName);
            setSupportActionBar(toolbar);

            mContext = getApplication().getApplicationContext();
            // Create the adapter that will return a fragment for each of the primary sections of the activity.
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.main_pager);
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // This must be assigned before the check thread below starts. checkDeviceStatus and
            // the menu handlers read itCode_key, token_key, deviceId_key and
            // registrationMethod_key from it.
            sharedPreferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            // The toggle ties the toolbar's home button to the drawer, and syncState makes its
            // icon match the drawer's current state.
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // The device check does network I/O, so it runs off the main thread and reaches the UI
            // only through mHandler.
            new Thread() {
                @Override
                public void run() {
                    checkDeviceStatus();
                }
            }.start();
        }
    }

    @Override
    public void insertDummyContact(int resultCode) {
        switch (resultCode) {
            case 111:
                Toast.makeText(OtpActivity.this, getString(R.string.tip_check_update), Toast.LENGTH_SHORT).show();
                new Thread() {
                    public void run() {
                        try {
                            updateInfoTools
                                    = UpdateInfoTools.getUpdateInfoTools(OtpActivity.this);
                            updateInfo = updateInfoTools
                                    .getUpdateInfo(OtpActivity.this);
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int resultCode, String permissions[], int[] grantResults) {
        switch (resultCode) {
            case 111:
                Map<String, Integer> perms = new ArrayMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    } else {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
                if (perms.size() > 0) {
                    Toast.makeText(OtpActivity.this, "Some Permission is Denied", Toast.LENGTH_LONG).show();
                } else
                    insertDummyContact(resultCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise the first press records the time and shows a
        // hint, and a press within 2000 ms of it finishes every activity tracked by
        // ActivityManager. Example: presses at 10000 and 11500 differ by 1500, which is not over
        // 2000, so the app exits. A second press at 12500 would instead show the hint again and
        // restart the window.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (System.currentTimeMillis() - currentBackPressedTime > BACK_PRESSED_INTERVAL) {
                currentBackPressedTime = System.currentTimeMillis();
                Toast.makeText(OtpActivity.this, getString(R.string.press_to_exit), Toast.LENGTH_SHORT).show();
            } else {
                ActivityManager.getInstance().finishActivities();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_otp_dynamic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_cancel) {
            // Cancelling asks for confirmation first. Registrations not made by SMS, including
            // those with no stored method, are dropped locally without contacting the server. Only
            // SMS registrations call cancel() on a worker thread, with the stored user, token and
            // device id, each defaulting to empty text.
            BaseTools.showMessageOKCancel(OtpActivity.this, getString(R.string.tip_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String registrationMethod = sharedPreferences.getString("registrationMethod_key", null);
                    if (registrationMethod == null || !registrationMethod.equals("SMS")) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.clear();
                        editor.putBoolean("isFirst_key", false);
                        editor.commit();

                        Intent intent = new Intent(OtpActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                String itCode = sharedPreferences.getString("itCode_key", "");
                                String token = sharedPreferences.getString("token_key", "");
                                String deviceId = sharedPreferences.getString("deviceId_key", "");
                                cancel(itCode, token, deviceId);
                            }
                        }.start();
                    }
                }
            });
            return true;
        } // 同步时间
        else if (id == R.id.sync_time) {
            // 启动线程，开始同步
            new Thread() {
                @Override
                public void run() {// 获取设备号
                    // The stored device id and the phone's current time in epoch milliseconds go
                    // to the server for time sync.
                    String deviceId = sharedPreferences.getString("deviceId_key", "");
                    // 获取客户端时间
                    Calendar calendar = Calendar.getInstance();
                    Date date = calendar.getTime();
                    Long clientTime = date.getTime();
                    // 通过HTTPS去服务器端请求时间同步
                    Map<String, String> data = new HashMap<>();
                    data.put("deviceid", deviceId);
                    data.put("clientTime", clientTime.toString());
                    String url = "https://otp.auth-portal.example/otp/client/otp!syncTime.action";
                    // sendByHttps returns the reply directly rather than through a callback, which
                    // is why this whole block runs on its own thread.
                    String resultStr = HttpsTool.getHttpsTool(OtpActivity.this).sendByHttps(url, data);
                    // Success means a non-blank reply with no '-' anywhere in it, so any reply
                    // holding a minus sign counts as failure and is shown raw. A null reply shows
                    // the network error.
                    if (resultStr != null && resultStr.trim().length() > 0 && resultStr.indexOf("-") < 0) {
                        // 显示同步成功的弹窗
                        BaseTools.showThreadAlertDialog(OtpActivity.this,
                                OtpActivity.this.getString(R.string.tip_syn_success), mHandler, 1);
                    } else {
                        // 显示同步失败的弹窗
                        BaseTools.showThreadAlertDialog(OtpActivity.this, resultStr == null ? getString(R.string.tip_disconnected_network) : resultStr, mHandler, 1);
                    }
                }
            }.start();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on a worker thread. It posts user, token and device id to the cancel endpoint and reads
     * return_code from the JSON reply. Codes "0" and "-6010010" are handled alike: the stored
     * registration is wiped down to isFirst_key=false and MainActivity starts. Any other code
     * shows the logout-failed alert. Unparsable JSON or a missing return_code shows the
     * unknown-error alert, and a null or blank reply shows the network alert.
     */
    private void cancel(String itCode, String token, String deviceId) {
        String url = "https://otp.auth-portal.example/otp/client/otp!cancel.action";
        String resultStr;
        Map<String, String> data;
        data = new HashMap<>();
        data.put("username", itCode);
        data.put("token", token);
        data.put("deviceid", deviceId);
        resultStr = HttpsTool.getHttpsTool(this).sendByHttps(url, data);
        if (resultStr != null && resultStr.trim().length() > 0) {
            String returnCode;
            try {
                returnCode = new JSONObject(resultStr).getString("return_code");
            } catch (JSONException je) {
                BaseTools.showThreadAlertDialog(OtpActivity.this,
                        getString(R.string.tip_unknown_error), mHandler, 1);
                return;
            }
            if (returnCode != null
                    && (returnCode.equals("0") || returnCode.equals("-6010010"))) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.putBoolean("isFirst_key", false);
                editor.commit();

                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                BaseTools.showThreadAlertDialog(OtpActivity.this,
                        getString(R.string.tip_logout_failed), mHandler, 1);
            }
        } else {
            BaseTools.showThreadAlertDialog(OtpActivity.this,
                    getString(R.string.tip_disconnected_network), mHandler, 1);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Help opens the help screen. The update check is refused with a toast while
        // MainActivity.isUpdate is set; otherwise it asks for write access to external storage
        // under request code 111, which leads on to insertDummyContact. The scan item only shows a
        // notice. Every item, matched or not, closes the drawer and returns true.
        if (id == R.id.nav_help_center) {
            Intent intent = new Intent(OtpActivity.this, HelpCenterActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_Check_for_update) {
            if (!MainActivity.isUpdate) {
                List<String> permissionsList = new ArrayList<>();
                permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                dummyContactWrapper = new DummyContactWrapper();
                dummyContactWrapper.insertDummyContactWrapper(getBaseContext(), OtpActivity.this, permissionsList, 111);

            } else {
                Toast.makeText(OtpActivity.this, getString(R.string.tip_updating), Toast.LENGTH_SHORT).show();

            }
        } else if (id == R.id.nav_registration_scan) {
            new AlertDialog.Builder(OtpActivity.this)
                    .setMessage(R.string.tip_scan_registration)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * 检查设备状态（是否过期）
     */
    private void checkDeviceStatus() {
        // Compares the server's answer with a MAC computed here from MainActivity.pin. The
        // device-expired dialog appears only when return_code is "0" and return_message differs
        // from that MAC; it uses mHandler what 3, whose OK wipes the registration. A null, blank
        // or unparsable reply, a nonzero code or a matching MAC all end without any dialog.
        String itCode = sharedPreferences.getString("itCode_key", "");
        String mac = OtpManager.getIntst().genMAC(this, MainActivity.pin);
        String urlAddress = "https://otp.auth-portal.example/otp/client/otp!getDeviceId.action";
        HttpsTool httpsTool;
        Map<String, String> data;
        httpsTool = HttpsTool.getHttpsTool(this);
        data = new HashMap<>();
        data.put("username", itCode);
        String result = httpsTool.checkDevice(urlAddress, data);
        if (result != null && result.trim().length() > 0) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(result);
                String returnMessage = jsonObject.getString("return_message");
                if (jsonObject.getString("return_code").equals("0")) {// 说明当前设备有效
                    if (returnMessage.equals(mac)) {// 说明没过期

                    } else {
                        BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.device_expired), mHandler, 3);
                    }
                }
            } catch (JSONException jsonException) {

            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is the password page and 1 the change page. Any other position yields
            // null, which the pager does not request because getCount returns 2.
            switch (position) {
                case 0:
                    OTPPwdFragment fragmentPwd = new OTPPwdFragment();
                    fragment = fragmentPwd;
                    break;
                case 1:
                    OTPChangeFragment fragmentChange = new OTPChangeFragment();
                    fragment = fragmentChange;
                    break;
                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // The password page and the challenge page.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // With no titles, the pages carry no labels.
            return null;
        }
    }
}
