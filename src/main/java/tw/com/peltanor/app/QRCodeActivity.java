package tw.com.peltanor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.Result;

import helper.LogUtil;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import tw.com.peltanor.ma_kuang.R;

public class QRCodeActivity extends Activity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;
    private String host;
    private String qrType;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        qrType = getIntent().getStringExtra("QRCODE_TYPE");
        host = getIntent().getStringExtra("QRCODE_URL");
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on each resume before the camera starts; onPause stops the
        // camera.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        LogUtil.log("QRcode URL", rawResult.getText());
        LogUtil.log("QRCode Format", rawResult.getBarcodeFormat().toString());
        String result = "http://" + host + rawResult.getText();

        // Other barcode formats only show an error toast, and scanning continues.
        if (rawResult.getBarcodeFormat().toString().equals("QR_CODE")) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("QR_CODE_URL", result));
            finish();
        } else {
            Toast.makeText(this, getString(R.string.qrcode_error), Toast.LENGTH_SHORT).show();
        }
        scannerView.resumeCameraPreview(this);
    }
}
