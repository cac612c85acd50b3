/*
 * Collects a phone number as a calling code plus a local number, letting the user pick the code
 * from a country list or have it matched while typing. On confirmation it sends the number, with
 * the user name, device id and token held in MainActivity's static fields, to a server on a worker
 * thread. A non-blank reply opens the SMS code screen. The drawer offers help, an update check and
 * a registration scan; the last two go through DummyContactWrapper, and the permission result
 * comes back through onRequestPermissionsResult, which on full grant calls insertDummyContact with
 * the request code it receives.
 */
package com.lenovo.otp.android;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.lenovo.otp.R;
import com.lenovo.otp.android.tools.ActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lenovo.liubing17.le_authen.countrylist.CharacterParserUtil;
import com.lenovo.liubing17.le_authen.countrylist.CountrySortModel;
import com.lenovo.liubing17.le_authen.countrylist.GetCountryNameSort;

import util.Logger;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.UpdateInfoTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;
import com.lenovo.liubing17.le_authen.tools.DummyContactWrapper;
import com.lenovo.liubing17.le_authen.tools.SerializableMap;
import com.lenovo.liubing17.le_authen.tools.UpdateInfo;

public class SmsPhoneNoActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, DummyContactWrapper.InsertDummyContact{
	private static final String TAG = SmsPhoneNoActivity.class.getName();
	private EditText localNoEdit;
	private EditText phoneNoEdit;
	private TextView countryNameText;
	private Button nextButton;
	private RelativeLayout countryLayout;
	/**
	 * After confirmation this holds the combined form, the calling code without its first
	 * character, an asterisk, then the local number.
	 */
	public String phoneNo;
	private List<CountrySortModel> countries;
	private GetCountryNameSort countrySearcher;
	private CharacterParserUtil pinyinConverter;
	/**
	 * Text of the calling code field just before each edit, kept so an edit that empties the field
	 * can be undone.
	 */
	private String previousText;
	public String localNo;
	private UpdateInfo updateInfo;
	private UpdateInfoTools updateInfoTools;
	/**
	 * Request code for the update check; being a constant, it can serve as a switch case in
	 * insertDummyContact.
	 */
	private final int smsRequestCode=111;
	private DummyContactWrapper permissionRequester;

	/**
	 * Each entry of the array must hold a name and a number separated by an asterisk, such as
	 * "Name*+12", giving name "Name" and number "+12"; an entry without one makes arr[1] throw.
	 */
	private void loadCountries() {
		String date[] = getResources().getStringArray(R.array.date);
		for (String item : date) {
			String arr[] = item.split("\\*");
			String name = arr[0];
			String number = arr[1];
			String sortKey = pinyinConverter.getSelling(name);

			CountrySortModel countryEntry = new CountrySortModel(name, number, sortKey);
			String sortLetter = countrySearcher.getSortLetterBySortKey(sortKey);
			// If no sort letter is found by the converted name, the lookup is tried again by name.
			if (sortLetter == null) {
				sortLetter = countrySearcher.getSortLetterBySortKey(name);
			}
			countryEntry.sortLetters = sortLetter;
			countries.add(countryEntry);
		}
	}

	/**
	 * Creates the country list, searcher and converter as well as binding views, so it must run
	 * before loadCountries and setListeners.
	 */
	private void bindViews() {
		localNoEdit = findViewById(R.id.localNo);
		phoneNoEdit = findViewById(R.id.phoneNo);
		countryNameText = findViewById(R.id.countryName);
		nextButton = findViewById(R.id.btn_next);
		countryLayout = findViewById(R.id.nav_choose_country);
		countries = new ArrayList<>();
		countrySearcher = new GetCountryNameSort();
		pinyinConverter = new CharacterParserUtil();

	}
	private void setListeners() {
		countryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(SmsPhoneNoActivity.this,CountryListActivity.class);
				// Request code 12 is the one onActivityResult checks to take the chosen country.
				startActivityForResult(intent,12);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
			}
		});


		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				phoneNo = phoneNoEdit.getText().toString().trim();
				localNo = localNoEdit.getText().toString().trim();
				// The local number must be non-empty and the code must contain a plus sign
				// somewhere; otherwise only an error dialog is shown.
				if ((phoneNo == null) || (phoneNo.length() <= 0) || (localNo == null) || (!(localNo.indexOf("+") > -1))) {
					new AlertDialog.Builder(SmsPhoneNoActivity.this).setMessage(getString(R.string.tip_illegal_phoneNo))
							.setPositiveButton(getString(R.string.ok), null).show();
					return;
				} else {
					BaseTools.showMessageOKCancel(SmsPhoneNoActivity.this,
							getString(R.string.tip_submit_phoneNo)+localNo+" "+phoneNo, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									// Drops the first character of the code and joins with an
									// asterisk, so "+49" and "123" become "49*123".
									phoneNo = localNo.substring(1, localNo.length()) + "*"+phoneNo;
									// The network call runs off the main thread, where Android
									// forbids network access.
									new Thread() {
										@Override
										public void run() {
											requestSmsCode(com.lenovo.liubing17.le_authen.MainActivity.userName, phoneNo, com.lenovo.liubing17.le_authen.MainActivity.deviceId, com.lenovo.liubing17.le_authen.MainActivity.token);
										}
									}.start();
								}
							});
				}
			}
		});
		localNoEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after){
				previousText = s.toString();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// With more than one character the code is searched; exactly one match shows its
				// country, zero or several show the invalid code text.
				String newText =localNoEdit.getText().toString();
				Editable editable =localNoEdit.getText();

				if (newText.length() > 1){
					List<CountrySortModel> matchedCountries =countrySearcher.search(newText, countries);
					if (matchedCountries.size() == 1)
					{
						countryNameText.setText(matchedCountries.get(0).countryName);
					}
					else
					{
						countryNameText.setText(getString(R.string.invalid_country_code));
					}
				}else if (newText.length() == 0){
					// Restoring the previous text re-enters this watcher with that text, so
					// deleting the last character, such as a lone "+", puts it straight back.
					localNoEdit.setText(previousText);
					countryNameText.setText(getString(R.string.choose_from_list));
				}else if (newText.length() == 1){
					if (newText.equals("+")){
						countryNameText.setText(getString(R.string.choose_from_list));
					}
				}

				// setText leaves the caret at the start, so it is moved to the end to let typing
				// continue after the restored or entered text.
				if (editable instanceof Spannable)
				{
					int position = editable.length();
					Selection.setSelection(editable, position);
				}


			}

		});

	}
	/**
	 * Any non-null, non-blank reply counts as success whatever its content; on an empty or null
	 * reply nothing is shown.
	 */
	private void requestSmsCode(String username, String phone, String deviceid, String token) {
		Map<String, String> params = new HashMap<>();
		params.put("username", username);
		params.put("phoneNo", phone);
		params.put("deviceid", deviceid);
		params.put("token", token);
		String result = HttpsTool.getHttpsTool(SmsPhoneNoActivity.this).sendByHttps("https://otp.example/otp/client/otp!sendSmsCodeModify.action", params);
		if (result != null && result.trim().length() > 0) {
			SerializableMap p = new SerializableMap();
			p.setMap(params);
			Bundle bundle = new Bundle();
			// The next screen gets the full request parameters, the code with its plus sign and
			// the combined number.
			bundle.putSerializable("data", p);
			bundle.putString("localNo", localNo);
			bundle.putString("phoneNo", phone);
			Intent intent = new Intent(SmsPhoneNoActivity.this, com.lenovo.liubing17.le_authen.SmsCodeActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
			overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
		}
	}
	/**
	 * The handler is created while the activity is constructed, so it handles messages on the main
	 * thread. The worker thread in insertDummyContact signals it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// updateInfoTools and updateInfo are set by the worker thread before it sends the
			// message, so they are in place here.
			if (updateInfoTools.isNeedUpdate()) {
				BaseTools.showUpdateDialog(updateInfo, SmsPhoneNoActivity.this, updateInfoTools, handler);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(SmsPhoneNoActivity.this);
				builder.setMessage(getString(R.string.tip_latest_version));
				builder.setPositiveButton(getString(R.string.ok), null);
				builder.create().show();
			}
		}
	};

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		// Handle navigation view item clicks here.
		int id = item.getItemId();
		if (id == R.id.nav_help_center) {
			Intent intent = new Intent(SmsPhoneNoActivity.this, HelpCenterActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
		} else if (id == R.id.nav_Check_for_update) {
			// When the update flag is already set, choosing this item only closes the drawer.
			if (!com.lenovo.liubing17.le_authen.MainActivity.isUpdate) {
				List<String> permissionsList = new ArrayList<>();
				permissionRequester = new DummyContactWrapper();
				// This list is empty. smsRequestCode selects the session-fetch branch in
				// insertDummyContact.
				permissionRequester.insertDummyContactWrapper(getBaseContext(),this,permissionsList,smsRequestCode);
			
			}
		} else if (id == R.id.nav_registration_scan) {
			List<String> permissionsSmsList = new ArrayList<>();
			permissionsSmsList.add(Manifest.permission.CAMERA);
			DummyContactWrapper scanRequester = new DummyContactWrapper();
			// 123 selects the device-id and scan branch in insertDummyContact.
			scanRequester.insertDummyContactWrapper(getBaseContext(),this,permissionsSmsList,123);
		}
		// The drawer closes after every item, and returning true marks the item as selected.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(GravityCompat.START);
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from the country list is handled; its extras carry countryName
		// and countryNumber.
		if(requestCode==12&&resultCode==RESULT_OK){
			Bundle bundle = data.getExtras();
			String name =bundle.getString("countryName");
			String number=bundle.getString("countryNumber");
			// Setting the code fires the text watcher, which may change the label, so the chosen
			// name is set afterwards and wins.
			this.localNoEdit.setText(number);
			this.countryNameText.setText(name);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open drawer; otherwise it returns to MainActivity and finishes this
		// screen.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.isDrawerOpen(GravityCompat.START)) {
			drawer.closeDrawer(GravityCompat.START);
		} else {
			Intent intent = new Intent(SmsPhoneNoActivity.this, MainActivity.class);
			startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
			this.finish();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the launch flag is false, no layout, views or listeners are set up.
		if(!com.lenovo.liubing17.le_authen.MainActivity.strFlag) return;
		setContentView(R.layout.activity_sms_phone);
		Toolbar toolbar = findViewById(R.id.app_toolbar);
		toolbar.setTitle(getString(R.string.title_SmsPhoneNoActivity));
		setSupportActionBar(toolbar);


		// Registers this screen with the shared activity registry.
		ActivityManager.getInstance().addActivity(this);
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer.setDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		bindViews();
		loadCountries();
		setListeners();
		// A stored number in the combined form is split back at its first asterisk, so "49*123"
		// fills "+49" and "123"; the code's setText fires the watcher, which sets the country
		// label.
		if((com.lenovo.liubing17.le_authen.MainActivity.phoneNo !=null)&&(com.lenovo.liubing17.le_authen.MainActivity.phoneNo.length()>1)&&(com.lenovo.liubing17.le_authen.MainActivity.phoneNo.indexOf("*")>-1)) {
			String number = "+" + com.lenovo.liubing17.le_authen.MainActivity.phoneNo.substring(0, com.lenovo.liubing17.le_authen.MainActivity.phoneNo.indexOf("*"));
			localNoEdit.setText(number);
			phoneNoEdit.setText(com.lenovo.liubing17.le_authen.MainActivity.phoneNo.substring(com.lenovo.liubing17.le_authen.MainActivity.phoneNo.indexOf("*")+1, com.lenovo.liubing17.le_authen.MainActivity.phoneNo.length()));
		}


	}
	@Override
	public void onRequestPermissionsResult(int i, String[] strings, int[] grantResults) {
		// Collects only denied permissions, since a grant result of 0 means granted.
		ArrayMap<String, Integer> perms = new ArrayMap<>();

		for (int l = 0; l < strings.length; l++) {
			if (grantResults[l] != 0) {
				perms.put(strings[l], grantResults[l]);
			}
		}
		// Any denial shows a toast and stops; with none denied, including empty arrays, the
		// request code's action runs.
		if (perms.size() > 0) {
			Toast.makeText(SmsPhoneNoActivity.this, R.string.permission_deny_alert, Toast.LENGTH_LONG).show();
		} else {
			insertDummyContact(i);
		}
	}

	@Override
	public void insertDummyContact(int requestCode) {
		switch(requestCode) {
			case smsRequestCode:
				// Update info is fetched on a worker thread, and the handler then shows the dialog
				// on the main thread; on an exception it is only logged and no dialog appears.
				new Thread() {
					@Override
					public void run() {
						try {
							updateInfoTools = UpdateInfoTools.getUpdateInfoTools(SmsPhoneNoActivity.this);
							updateInfo = updateInfoTools.getUpdateInfo(SmsPhoneNoActivity.this);
							handler.sendEmptyMessage(0);
						} catch (Exception e) {
							Logger.error(TAG, e);
						}
					}
				}.start();
				break;
			case 123:
				// The padding gives a fixed length of 40, so "abc" becomes 37 zeros followed by
				// "abc".
				String deviceId = BaseTools.generateDeviceId();

				// Left-pad the device id with zeros to 40 characters
				while (deviceId.length() < 40) {
					deviceId = "0" + deviceId;
				}

				com.lenovo.liubing17.le_authen.MainActivity.deviceId = deviceId;

				// The id is kept both in the static field and in private preferences under
				// deviceId_key; commit writes synchronously before the scan screen opens.
				SharedPreferences.Editor editor = getSharedPreferences("le_authentication", MODE_PRIVATE).edit();
				editor.putString("deviceId_key", deviceId);
				editor.commit();
				Intent intentScan = new Intent(SmsPhoneNoActivity.this, ScanActivity.class);
				startActivity(intentScan);
				overridePendingTransition(android.R.anim.fade_in,android.R.anim.slide_out_right);
				break;

		}

	}


}
