/*
 * Gathers static input checks and UI helpers that share no state. The input checks return true for
 * bad values. The dialog helpers build and show dialogs on the given Context, so they belong on
 * the UI thread. showThreadAlertDialog instead posts its text through a Handler, so a worker
 * thread can report server errors. Confirming the update prompt sets MainActivity.isUpdate and
 * starts UpdateInfoTools' download with a progress dialog.
 */
package com.lenovo.liubing17.le_authen.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.widget.Toast;

import com.lenovo.liubing17.le_authen.MainActivity;
import com.lenovo.liubing17.le_authen.R;

import java.util.UUID;
import java.util.regex.Pattern;

public class BaseTools {
    /**
     * Returns true when the name is null, empty, or not 2 to 25 characters of letters, digits,
     * underscore, dot and hyphen; for example "a" fails on length and "bob smith" fails on the
     * space.
     */
    public static boolean isErrUserName(String userName) {
        Pattern para = Pattern.compile("^[A-Za-z0-9_\\.-]{2,25}$");
        return "".equals(userName) || userName == null || !para.matcher(userName).matches();
    }

    /**
     * Returns true for null, empty, or a length outside 6..30 inclusive; the content is not
     * checked, so "123456" passes.
     */
    public static boolean isErrPassword(String password) {
        return "".equals(password) || password == null || password.length() < 6 || password.length() > 30;
    }

    /**
     * A fresh random device id: 32 hex digits.
     */
    public static String generateDeviceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void showMessageOKCancel(Context context, String message, DialogInterface.OnClickListener okListener) {
        // The Cancel button has no listener, so it only closes the dialog, and okListener runs
        // only on OK.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), okListener)
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show();
    }

    public static void showProgressDialog(ProgressDialog progressDialog, String string) {
        // The back key can cancel the dialog, but touches outside it cannot.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(string);
        progressDialog.show();
    }

    public static void showThreadAlertDialog(Context context, String message, Handler mHandler, int num) {
        // A leading "-" marks a server code, and the text after it must parse as an int or
        // parseInt throws. Two codes map to localized tips; any other becomes its digits without
        // the minus, so "-6020016" gives "6020016". Text without a leading minus passes through
        // unchanged.
        if (message.indexOf("-") == 0) {
            int code = Integer.parseInt(message.substring(1, message.length()));
            switch (code) {
                case 6010016:
                    message = context.getString(R.string.tip_password_error);
                    break;
                case 6010018:
                    message = context.getString(R.string.tip_error_too_many);
                    break;
                default:
                    message = String.valueOf(code);
            }
        }

        // The Handler receives num as what and the text under the "message" key.
        Message msg = new Message();
        msg.what = num;
        Bundle data = new Bundle();
        data.putString("message", message);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    public static void showUpdateDialog(final UpdateInfo updateInfo, final Context context,
                                        final UpdateInfoTools updateInfoTools, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.tip_update) + " V" + updateInfo.getVersion());
        builder.setMessage(Html.fromHtml(updateInfo.getDescription()));
        // The dialog is not cancelable, so only OK or Cancel dismisses it.
        builder.setCancelable(false);
        builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The download starts only while external storage is mounted; otherwise a short
                // toast asks for an SD card.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    MainActivity.isUpdate = true;
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setTitle(context.getString(R.string.tip_download));
                    progressDialog.setMessage(context.getString(R.string.loading));
                    progressDialog.setProgress(0);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                    // The progress dialog starts at 0 and goes to downLoadFile with the handler;
                    // nothing here advances or closes it.
                    updateInfoTools.downLoadFile(updateInfo.getUrl(), progressDialog, handler);
                } else {
                    Toast.makeText(context, "SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }
}
