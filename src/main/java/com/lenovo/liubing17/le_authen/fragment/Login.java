/*
 * Runs a username-and-password login screen that checks the phone-state permission, builds a
 * device id and posts the credentials to an authentication server. A button tap validates the
 * input through BaseTools. If READ_PHONE_STATE is not yet held, it asks for it; once held, it
 * builds and saves the device id, shows a progress dialog and sends the request on a new thread.
 * On success the reply fills static fields on MainActivity and notifies the host through
 * OnFragmentInteractionListener. On failure a message goes through mHandler, which shows a dialog.
 */
package com.lenovo.liubing17.le_authen.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.lenovo.liubing17.le_authen.MainActivity;
import com.lenovo.liubing17.le_authen.R;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Fragment {
    private AutoCompleteTextView userNameView;
    private EditText passwordView;
    private Button loginButton;
    private View view;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private String password;
    private OnFragmentInteractionListener mListener;
    /**
     * Must match the request code checked in onRequestPermissionsResult, or a granted permission
     * never triggers the login.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    /**
     * Set by login from the server reply and read again by the default branch of
     * showThreadAlertDialog to build a "code:message" text.
     */
    private String returnCode;
    private String returnMessage;
    /**
     * Worker-thread code hands dialog requests to this handler rather than building dialogs
     * itself. what 0 shows the login-error dialog and 1 the missing-phone dialog;
     * showThreadAlertDialog only ever sends these two values.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    String message = (String) msg.getData().get("message");
                    showAlertDialog(message);
                    break;
                case 1:
                    String noPhoneTip = (String) msg.getData().get("message");
                    alertNoPhone(noPhoneTip);
                    break;
            }
        }
    };

    public Login() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_login, container, false);
        initializeLoginFragment(view);
        return view;
    }

    /**
     * Called from login once the server accepts the credentials, so the host can move on to its
     * next screen.
     */
    public void onButtonPressed() {
        if (mListener != null) {
            mListener.onFragmentInteraction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context fails at
        // once instead of silently skipping the success callback.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    void initializeLoginFragment(View view){
        userNameView = (AutoCompleteTextView)view.findViewById(R.id.username);
        passwordView = (EditText)view.findViewById(R.id.password);
        loginButton = (Button)view.findViewById(R.id.fragment_login_btn);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed username is written to the static MainActivity field before
                // validation, so it holds the last typed value even when the input is rejected.
                MainActivity.userName = userNameView.getText().toString().trim();
                password = passwordView.getText().toString().trim();
                // Rejected input is reported straight away on the click thread; no permission
                // check or network call happens.
                if (BaseTools.isErrUserName(MainActivity.userName) || BaseTools.isErrPassword(password)) {
                    showAlertDialog(Login.this.getString(R.string.illegal_username_or_password));
                } else {
                    insertDummyContactWrapper();
                }
            }
        });
    }

    private void showAlertDialog(String message){
        alertDialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(getString(R.string.tip_title_login_error))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }


    private void alertNoPhone(String message) {
        alertDialog = new AlertDialog.Builder(getContext())
                .setCancelable(true)
                .setTitle(getString(R.string.tip_title_login_no_phone))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private void showProgressDialog(String message){
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Blocking request run on the worker thread from insertDummyContact. A null or blank reply
     * gives the network message, and a reply missing either key gives the generic failure message.
     */
    private void login(String urlAddress, Map data){
        HttpsTool httpsTool = HttpsTool.getHttpsTool(getContext());
        String result = httpsTool.sendByHttps(urlAddress, data);
        progressDialog.dismiss();
        if (result != null && result.trim().length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                returnMessage = jsonObject.getString("return_message");
                returnCode = jsonObject.getString("return_code");
                // Code "0" is success: return_message carries the token and errnum the phone
                // number, both kept in MainActivity statics.
                if (returnCode.equals("0")) {
                    MainActivity.token = returnMessage;
                    MainActivity.phoneNo = jsonObject.getString("errnum");
                    onButtonPressed();
                } else {
                    // Passes the raw code, such as "-6010016", so showThreadAlertDialog can turn
                    // it into a localized text.
                    showThreadAlertDialog(returnCode);
                }

            } catch (JSONException e) {
                showThreadAlertDialog(getString(R.string.tip_login_failure));
            }
        } else {
            showThreadAlertDialog(getString(R.string.tip_disconnected_network));
        }

    }


    /**
     * Texts containing a dash are read as negative server codes: the first character is dropped
     * and the rest parsed as an int. For example, "-6020002" becomes 6020002, which selects the
     * no-phone text with what 1. Texts without a dash are sent unchanged with what 0.
     */
    void showThreadAlertDialog(String message){
        Message msg = new Message();

        // Negative server codes are mapped to localized messages
        if (message.indexOf("-") > -1) {
            // Assumes the dash is the leading character and everything after it is digits.
            int code = Integer.parseInt(message.substring(1, message.length()));
            switch (code) {
                case 6010016:
                    message = getString(R.string.tip_password_error);
                    msg.what = 0;
                    break;
                case 6020002:
                    message = getString(R.string.no_phone_num);
                    msg.what = 1;
                    break;
                case 6010018:
                    message = getString(R.string.tip_error_too_many);
                    msg.what = 0;
                    break;
                // For an unlisted code, the text shown is built from the stored fields, for
                // example "-1:" followed by the server message; what keeps its default of 0.
                default:
                    message = returnCode + ":" + returnMessage;
            }
        }
        Bundle data = new Bundle();
        data.putString("message", message);
        msg.setData(data);
        // The message is queued to mHandler, so the dialog is built on the thread that owns the
        // handler rather than on the login thread.
        mHandler.sendMessage(msg);
    }

    /**
     * If the permission is missing and no rationale is due, an explanatory dialog is shown first
     * and its OK button sends the request. Otherwise the request goes out directly. Either way the
     * outcome arrives in onRequestPermissionsResult; the login only proceeds here when the
     * permission is already held.
     */
    private void insertDummyContactWrapper() {

        int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
                new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.tip_permission))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                        REQUEST_CODE_ASK_PERMISSIONS);
                            }
                        })
                        .show();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        } else {
            insertDummyContact();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // Only one permission is requested, so index 0 holds its result. An interrupted
                // request delivers none, and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    insertDummyContact();
                } else {
                    // A refusal only shows a notice; the login does not continue until the button
                    // is pressed again.
                    alertDialog = new AlertDialog.Builder(getContext())
                            .setCancelable(true)
                            .setMessage(getString(R.string.tip_title_reject))
                            .setPositiveButton(R.string.ok, null)
                            .show();
                }
                break;
        }
    }

    /**
     * Prefers the telephony device id and falls back to the secure ANDROID_ID setting when it is
     * null.
     */
    private void insertDummyContact() {
        final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager.getDeviceId() != null) {
            MainActivity.deviceId = telephonyManager.getDeviceId();
        } else {
            MainActivity.deviceId = android.provider.Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        }
        // Left-pad the device id with zeros to 40 characters
        while (MainActivity.deviceId.length() < 40) {
            // A 16-character id takes 24 passes and gains 24 leading zeros; an id of 40 or more
            // characters is left as it is.
            MainActivity.deviceId = "0" + MainActivity.deviceId;
        }
        // The padded id goes into the private "le_authentication" preferences under
        // "deviceId_key". commit writes it synchronously, before the request starts.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("le_authentication", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("deviceId_key", MainActivity.deviceId);
        editor.commit();
        // The dialog is shown here on the calling thread and dismissed by login once the reply, or
        // its absence, is known.
        showProgressDialog(getString(R.string.loading));
        // The blocking network call runs on its own thread; the password comes from the field set
        // in the click handler.
        new Thread() {
            @Override
            public void run() {
                Map data = new HashMap();
                data.put("username", MainActivity.userName);
                data.put("password", password);
                data.put("deviceid", MainActivity.deviceId);
                data.put("appId", "YOUR_APP_ID");
                String urlAddress = "https://auth-server.example/otp/client/otp!verifyPhoUserNum.action";
                login(urlAddress, data);
            }
        }.start();
    }
}
