/*
 * Collects a country calling code and a phone number, confirms them with the user, and submits
 * them on a background thread, opening SmsCodeActivity when the server answers with any non-empty
 * text. The country-code field is checked against a country list parsed from a string array, and a
 * separate country picker can fill it through onActivityResult. A navigation drawer starts the
 * help center, an update check and a scan flow; the last two first request permissions.
 * onRequestPermissionsResult passes a fully granted request to insertDummyContact, which branches
 * on the same request code. User name, token and device id are read from and written to static
 * fields of MainActivity.
 */
package com.lenovo.liubing17.le_authen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.google.android.material.navigation.NavigationView;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.liubing17.le_authen.countrylist.CharacterParserUtil;
import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;
import com.lenovo.liubing17.le_authen.countrylist.GetCountryNameSort;
import com.lenovo.otp.android.CountryListActivity;
import com.lenovo.otp.android.HelpCenterActivity;
import com.lenovo.otp.android.ScanActivity;
import com.lenovo.otp.android.tools.ActivityManager;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.SerializableMap;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsPhoneNoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,DummyContactWrapper.InsertDummyContact {
    /**
     * Last values read from the two input fields; after confirmation phoneNo is overwritten with
     * the combined code*number form.
     */
    public String localNo, phoneNo;
    private EditText localNoView, phoneNoView;
    private Button buttonNext;
    private GetCountryNameSort countryChangeUtil;
    private CharacterParserUtil characterParserUtil;
    private List<CountrySortModel> mAllCountryList;
    private TextView tv_countryName;
    private RelativeLayout relative_choseCountry;
    /**
     * Text of the country-code field just before each edit, used to undo an edit that would empty
     * the field.
     */
    private String beforeText;
    /**
     * Request code for the scan flow's camera and phone-state permissions; the update check uses
     * the literal 111 instead.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private DummyContactWrapper dummyContactWrapper;
    /**
     * Written by the update-check worker thread and read by handler once it receives its message.
     */
    private com.lenovo.liubing17.le_authen.tools.UpdateInfo updateInfo;
    private UpdateInfoTools updateInfoTools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When MainActivity.strFlag is false no layout is set, so none of the views or listeners
        // below exist.
        if (MainActivity.strFlag) {
            setContentView(R.layout.activity_sms_phone);
            Toolbar toolbar = (Toolbar)findViewById(R.id.app_toolbar);
            toolbar.setTitle(getString(R.string.title_SmsPhoneNoActivity));
            setSupportActionBar(toolbar);
            ActivityManager.getInstance().addActivity(this);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.setDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // initView must run first because it creates the country list and the helpers that
            // initCountryList fills and uses, and setListener needs the views it looks up.
            initView();
            initCountryList();
            setListener();
            // Prefills the form from a stored number in code*number form, splitting at the first
            // asterisk: "44*7700900123" becomes "+44" and "7700900123". A value without an
            // asterisk is ignored.
            if (MainActivity.phoneNo != null && MainActivity.phoneNo.length() > 1 && MainActivity.phoneNo.indexOf("*") > -1) {
                String localNoDefault = "+" + MainActivity.phoneNo.substring(0, MainActivity.phoneNo.indexOf("*"));
                localNoView.setText(localNoDefault);
                phoneNoView.setText(MainActivity.phoneNo.substring(MainActivity.phoneNo.indexOf("*") + 1, MainActivity.phoneNo.length()));
            }
        }
    }
    private void setListener() {
        relative_choseCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SmsPhoneNoActivity.this, CountryListActivity.class);
                // Request code 12 is matched in onActivityResult, which copies the chosen
                // country's number and name into the form.
                startActivityForResult(intent, 12);
            }
        });
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNo = phoneNoView.getText().toString().trim();
                localNo = localNoView.getText().toString().trim();
                // The code only has to contain a plus sign somewhere, and the number only has to
                // be non-empty; no digit or length check is made on either.
                if (phoneNo == null || phoneNo.length() <= 0 || localNo == null || localNo.indexOf("+") < 0) {
                    new AlertDialog.Builder(SmsPhoneNoActivity.this).setMessage(getString(R.string.tip_illegal_phoneNo))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                } else {
                    BaseTools.showMessageOKCancel(SmsPhoneNoActivity.this,
                            getString(R.string.tip_submit_phoneNo) + localNo + " " + phoneNo,
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Drops the first character of the code and joins the parts with an
                            // asterisk, so "+44" and "7700900123" become "44*7700900123", the same
                            // form onCreate splits apart.
                            phoneNo = localNo.substring(1, localNo.length()) + "*" + phoneNo;
                            // The HTTPS request runs off the main thread because Android rejects
                            // network calls made on it.
                            new Thread() {
                                @Override
                                public void run() {
                                    submitPhoneNo(MainActivity.userName, phoneNo, MainActivity.deviceId, MainActivity.token);
                                }
                            }.start();
                        }
                    });
                }
            }
        });
        localNoView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,int after) {
                // Captures the text before the change so afterTextChanged can restore it.
                beforeText = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                String contentString = localNoView.getText().toString();
                CharSequence contentSeq = localNoView.getText();
                // With at least two characters the code is looked up, and the country name is
                // shown only when the search yields exactly one match; any other count shows the
                // invalid-code label.
                if (contentString.length() > 1) {
                    List<CountrySortModel> fileList = countryChangeUtil.search(contentString, mAllCountryList);
                    if (fileList.size() == 1) {
                        tv_countryName.setText(fileList.get(0).countryName);
                    } else {
                        tv_countryName.setText(getString(R.string.invalid_country_code));
                    }
                } else if (contentString.length() == 0) {
                    // Restoring the previous text keeps the field from being emptied, so deleting
                    // a lone "+" puts it back. setText re-enters this watcher, but the text is
                    // then non-empty, so it does not recurse again.
                    localNoView.setText(beforeText);
                    tv_countryName.setText(getString(R.string.choose_from_list));
                } else if (contentString.length() == 1 && contentString.equals("+")) {
                    tv_countryName.setText(getString(R.string.choose_from_list));
                }
                // Keeps the cursor after the last character, including after the restoring setText
                // above.
                if (contentSeq instanceof Spannable) {
                    Spannable spannable = (Spannable) contentSeq;
                    Selection.setSelection(spannable, contentSeq.length());
                }
            }
        });
    }

    private void initCountryList() {
        String[] countryList = getResources().getStringArray(R.array.date);
        String[] country;
        CountrySortModel countrySortModel;
        String countryName;
        String countryNumber;
        String countrySortKey;
        int length = countryList.length;
        for (int i = 0; i < length; i++) {
            // Each entry must hold a name and then a number separated by an asterisk, because
            // index 1 is read unconditionally.
            country = countryList[i].split("\\*");
            countryName = country[0];
            countryNumber = country[1];
            // getSelling derives the sort key from the name; when no sort letter comes from that
            // key, the raw name is tried instead.
            countrySortKey = characterParserUtil.getSelling(countryName);
            countrySortModel = new CountrySortModel(countryName,countryNumber, countrySortKey);
            String sortLetter = countryChangeUtil.getSortLetterBySortKey(countrySortKey);
            if (sortLetter == null) {
                sortLetter = countryChangeUtil.getSortLetterBySortKey(countryName);
            }
            countrySortModel.sortLetters = sortLetter;
            mAllCountryList.add(countrySortModel);
        }
    }

    private void initView() {
        localNoView = (EditText) findViewById(R.id.localNo);
        phoneNoView = (EditText) findViewById(R.id.phoneNo);
        tv_countryName = (TextView) findViewById(R.id.countryName);
        buttonNext = (Button) findViewById(R.id.btn_next);
        relative_choseCountry = (RelativeLayout) findViewById(R.id.nav_choose_country);
        // The list and both helpers are created here, before initCountryList and the text watcher
        // use them.
        mAllCountryList = new ArrayList<CountrySortModel>();
        countryChangeUtil = new GetCountryNameSort();
        characterParserUtil = new CharacterParserUtil();

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        Intent intent;
        // Back first closes an open drawer. Otherwise it returns to MainActivity and finishes this
        // screen with a fade-in and slide-out animation.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            intent = new Intent(this,MainActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        Intent intent;
        int id = item.getItemId();

        if (id == R.id.nav_help_center) {
            intent = new Intent(this, HelpCenterActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_Check_for_update) {
            // While an update is already running, only a toast appears. Otherwise the
            // storage-write permission is requested under code 111 before any check starts.
            if(!MainActivity.isUpdate) {
                final int REQUEST_CODE = 111;
                List<String> permissionsList = new ArrayList<>();
                permissionsList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                dummyContactWrapper = new DummyContactWrapper();
                dummyContactWrapper.insertDummyContactWrapper(getBaseContext(), this, permissionsList, REQUEST_CODE);
            }else{
                Toast.makeText(this,getString(R.string.tip_updating),Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_registration_scan) {
            // Camera and phone-state permissions are requested under code 123; once granted,
            // insertDummyContact stores the device id and opens ScanActivity.
            List<String> permissionsList = new ArrayList<>();
            permissionsList.add(android.Manifest.permission.CAMERA);
            permissionsList.add(android.Manifest.permission.READ_PHONE_STATE);
            DummyContactWrapper dummyContactWrapper = new DummyContactWrapper();
            dummyContactWrapper.insertDummyContactWrapper(getBaseContext(), this, permissionsList, REQUEST_CODE_ASK_PERMISSIONS);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer closes for every item, and returning true marks the item as selected.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                // Only denied permissions are collected, so an empty map means every returned
                // permission was granted.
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
            }
            break;
            case 111: {
                Map<String, Integer> perms = new ArrayMap<>();
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
                // Unlike the scan case, an empty result array counts as granted here and starts
                // the update check.
                if (perms.size() > 0) {
                    Toast.makeText(this, "Some Permission is Denied", Toast.LENGTH_LONG).show();
                } else {
                    insertDummyContact(requestCode);
                }
            } break;
            default:
                break;
        }
    }

    @Override
    public void insertDummyContact(int requestCode) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS: {
                TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                // getDeviceId relies on READ_PHONE_STATE, which was granted in this flow; a null
                // id falls back to the ANDROID_ID setting.
                String deviceId = tm.getDeviceId();
                if (deviceId == null) {
                    deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                }
                // Left-pad the device id with zeros to 40 characters
                while (deviceId.length() < 40) {
                    deviceId = "0" + deviceId;
                }
                // After padding, a 16-character id carries 24 leading zeros. The id is published
                // to MainActivity.deviceId and persisted under "deviceId_key", and commit writes
                // synchronously before ScanActivity opens.
                MainActivity.deviceId = deviceId;
                SharedPreferences share_preferences = getSharedPreferences("le_authentication", MODE_PRIVATE);
                SharedPreferences.Editor share_preferences_editor = share_preferences.edit();
                share_preferences_editor.putString("deviceId_key", deviceId);
                share_preferences_editor.commit();
                Intent intent = new Intent(this, ScanActivity.class);
                startActivity(intent);
            }
            break;
            case 111: {
                Toast toast = Toast.makeText(this,getString(R.string.tip_check_update),Toast.LENGTH_SHORT);
                toast.show();
                // The worker fetches the update info and sends message 0 only on success; an
                // exception is printed and no dialog appears.
                new Thread(){
                    public void run() {
                        try {
                            updateInfoTools = UpdateInfoTools.getUpdateInfoTools(SmsPhoneNoActivity.this);
                            updateInfo = updateInfoTools.getUpdateInfo(SmsPhoneNoActivity.this);
                            handler.sendEmptyMessage(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
            break;
            default:
                break;
        }
    }
    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity
     * and handleMessage runs there. Every message, whatever its what value, triggers the same
     * check. The handler is also passed on to showUpdateDialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (updateInfoTools.isNeedUpdate()) {
                BaseTools.showUpdateDialog(updateInfo, SmsPhoneNoActivity.this, updateInfoTools, handler);
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SmsPhoneNoActivity.this);
                builder.setMessage(getString(R.string.tip_latest_version));
                builder.setPositiveButton(getString(R.string.ok), null);
                builder.create().show();
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 12 comes from the country picker; a cancelled pick leaves both the field and
            // the label unchanged.
            case 12: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String countryName = bundle.getString("countryName");
                    String countryNumber = bundle.getString("countryNumber");

                    localNoView.setText(countryNumber);
                    tv_countryName.setText(countryName);
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on the worker thread started by the confirm dialog. It posts the four values as form
     * fields and treats any non-blank response as success without parsing it. A null or blank
     * result leaves the user on this screen with no message.
     */
    private void submitPhoneNo(String username,String phoneNo,String deviceId,String token)
    {
        Map data = new HashMap<>();
        data.put("username", username);
        data.put("phoneNo",phoneNo);
        data.put("deviceid",deviceId);
        data.put("token", token);

        String url = "https://otp.example/otp/client/otp!sendSmsCodeModify.action";
        HttpsTool httpsTool = HttpsTool.getHttpsTool(this);

        String result = httpsTool.sendByHttps(url, data);
        if(result != null && result.trim().length() > 0)
        {
            // The posted map is forwarded wrapped in SerializableMap. "phoneNo" is the parameter
            // in code*number form, while "localNo" is the field with its plus sign, for example
            // "44*7700900123" and "+44".
            SerializableMap serializableMap = new SerializableMap();
            serializableMap.setMap(data);

            Bundle bundle = new Bundle();
            bundle.putSerializable("data", serializableMap);
            bundle.putString("localNo", localNo);
            bundle.putString("phoneNo", phoneNo);

            Intent intent = new Intent(this, SmsCodeActivity.class);
            intent.putExtras(bundle);
            // Request code 1 has no case in onActivityResult, so its result falls through to
            // default.
            startActivityForResult(intent, 1);
        }
    }

}
