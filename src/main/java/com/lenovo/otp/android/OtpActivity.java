/*
 * Runs the main one-time-password screen: a toolbar, a side drawer menu and a one-page pager that
 * holds a PageFragment. Device checks, time sync and logout each block on an ApiClient call, so
 * they run on plain background threads. They report back through BaseTools.showThreadAlertDialog,
 * handing it messageHandler and a kind number that picks the dialog in that handler's switch.
 * Login state is read from static fields of LoginActivity (username, tokenId, uuid, otpKey). An
 * update check goes from the drawer item through DummyContactWrapper to insertDummyContact(111),
 * then to a background getUpdateInfo call, then to updateHandler1 on the main thread.
 */
package com.lenovo.otp.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.lenovo.otp.R;
import com.lenovo.otp.android.tools.ActivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import fragments.PageFragment;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import util.Logger;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import util.ApiClient;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import device.DeviceInfo;

/**
 * Implements the drawer listener and the InsertDummyContact callback, so DummyContactWrapper and
 * onRequestPermissionsResult can both hand control back through insertDummyContact with the
 * request code they were given.
 */
public class OtpActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DummyContactWrapper.InsertDummyContact {
    private static final String TAG = OtpActivity.class.getName();

    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private Toolbar toolbar;
    /**
     * Message kind 2 creates a new dialog here each time, replacing the previous reference.
     */
    private ProgressDialog progressDialog;

    /**
     * Recreated on every selection of the update menu item.
     */
    private DummyContactWrapper updateChecker;
    /**
     * Written by the background thread in insertDummyContact and then read by updateHandler1 on
     * the main thread.
     */
    private UpdateInfo updateInfo;
    /**
     * Must stay equal to the case label in insertDummyContact; changing one without the other
     * makes the update check do nothing.
     */
    private final int requestCode = 111;
    /**
     * Assigned in onCreate only after the launch-flag check passes; the update path and
     * updateHandler1 dereference it.
     */
    private UpdateInfoTools updateHelper;

    /**
     * Bound to the main looper so background threads can post to it. The text travels in the
     * message's data Bundle under the key "message", and msg.what selects the dialog kind.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            // A reply that comes after the page has closed has no window to show a dialog in.
            if (isFinishing()) {
                return;
            }
            Bundle bundle = msg.getData();
            String content = (String) bundle.get("message");
            switch (msg.what) {
                // Kind 1: a plain notice with a single OK button that the user can dismiss.
                case 1:
                    AlertDialog alert = new AlertDialog.Builder(OtpActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setCancelable(true)
                            .setMessage(content)
                            .setPositiveButton(R.string.ok, null)
                            .show();
                    break;
                // Kind 2: a progress dialog that Back can cancel but a touch outside cannot.
                case 2:
                    progressDialog = new ProgressDialog(OtpActivity.this);
                    progressDialog.setMessage(content);
                    progressDialog.setCancelable(true);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    break;
                // Kind 3: cannot be dismissed by Back or an outside touch. Cancel only closes it
                // and leaves the user on this screen, while OK wipes the stored login data.
                case 3:
                    new AlertDialog.Builder(OtpActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert)
                            .setCancelable(false)
                            .setMessage(content)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both preference groups are cleared through their editors
                                    // before their XML files are deleted. The process keeps cached
                                    // SharedPreferences objects, so deleting only the files would
                                    // leave the old values readable until restart. itcode.xml is
                                    // only deleted here, never cleared.
                                    SharedPreferences sp = getSharedPreferences("le_algorithm_data", Context.MODE_PRIVATE);
                                    if (sp != null){
                                        sp.edit().clear().apply();
                                    }
                                    SharedPreferences userInfo = getSharedPreferences("le_authentication", Context.MODE_PRIVATE);
                                    if (userInfo != null){
                                        userInfo.edit().clear().apply();
                                    }
                                    File spFile = new File(getApplicationInfo().dataDir+"/shared_prefs", "le_algorithm_data.xml");
                                    if (spFile.exists()){
                                        spFile.delete();
                                    }
                                    File itcodeFile = new File(getApplicationInfo().dataDir+"/shared_prefs", "itcode.xml");
                                    if (itcodeFile.exists()){
                                        itcodeFile.delete();
                                    }
                                    File userFile = new File(getApplicationInfo().dataDir+"/shared_prefs", "le_authentication.xml");
                                    if (userFile.exists()){
                                        userFile.delete();
                                    }
                                    // finish() after starting LoginActivity removes this screen
                                    // from the back stack, so Back from the login page does not
                                    // return to it.
                                    Intent intent = new Intent(OtpActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.cancel,null)
                            .show();
            }
        }
    };

    /**
     * Runs on the main thread after the background fetch posts message 0, so it may show dialogs.
     * It passes itself to showUpdateDialog so later update messages come back here.
     */
    private Handler updateHandler1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // isNeedUpdate decides between the update dialog and a plain "latest version" notice.
            if(updateHelper.isNeedUpdate()){
                BaseTools.showUpdateDialog(updateInfo, OtpActivity.this, updateHelper, updateHandler1);
            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(OtpActivity.this,R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setMessage(getString(R.string.tip_latest_version));
                builder.setPositiveButton(getString(R.string.ok),null);
                builder.create().show();
            }
        }
    };

    /**
     * Time in milliseconds of the Back press that last showed the exit toast. It starts at 0, so
     * the first press always shows the toast, because the current time minus 0 exceeds 2000.
     */
    private long lastBackPressTime = 0;

    /**
     * Serves one page. FragmentPagerAdapter reuses a fragment it has already added, so getItem
     * builds a new PageFragment only when the pager has none held for position 0.
     */
    public static class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return new PageFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    /**
     * Blocks on the network, so it is only started from a background thread (see
     * onOptionsItemSelected). It sends username, tokenid and deviceid with a Client-Mac header. A
     * null or blank reply gives the "disconnected" notice, and any code other than 200200 or a
     * JSON error gives the "logout failed" notice, all as kind 1.
     */
    private void logout(){
        Map<String,String> headers = new HashMap<>(1);
        headers.put("Client-Mac", DeviceInfo.getMacAddress());
        JSONObject param = new JSONObject();
        try {
            param.put("username", LoginActivity.username);
            param.put("tokenid", LoginActivity.tokenId);
            param.put("deviceid", LoginActivity.uuid);

            ApiClient client = ApiClient.getInstance(OtpActivity.this);
            String res = client.request("https://otp-server.example/otp-register-service/cancel", "POST", headers, param);
            if(res != null && res.trim().length() > 0){
                JSONObject jsonObject = new JSONObject(res);
                String code = jsonObject.getString("code");
                // 200200 is the success code that every server call in this class checks for.
                if("200200".equals(code)){
                    // The static login fields are reset first, then the same wipe-and-return steps
                    // as dialog kind 3 are repeated here.
                    LoginActivity.username = "";
                    LoginActivity.status = 0;
                    SharedPreferences sp = getSharedPreferences("le_algorithm_data", Context.MODE_PRIVATE);
                    if (sp != null){
                        sp.edit().clear().apply();
                    }
                    SharedPreferences userInfo = getSharedPreferences("le_authentication", Context.MODE_PRIVATE);
                    if (userInfo != null){
                        userInfo.edit().clear().apply();
                    }
                    File spFile = new File(getApplicationInfo().dataDir+"/shared_prefs","le_algorithm_data.xml");
                    if (spFile.exists()){
                        spFile.delete();
                    }
                    File itcodeFile = new File(getApplicationInfo().dataDir+"/shared_prefs","itcode.xml");
                    if (itcodeFile.exists()){
                        itcodeFile.delete();
                    }
                    File userFile = new File(getApplicationInfo().dataDir+"/shared_prefs","le_authentication.xml");
                    if (userFile.exists()){
                        userFile.delete();
                    }
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    finish();
                }else {
                    BaseTools.showThreadAlertDialog(this, getString(R.string.tip_logout_failed), messageHandler, 1);
                }
            }else {
                BaseTools.showThreadAlertDialog(this, getString(R.string.tip_disconnected_network), messageHandler, 1);
            }

        } catch (JSONException e) {
            Logger.error(TAG, e);
            BaseTools.showThreadAlertDialog(this, getString(R.string.tip_logout_failed), messageHandler, 1);
        }
    }

    /**
     * Also blocking, so it is called from a background thread. If the server's keyvalue does not
     * match the value computed locally from LoginActivity.username, uuid and otpKey, the device-expired dialog
     * (kind 3) is shown.
     */
    private void checkDeviceValid(){
        Map<String,String> headers = new HashMap<>(1);
        headers.put("Client-Mac", DeviceInfo.getMacAddress());
        JSONObject param = new JSONObject();
        try {
            param.put("username", LoginActivity.username);
            param.put("tokenid", LoginActivity.tokenId);
            param.put("deviceid", LoginActivity.uuid);

            ApiClient client = ApiClient.getInstance(OtpActivity.this);
            String res = client.request("https://otp-server.example/otp-register-service/getDeviceId", "POST", headers, param);
            if(res != null && res.trim().length() > 0){
                JSONObject jsonObject = new JSONObject(res);
                String code = jsonObject.getString("code");
                // On success, the server's keyvalue is compared with the local value; 202002 is
                // treated as expired outright. Any other code, a blank reply or a JSON error
                // (which is only logged) leaves the screen as it is.
                if("200200".equals(code)){
                    JSONObject data = jsonObject.getJSONObject("data");
                    if(!data.getString("keyvalue").equals(DeviceInfo.computeKeyValue(LoginActivity.username, LoginActivity.uuid, LoginActivity.otpKey))){
                        BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.device_expired), messageHandler, 3);
                    }
                } else if("202002".equals(code)){
                    BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.device_expired), messageHandler, 3);
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_help_center:
                Intent intent = new Intent(OtpActivity.this, HelpCenterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                break;
            case R.id.nav_Check_for_update:
                // The update check only runs while no update downloads. The permission list is
                // empty, and the result comes back through insertDummyContact with requestCode
                // 111.
                if(!com.lenovo.liubing17.le_authen.MainActivity.isUpdate){
                    //升级
                    List<String> permissions = new ArrayList<>();
                    // A new wrapper is created per click; this activity is passed as the callback
                    // that receives requestCode back.
                    updateChecker = new DummyContactWrapper();
                    updateChecker.insertDummyContactWrapper(getBaseContext(), this, permissions, requestCode);
                }
                break;
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer is null when onCreate returned before setContentView, so Back then does
        // nothing here.
        if(drawer == null){
            return;
        }
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (System.currentTimeMillis() - lastBackPressTime > 2000) {
                lastBackPressTime = System.currentTimeMillis();
                Toast.makeText(OtpActivity.this,getString(R.string.press_to_exit),Toast.LENGTH_SHORT).show();
            } else {
                // This ActivityManager is the app's own tools class, not the platform one; this
                // activity added itself to it in onCreate.
                ActivityManager am = ActivityManager.getInstance();
                am.finishActivities();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before setContentView while the launch flag is false, so this activity has no
        // views and no device check.
        if(!com.lenovo.liubing17.le_authen.MainActivity.strFlag){
            return;
        }
        setContentView(R.layout.activity_otp);
        // Registers this screen so the double-Back exit can close it together with the others.
        ActivityManager.getInstance().addActivity(this);
        toolbar = findViewById(R.id.app_toolbar);
        PackageManager pManager = this.getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = pManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, e);
        }
        // The title is the app-name string followed by the installed versionName.
        toolbar.setTitle(getString(R.string.app_name_v) + packInfo.versionName);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsRelative(0, 0);
        // FLAG_LAYOUT_NO_LIMITS lets the window lay out past the screen edges and under the system
        // bars; it is set only on API 21 and newer.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.main_pager);
        viewPager.setAdapter(pagerAdapter);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        updateHelper = UpdateInfoTools.getUpdateInfoTools(this);
        // The device check runs off the main thread because it blocks on the network. The 2-second
        // sleep delays it until after the screen has appeared. An interrupt is only logged, and
        // the check still runs.
        new Thread(){
            public void run(){
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    Logger.error(TAG, e);
                }
                checkDeviceValid();
            }
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_otp_dynamic, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The user must confirm first, and logout then runs on its own thread because it blocks.
        if (id == R.id.menu_cancel) {
            BaseTools.showMessageOKCancel(this, getString(R.string.tip_cancel), new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new Thread(){
                        @Override
                        public void run() {
                            logout();
                        }
                    }.start();
                }
            });
            return true;
        } else if (id == R.id.sync_time) {
            // Time sync reports outcomes as kind 1 notices: success only for code 200200, and the
            // sync error for any other code, a blank reply or a JSON error.
            new Thread(){
                @Override
                public void run() {
                    // Integer division drops the milliseconds; for example 12,345 ms becomes 12
                    // seconds.
                    Long clientTime = Calendar.getInstance().getTimeInMillis()/1000;
                    Map<String,String> headers = new HashMap<>(1);
                    headers.put("Client-Mac", DeviceInfo.getMacAddress());
                    JSONObject param = new JSONObject();
                    try {
                        param.put("username", LoginActivity.username);
                        param.put("tokenid", LoginActivity.tokenId);
                        param.put("clienttime", clientTime);
                        param.put("deviceid", LoginActivity.uuid);

                        ApiClient client = ApiClient.getInstance(OtpActivity.this);
                        String res = client.request("https://otp-server.example/otp-register-service/syncTime", "POST", headers, param);
                        if(res != null && res.trim().length() > 0){
                            JSONObject jsonObject = new JSONObject(res);
                            String code = jsonObject.getString("code");
                            if("200200".equals(code)){
                                BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.tip_syn_success), messageHandler, 1);
                            }else {
                                BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.tip_syn_error), messageHandler, 1);
                            }
                        }else {
                            BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.tip_syn_error), messageHandler, 1);
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, e);
                        BaseTools.showThreadAlertDialog(OtpActivity.this, getString(R.string.tip_syn_error), messageHandler, 1);
                    }
                }
            }.start();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * 权限请求处理
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Any permission that is not granted cancels the request with a toast, and
        // insertDummyContact is never called.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 用被拒绝的权限结果构建一个map
        Map<String, Integer> deniedPermissions = new ArrayMap<>();
        // permissions[i] is paired with grantResults[i]. If both arrays are empty, nothing counts
        // as denied and the else branch runs.
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.put(permissions[i], grantResults[i]);
            }
        }
        // 有被拒绝的权限，就提示权限申请失败
        if (deniedPermissions.size() > 0) {
            Toast.makeText(OtpActivity.this, R.string.permission_deny_alert, Toast.LENGTH_LONG).show();
        } else {
            // The original request code is passed through, so only 111 leads to an update check.
            insertDummyContact(requestCode);
        }
    }

    /**
     * 申请到了权限
     */
    @Override
    public void insertDummyContact(int requestCode) {
        // Only 111 does anything: it shows a "checking" toast and fetches update info on a
        // background thread. Other codes are ignored.
        switch (requestCode) {
            case 111:
                Toast.makeText(OtpActivity.this, getString(R.string.tip_check_update), Toast.LENGTH_SHORT).show();
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            // updateInfo is set before the handler is posted, because
                            // updateHandler1 reads it. If getUpdateInfo throws, the error is logged
                            // and the handler never runs, so the user gets no result after the
                            // "checking" toast.
                            updateInfo = updateHelper.getUpdateInfo(OtpActivity.this);
                            // The value 0 is never examined; any message on updateHandler1
                            // triggers the result dialog.
                            updateHandler1.sendEmptyMessage(0);
                        } catch (Exception e) {
                            Logger.error(TAG, e);
                        }
                    }
                }.start();
                break;
            default:
                break;
        }
    }
}
