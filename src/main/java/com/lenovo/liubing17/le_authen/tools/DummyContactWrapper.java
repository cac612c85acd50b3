/*
 * Checks runtime permissions before an action and, once they are held, calls the host back through
 * InsertDummyContact with the same requestCode. When a permission is missing, it requests it from
 * the Activity. It first shows an explanatory dialog when Android reports that no rationale is
 * due. The grant result then arrives in the Activity's permission callback, not here. The listener
 * is stored in mListener, taken from the Context in the single-permission form and from the
 * Activity in the list form.
 */
package com.lenovo.liubing17.le_authen.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;

import com.lenovo.liubing17.le_authen.R;

import java.util.ArrayList;
import java.util.List;

public class DummyContactWrapper {
    private InsertDummyContact mListener;
    private final static int REQUEST_CODE_ASK_PERMISSIONS = 123;

    /**
     * If READ_PHONE_STATE is missing, this asks for it with the caller's requestCode and returns
     * without calling the listener.
     */
    public void insertDummyContactWrapper(Context context, final Activity activity, final int requestCode) {
        final int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        if (hasReadPhoneStatePermission != PackageManager.PERMISSION_GRANTED) {
            // No rationale is due on the first ask or after the user chose not to be asked again,
            // so an app dialog explains first and its OK button sends the request.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)) {
                new AlertDialog.Builder(activity)
                        .setMessage(context.getString(R.string.tip_permission))
                        .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        requestCode);
                            }
                        })
                        .show();
                return ;
            }
            // A rationale is due, so the request goes out at once without the app dialog.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    requestCode);
            return;
        }
        // If the context does not implement the interface, mListener keeps any listener stored by
        // an earlier call.
        if (context instanceof InsertDummyContact) {
            mListener = (InsertDummyContact) context;
        }
        mListener.insertDummyContact(requestCode);
    }

    /**
     * The listener is called only when nothing is missing and the activity implements the
     * interface.
     */
    public synchronized void insertDummyContactWrapper(Context context, final Activity activity, List<String> permissions, final int requestCode) {
        final List<String> permissionsList = new ArrayList<String>();
        final List<String> permissionsNeeded = new ArrayList<String>();
        for (String permission : permissions) {
            // addPermission returns false only for a missing permission with no rationale due;
            // those go into permissionsNeeded, which is thus always a subset of permissionsList.
            if (!addPermission(context, activity, permissionsList, permission))
                permissionsNeeded.add(permission);
        }
        if (permissionsList.size() > 0) {
            // Equal sizes mean every missing permission lacks a rationale, so one dialog lists
            // them all before the request; otherwise the request is sent directly.
            if (permissionsNeeded.size() == permissionsList.size()) {
                String stringFirst = permissionsNeeded.get(0);
                // strip the "android.permission." prefix (19 chars) for display
                String message = context.getString(R.string.tip_permission_multiple) + stringFirst.substring(19, stringFirst.length());
                for (int i = 1; i < permissionsNeeded.size(); i++) {
                    String next = permissionsNeeded.get(i);
                    // With READ_PHONE_STATE and CAMERA missing, the message ends in
                    // "READ_PHONE_STATE, CAMERA".
                    message += ", " + next.substring(19, next.length());
                }
                BaseTools.showMessageOKCancel(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                                requestCode);
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(activity, permissionsList.toArray(new String[permissionsList.size()]),
                    requestCode);
            return;
        } else if (activity instanceof InsertDummyContact) {
            mListener = (InsertDummyContact) activity;
            mListener.insertDummyContact(requestCode);
        }
    }

    /**
     * Adds a missing permission to permissionsList, and returns true when the permission is
     * granted or when a rationale is due for it.
     */
    private boolean addPermission(Context context, Activity activity, List<String> permissionsList, String permission) {
        if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission);
            if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
                return false;
        }
        return true;
    }

    public interface InsertDummyContact {
        void insertDummyContact(int requestCode);
    }

}
