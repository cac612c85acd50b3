/*
 * Runs a camera preview for QR codes and registers the scanned user with the server. onResume
 * opens the camera through CameraManager once the preview surface exists, either at once or from
 * surfaceCreated, and initCamera creates the CaptureHandler. handleDecode receives a decoded
 * Result, beeps and vibrates, splits the text on commas, and sends the first two fields with the
 * device id and a timestamp from a worker thread. A reply without '-' that has a non-empty
 * return_message is saved as the active code and leads to LockSetupActivity. Other outcomes show
 * an error dialog whose OK restarts the preview. onPause stops decoding and the preview, and
 * onDestroy releases the timer and the beep player.
 */
package com.lenovo.otp.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lenovo.otp.R;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import camera.CameraManager;

import util.Logger;
import com.lenovo.liubing17.le_authen.tools.BaseTools;
import com.lenovo.liubing17.le_authen.tools.HttpsTool;

import org.json.JSONException;
import org.json.JSONObject;

import decoding.CaptureHandler;
import decoding.InactivityTimer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import zxing.view.ViewfinderView;

/**
 * The class to run the camera
 */
public class ScanActivity extends AppCompatActivity implements SurfaceHolder.Callback {
    private static final String TAG = ScanActivity.class.getCanonicalName();
    /**
     * Null while paused. initCamera creates it and onPause quits and clears it, so each resume
     * gets a fresh handler.
     */
    private CaptureHandler captureHandler;
    /**
     * Records whether the preview surface currently exists, so onResume either opens the camera at
     * once or waits for surfaceCreated.
     */
    private boolean hasSurface;
    private Toolbar toolbar;
    private ViewfinderView viewfinderView;
    /**
     * Reset to null in each onResume and passed unchanged to the CaptureHandler constructor.
     */
    private Vector<BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private MediaPlayer mediaPlayer;
    /**
     * Recomputed in each onResume from the ringer mode.
     */
    private boolean playBeep;
    private boolean vibrateEnabled;

    //create the error handler
    private Handler errorHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only what 0 is handled. The text is read from the message's data Bundle under the
            // key "message".
            if (msg.what == 0) {
                String message = (String) msg.getData().get("message");
                //show the error message in a dialog
                new AlertDialog.Builder(ScanActivity.this)
                        .setTitle(ScanActivity.this.getString(R.string.tip_title_scan_error))
                        .setMessage(message).setPositiveButton(ScanActivity.this.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK reopens the camera and restarts the preview so the user can
                                // scan again.
                                ScanActivity.this.restartPreview();
                            }
                        }).show();
            }
        }
    };

    private void restartPreview() {
        //reopen the surface
        SurfaceView tmpSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder tmpSurfaceHolder = tmpSurfaceView.getHolder();
        // initCamera also creates captureHandler when it is null, so the check below fails only
        // when opening the camera failed.
        this.initCamera(tmpSurfaceHolder);
        //restart the preview
        if (this.captureHandler != null) {
            this.captureHandler.restartPreview();
        }
    }

    /**
     * Called on the worker thread started by handleDecode. The user sees results only through
     * errorHandler dialogs or the next activity.
     */
    private void submitScanCode(String QRtoken, String QRsn, Long clientTime) {
        //register the scanned code with the server
        HttpsTool client = HttpsTool.getHttpsTool(this);
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("deviceid", com.lenovo.liubing17.le_authen.MainActivity.deviceId);
        // username takes the first QR field and regNumber the second. clientTime is the
        // millisecond timestamp taken in handleDecode.
        postParams.put("username", QRtoken);
        postParams.put("regNumber", QRsn);
        postParams.put("clientTime", clientTime.toString());
        //send the request and obtain the response
        String rsp = client.sendByHttps("https://otp.vendor.example/otp/client/otp!scanCode.action", postParams);

        //check if a response was obtained
        if (rsp == null || rsp.trim().length() <= 0) {
            String errorMsg = this.getString(R.string.tip_unknown_error);
            BaseTools.showThreadAlertDialog(this, errorMsg, this.errorHandler, 0);
            return;
        } else {
            //interpret the error code from the response
            String errorCode = "";
            // A reply with no '-' is treated as success. A reply containing '-' goes to the error
            // branch below.
            if (rsp.trim().length() > 0 && rsp.indexOf("-") < 0) {
                // The user name is staged in the editor here but saved only when an active code is
                // found, because commit is called only in that branch. The static userName,
                // however, is set in both cases.
                SharedPreferences confrig = this.getSharedPreferences("le_authentication", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = confrig.edit();
                edit.putString("itCode_key", QRtoken);
                com.lenovo.liubing17.le_authen.MainActivity.userName = QRtoken;
                try {
                    JSONObject json = new JSONObject(rsp);
                    errorCode = json.getString("return_message");
                } catch (JSONException e) {
                    Logger.error(TAG, e);
                    errorCode = "";
                }
                // A JSON parse failure sets errorCode to "", which falls through to the generic
                // error.
                if (errorCode != null && errorCode.trim().length() != 0) {
                    edit.putString("activeCode_key", errorCode);
                    com.lenovo.liubing17.le_authen.MainActivity.activeCode = errorCode;
                    //save configs
                    edit.commit();

                    // entry pin code setup
                    Intent tmpIntent = new Intent(this.getApplication().getApplicationContext(), com.lenovo.liubing17.le_authen.LockSetupActivity.class);
                    this.startActivity(tmpIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left);
                    this.finish();
                    return;
                } else {
                    //reply without active code
                    String errorMsg = this.getString(R.string.tip_unknown_error);
                    BaseTools.showThreadAlertDialog(this, errorMsg, this.errorHandler, 0);
                }
            } else {
                if (rsp.indexOf("-") < 0) {
                    return;
                }
                //error handling
                try {
                    JSONObject json = new JSONObject(rsp);
                    errorCode = json.getString("return_message");
                } catch (JSONException e) {
                    Logger.error(TAG, e);
                    errorCode = "";
                }
                // The dialog shows the error tip followed by return_message, or by nothing when
                // parsing failed.
                String errorMsg = this.getString(R.string.tip_error_code) + errorCode;
                BaseTools.showThreadAlertDialog(this, errorMsg, this.errorHandler, 0);
            }
        }
        return;
    }


    private void initBeepSound() {
        // The player is built at most once per instance and only while beeping is allowed. A
        // failed load leaves mediaPlayer null, so playBeepAndVibrate skips the sound.
        if (this.playBeep && this.mediaPlayer == null) {
            this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            this.mediaPlayer.setOnCompletionListener(this.beepCompletionListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                this.mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                // Plays at one tenth of full volume on both channels.
                this.mediaPlayer.setVolume(0.1f, 0.1f);
                this.mediaPlayer.prepare();
            } catch (IOException e) {
                this.mediaPlayer = null;
            }
        }
    }


    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            // A failure to open the camera is only logged and leaves captureHandler as it was, so
            // no decoding starts.
            CameraManager.getInstance().openDriver(surfaceHolder);
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, e);
            return;
        }
        if (this.captureHandler == null) {
            this.captureHandler = new CaptureHandler(this, this.decodeFormats, this.characterSet);
        }
    }

    private void playBeepAndVibrate() {
        if (this.playBeep && this.mediaPlayer != null) {
            this.mediaPlayer.start();
        }
        if (this.vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // A single 200 ms vibration.
            vibrator.vibrate(200L);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };


    public void drawViewfinder() {
        this.viewfinderView.drawViewfinder();
    }

    public Handler getCaptureHandler() {
        return this.captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return this.viewfinderView;
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param result the contents of the barcode
     * @param paramBitmap
     */
    public void handleDecode(Result result, Bitmap paramBitmap) {
        // Marks user activity on the inactivity timer and gives the sound and vibration feedback
        // before the text is parsed.
        this.inactivityTimer.onActivity();
        this.playBeepAndVibrate();
        String strResult = result.getText();
        // Example: "u1,S9" gives QRtoken "u1" and QRsn "S9". Fields after the second are ignored.
        // Text without a comma yields one field and shows the nothing-found dialog.
        String[] arrResult = strResult.split(",");
        if (arrResult != null && arrResult.length > 1) {
            final String QRtoken = arrResult[0];
            final String QRsn = arrResult[1];
            //create process thread
            Thread tmpThread = new Thread() {
                @Override
                public void run() {
                    // Milliseconds since the epoch, taken when the worker thread runs.
                    Long clientTime = Calendar.getInstance().getTime().getTime();
                    ScanActivity.this.submitScanCode(QRtoken, QRsn, clientTime);
                }
            };
            // On success the preview is not restarted here, since submitScanCode finishes the
            // activity.
            tmpThread.start();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.tip_title_scan_error)
                    .setMessage(R.string.tip_nothing)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ScanActivity.this.restartPreview();
                        }
                    }).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch flag is false this returns early. viewfinderView and inactivityTimer stay null,
        // and onResume finds no preview view.
        if (false == com.lenovo.liubing17.le_authen.MainActivity.strFlag) {
            return;
        }
        setContentView(R.layout.activity_scan);
        //config toolbar
        toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        toolbar.setTitle(this.getString(R.string.menu_scan_registration));
        setSupportActionBar(toolbar);
        // Shows the up arrow. onOptionsItemSelected finishes the activity when android.R.id.home
        // is tapped.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //init camera manager
        CameraManager.init(getApplication());
        this.viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        // Stays false until surfaceCreated, so the first onResume registers the callback.
        this.hasSurface = false;
        this.inactivityTimer = new InactivityTimer(this);
    }

    @Override
    protected void onDestroy() {
        // The null checks cover the early return in onCreate and a beep player that was never
        // built.
        if (this.inactivityTimer != null) {
            this.inactivityTimer.cancel();
        }
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        // Every item is reported as handled, whatever the superclass returns.
        super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Quitting and clearing the handler makes the next initCamera build a new one.
        if (this.captureHandler != null) {
            this.captureHandler.quit();
            this.captureHandler = null;
        }
        if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().stopPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        if (surfaceView != null) {
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // If the surface survived the pause, the camera opens at once. Otherwise this waits
            // for surfaceCreated to open it.
            if (this.hasSurface) {
                this.initCamera(surfaceHolder);
            } else {
                surfaceHolder.addCallback(this);
                surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
        this.decodeFormats = null;
        this.characterSet = null;
        this.playBeep = true;
        // read the audio settings
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns the beep off.
        // Vibration stays enabled regardless.
        if (audioService != null && audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            this.playBeep = false;
        }
        this.initBeepSound();
        //vibrate enable
        this.vibrateEnabled = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag check stops a repeated surfaceCreated from opening the camera a second time
        // while the surface still exists.
        if (!this.hasSurface) {
            this.hasSurface = true;
            this.initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next onResume registers the callback and waits for a new surface.
        this.hasSurface = false;
    }

}
