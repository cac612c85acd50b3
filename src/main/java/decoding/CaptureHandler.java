/*
 * Runs a scan loop between the main thread and a worker thread. The constructor sets the zxing
 * hints, starts the "decode" HandlerThread and asks CameraManager to deliver one preview frame to
 * decodeHandler. decodeHandler decodes that frame on the worker thread and posts DECODED or FAILED
 * back to this handler. FAILED requests the next frame. DECODED goes to the activity and ends the
 * loop until restartPreview is called again. The running flag and quit stop the loop.
 */
package decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.lenovo.otp.android.ScanActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

import camera.CameraManager;

/**
 * Runs on the main thread: asks the camera for preview frames, has a worker thread decode each
 * one with zxing, and gives a found code to ScanActivity.handleDecode.
 */
public class CaptureHandler extends Handler {
    /**
     * This is the what-code handed to the camera. decodeHandler never checks what, so it decodes
     * every message it receives.
     */
    private static final int FRAME = 1;
    private static final int DECODED = 2;
    private static final int FAILED = 3;
    private final ScanActivity activity;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;
    /**
     * The constructor sets its hints before the thread starts. After that it is used only from
     * decode on the worker thread, one frame at a time.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * quit clears it so that results still in flight are ignored; restartPreview sets it again.
     */
    private boolean running = true;

    public CaptureHandler(ScanActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet) {
        super(Looper.getMainLooper());
        this.activity = activity;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // A null or empty format list falls back to QR codes only.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats == null || decodeFormats.isEmpty()
                ? EnumSet.of(BarcodeFormat.QR_CODE) : decodeFormats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                decode((byte[]) msg.obj, msg.arg1, msg.arg2);
            }
        };
        // The first frame is requested at once, so creating the handler starts scanning.
        restartPreview();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        try {
            // Scans the whole frame: crop origin 0,0 with the full width and height. A frame whose
            // data does not fit these sizes throws IllegalArgumentException, which is caught as a
            // miss.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException | IllegalArgumentException e) {
            // no code in this frame
        } finally {
            // Resets the reader on success and failure alike, so state from this frame does not
            // reach the next.
            reader.reset();
        }
        // Called on the worker thread, but the message goes to this main-looper handler. A miss
        // carries a null result.
        obtainMessage(result != null ? DECODED : FAILED, result).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        if (!running) {
            return;
        }
        if (msg.what == DECODED) {
            // No new frame is requested here; scanning resumes only through restartPreview.
            activity.handleDecode((Result) msg.obj, null);
        } else if (msg.what == FAILED) {
            restartPreview();
        }
    }

    /**
     * Asks for the next frame to decode.
     */
    public void restartPreview() {
        running = true;
        activity.drawViewfinder();
        CameraManager.getInstance().requestPreviewFrame(decodeHandler, FRAME);
    }

    public void quit() {
        running = false;
        decodeThread.quit();
        // Also drops results that are already queued; any that arrive later are ignored because
        // running is false.
        removeMessages(DECODED);
        removeMessages(FAILED);
    }
}
