/*
 * Robolectric tests for the barcode scanner activity. One draws a QR code into an NV21 preview
 * frame at the spot the scanner's centre view covers and checks that the decoded text comes back
 * as the result. The other checks that the preview starts again after a pause while the surface
 * survives.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import jp.lordarex.AppTestRunner;
import jp.lordarex.WebShell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The scanner decodes a QR code in the frame's scan area and gives its text back.
 */
@RunWith(AppTestRunner.class)
public class ZXingActivityTest {

    @Test
    public void scannerReadsTheCodeInItsFrame() throws Exception {
        Html5Shell.start(null);
        ZXingActivity scanner = Robolectric.buildActivity(ZXingActivity.class).setup().get();
        // The preview size of this camera is the size of the frames the scanner reads.
        Camera camera = Camera.open();
        Camera.Size size = camera.getParameters().getPreviewSize();
        View area = ReflectionHelpers.getField(scanner, "centerView");
        SurfaceView surface = ReflectionHelpers.getField(scanner, "surfaceView");
        // The scan area in frame coordinates, as the preview shows it turned in portrait.
        int x = area.getTop() * size.width / surface.getHeight();
        int y = area.getLeft() * size.height / surface.getWidth();
        int width = area.getHeight() * size.width / surface.getHeight();
        int height = area.getWidth() * size.height / surface.getWidth();
        // The camera sees a white frame with the code inside the scan area (NV21: luminance first).
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 255 is white luminance everywhere.
        Arrays.fill(frame, (byte) 255);
        // A square code sized to the smaller side of the scan area.
        BitMatrix code = new QRCodeWriter().encode("JG-SPOT-42", BarcodeFormat.QR_CODE, Math.min(width, height), Math.min(width, height));
        for (int row = 0; row < code.getHeight(); row++) {
            for (int col = 0; col < code.getWidth(); col++) {
                if (code.get(col, row)) {
                    // Each dark module sets its pixel's luminance to 0 at the row-major offset in
                    // the scan area.
                    frame[(y + row) * size.width + x + col] = 0;
                }
            }
        }
        scanner.onPreviewFrame(frame, camera);
        // Decoding happens off the frame call, so the test waits for the scanner to finish.
        WebShell.await(() -> scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("JG-SPOT-42", shadowOf(scanner).getResultIntent().getStringExtra("barcode_result"));
    }

    @Test
    public void previewStartsAgainWhenTheSurfaceOutlivesAPause() {
        Html5Shell.start(null);
        ActivityController<ZXingActivity> controller = Robolectric.buildActivity(ZXingActivity.class).setup();
        ZXingActivity scanner = controller.get();
        SurfaceView surface = ReflectionHelpers.getField(scanner, "surfaceView");
        // The host makes the surface, then a dialog covers the screen for a moment.
        scanner.surfaceCreated(surface.getHolder());
        // The surface gets a portrait size before the pause.
        scanner.surfaceChanged(surface.getHolder(), PixelFormat.UNKNOWN, 1080, 1920);
        controller.pause().resume();
        // Read after resume, so the check covers the camera in use then.
        Camera camera = ReflectionHelpers.getField(scanner, "myCamera");
        assertTrue(shadowOf(camera).isPreviewing());
    }
}
