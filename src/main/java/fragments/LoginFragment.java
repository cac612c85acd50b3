/*
 * Checks the form on the main thread and shows a progress dialog. It then posts username, password
 * and LoginActivity.uuid as JSON, with a Client-Mac header, from a new thread. The reply is parsed
 * on that thread. The outcome goes back to the UI thread, which dismisses the dialog and either
 * calls the host's startVerification or shows an error dialog. The host activity must implement
 * FragmentActionListener.
 */
package fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.otp.R;
import com.lenovo.otp.android.LoginActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import device.DeviceInfo;
import util.ApiClient;
import util.Logger;

/**
 * The sign-in form of the registration service. A good sign-in keeps the account's data in
 * LoginActivity's fields and asks the host to start the SMS or e-mail verification.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = LoginFragment.class.getName();
    public static final String LOGIN_URL = "https://otp.example/otp-register-service/login";
    /**
     * Static, so the check-box choice outlives this fragment instance. It is set on each attempt
     * that passes the form check, before the request starts.
     */
    public static boolean registerByEmail;

    public interface FragmentActionListener {
        void startVerification();
    }

    private EditText usernameView;
    private EditText passwordView;
    private CheckBox emailView;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        usernameView = view.findViewById(R.id.username);
        passwordView = view.findViewById(R.id.password);
        emailView = view.findViewById(R.id.register_by_email);
        view.findViewById(R.id.fragment_login_btn).setOnClickListener(v -> attemptLogin());
        return view;
    }

    private void attemptLogin() {
        // Only the user name is trimmed; the password is sent exactly as typed.
        final String username = usernameView.getText().toString().trim();
        final String password = passwordView.getText().toString();
        // A failed local check shows a dialog and sends nothing.
        if (BaseTools.isErrUserName(username) || BaseTools.isErrPassword(password)) {
            showMessage(getString(R.string.illegal_username_or_password));
            return;
        }
        registerByEmail = emailView.isChecked();
        progressDialog = new ProgressDialog(getActivity());
        // Not cancelable, so the form stays blocked until login dismisses the dialog on the UI
        // thread.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The network call must stay off the main thread; login switches back for all view work.
        new Thread(() -> login(username, password)).start();
    }

    private void login(String username, String password) {
        Map<String, String> headers = new HashMap<>(1);
        headers.put("Client-Mac", DeviceInfo.getMacAddress());
        String message = null;
        boolean ok = false;
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            // If uuid is null, JSONObject.put removes the key, so deviceid is left out of the
            // body.
            body.put("deviceid", LoginActivity.uuid);
            String reply = ApiClient.getInstance(getActivity()).request(LOGIN_URL, "POST", headers, body);
            // ApiClient gives null when no reply could be read; a blank body is treated the same,
            // as a network problem.
            if (reply == null || reply.trim().isEmpty()) {
                message = getString(R.string.tip_disconnected_network);
            } else {
                JSONObject result = new JSONObject(reply);
                // Only the code "200200" counts as success. A reply without "code" throws from
                // getString and ends in the unknown-error branch.
                if ("200200".equals(result.getString("code"))) {
                    JSONObject data = result.getJSONObject("data");
                    // These static fields are written only on this path. phoneno uses optString,
                    // so a missing one becomes an empty string. A missing accesstoken or tokenid
                    // throws after username has already been set.
                    LoginActivity.username = username;
                    LoginActivity.accessToken = data.getString("accesstoken");
                    LoginActivity.tokenId = data.getString("tokenid");
                    LoginActivity.phoneNo = data.optString("phoneno");
                    ok = true;
                } else {
                    // The code is appended to the server message with no separator: message
                    // "locked" with code "401" shows "locked401".
                    message = result.optString("message") + result.getString("code");
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, e);
            message = getString(R.string.tip_unknown_error);
        }
        // Copied into final locals so that the UI lambda can capture them.
        final boolean success = ok;
        final String text = message;
        // All view work happens here on the UI thread. The cast throws ClassCastException if the
        // host activity does not implement FragmentActionListener.
        getActivity().runOnUiThread(() -> {
            progressDialog.dismiss();
            if (success) {
                ((FragmentActionListener) getActivity()).startVerification();
            } else {
                showMessage(text);
            }
        });
    }

    private void showMessage(String message) {
        // A single OK button that only closes the dialog.
        new AlertDialog.Builder(getActivity()).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }
}
