/*
 * Checks for and installs a newer build. getUpdateInfo reads version.json and keeps the parsed
 * UpdateInfo in the shared instance. isNeedUpdate compares that stored version with the installed
 * versionName, so it returns false until getUpdateInfo has succeeded. downLoadFile streams the
 * file to external storage on a worker thread, then passes it to the package installer through a
 * FileProvider uri. The singleton holds the application context, replaced on every
 * getUpdateInfoTools call.
 */
package com.lenovo.liubing17.le_authen.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.lenovo.liubing17.le_authen.MainActivity;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the version information published under Constants.HTTPS_UPDATE, compares it with the
 * installed version and downloads the new file.
 */
public class UpdateInfoTools {
    public static final String VERSION_FILE = "version.json";
    public static final String APK_NAME = "Security.apk";
    private static UpdateInfoTools updateInfoTools;
    private Context context;
    private UpdateInfo updateInfo;

    public static synchronized UpdateInfoTools getUpdateInfoTools(Context context) {
        if (updateInfoTools == null) {
            updateInfoTools = new UpdateInfoTools();
        }
        // Keeping the application context means the singleton does not hold on to an activity.
        // Because of it, install must add FLAG_ACTIVITY_NEW_TASK.
        updateInfoTools.context = context.getApplicationContext();
        return updateInfoTools;
    }

    /**
     * Fetches {"version", "description", "url"}; a relative url is taken below HTTPS_UPDATE.
     */
    public UpdateInfo getUpdateInfo(Context context) throws Exception {
        // This is a blocking network call with 15-second connect and read limits. A timeout, or an
        // error status that makes getInputStream throw, reaches the caller as an exception.
        HttpURLConnection con = (HttpURLConnection) new URL(Constants.HTTPS_UPDATE + VERSION_FILE).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(15000);
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, and the > 0 test ends the loop there.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            JSONObject json = new JSONObject(buffer.toString("UTF-8"));
            String url = json.getString("url");
            if (!url.startsWith("https://")) {
                url = Constants.HTTPS_UPDATE + url;
            }
            // version and url are required, since getString throws JSONException when either is
            // absent. description falls back to an empty string.
            updateInfo = new UpdateInfo(json.getString("version"), json.optString("description", ""), url);
            return updateInfo;
        } finally {
            con.disconnect();
        }
    }

    /**
     * True when the last fetched version is higher than the installed versionName, compared
     * number by number ("3.10" is higher than "3.9").
     */
    public boolean isNeedUpdate() {
        if (updateInfo == null) {
            return false;
        }
        try {
            String installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            String[] mine = installed.split("\\.");
            String[] theirs = updateInfo.getVersion().split("\\.");
            // Missing parts count as 0. Example: installed "3.9" against "3.10" gives 3 == 3, then
            // 9 < 10, so true; "3.1" against "3.1.0" is equal, so false. A part that is not a
            // number makes parseInt throw, which gives false.
            for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
                int a = i < mine.length ? Integer.parseInt(mine[i].trim()) : 0;
                int b = i < theirs.length ? Integer.parseInt(theirs[i].trim()) : 0;
                if (a != b) {
                    return b > a;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Downloads on a worker thread with the dialog's progress advancing, then hands the file to
     * the installer. MainActivity.isUpdate is cleared when the download ends, whatever its outcome.
     */
    public void downLoadFile(final String url, final ProgressDialog progressDialog, final Handler handler) {
        // The dialog and the install step are touched only through this main-looper handler,
        // because the download runs on a background thread.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory(), APK_NAME);
                boolean done = false;
                try {
                    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                    final int length = con.getContentLength();
                    // getContentLength is -1 when the server sends no length. The max then falls
                    // back to 100, so the dialog still has a range.
                    ui.post(() -> progressDialog.setMax(length > 0 ? length : 100));
                    try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        byte[] chunk = new byte[4096];
                        int n;
                        int total = 0;
                        while ((n = in.read(chunk)) > 0) {
                            out.write(chunk, 0, n);
                            total += n;
                            // The running total is copied into an effectively final local so the
                            // lambda can capture it, and one progress update is posted per chunk.
                            final int progress = total;
                            ui.post(() -> progressDialog.setProgress(progress));
                        }
                    } finally {
                        con.disconnect();
                    }
                    done = true;
                } catch (Exception e) {
                    // On any failure the partial file is deleted and done stays false, so install
                    // is never reached with it.
                    file.delete();
                }
                final boolean downloaded = done;
                ui.post(() -> {
                    // This runs on the main thread after every download, successful or not, so the
                    // flag and the dialog are always reset.
                    MainActivity.isUpdate = false;
                    progressDialog.dismiss();
                    if (downloaded) {
                        install(file);
                    }
                });
            }
        }.start();
    }

    private void install(File file) {
        // The authority is the package name plus ".fileprovider". getUriForFile throws
        // IllegalArgumentException if no provider with that authority covers the file.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK is needed to start an activity from the application context.
        // GRANT_READ_URI_PERMISSION lets the installer open the content uri.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
