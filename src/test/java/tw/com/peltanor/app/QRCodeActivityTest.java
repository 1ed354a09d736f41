/*
 * Checks the QR scanning screen. With one camera registered, the scanner view should gain its
 * preview and frame children. A barcode that is not a QR code only shows a retry toast and keeps
 * the screen open. A QR result finishes with RESULT_OK and a URL built from the QRCODE_URL host
 * and the scanned path.
 */
package tw.com.peltanor.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QRCodeActivityTest {

    @Test
    public void scannedQrCodeReturnsPageOnHost() throws Exception {
        // Registers camera 0 so the scanner finds a camera to open under Robolectric.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class)
                .putExtra("QRCODE_URL", "clinic.example").putExtra("QRCODE_TYPE", "member");
        QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class, intent).setup().get();
        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Camera setup completes asynchronously, so the test polls up to 250 times, 20 ms apart
        // (about 5 seconds), idling the looper until children appear.
        for (int i = 0; i < 250 && scanner.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(2, scanner.getChildCount()); // 相機預覽與取景框

        // Same text but EAN_13 format: the screen must reject it and stay open.
        activity.handleResult(new Result("/app/x.php", null, null, BarcodeFormat.EAN_13));
        shadowOf(getMainLooper()).idle();
        assertEquals("這不是 QR Code，請重新掃描", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.handleResult(new Result("/app/x.php", null, null, BarcodeFormat.QR_CODE));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("http://clinic.example/app/x.php", shadowOf(activity).getResultIntent().getStringExtra("QR_CODE_URL"));
    }
}
