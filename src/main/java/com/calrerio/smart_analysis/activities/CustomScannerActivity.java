/*
 * Runs a barcode scan screen whose CaptureManager, from the journeyapps barcodescanner library,
 * drives a DecoratedBarcodeView. Scanning starts in onCreate, and the activity's pause, resume,
 * save and destroy callbacks are forwarded to the manager. The prompt text and an optional info
 * panel depend on ConstantsAndUtils.isSmartRingQR and smartRingTestSelected. A flashlight button
 * toggles the torch, and the torch listener callbacks keep torchOn and the button background
 * matched to the state the view reports.
 */
package com.calrerio.smart_analysis.activities;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.calrerio.smart_analysis.R;
import com.calrerio.smart_analysis.utils.ConstantsAndUtils;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class CustomScannerActivity extends AppCompatActivity implements DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private Button flashlightButton;
    private TextView messageView;
    /**
     * Changed only by onTorchOn and onTorchOff, so it follows what the barcode view reports rather
     * than what was last requested.
     */
    private Boolean torchOn = false;
    private TextView standardOkTextView1;
    private TextView standardOkTextView2;
    private RelativeLayout standardOkLayout;
    private Button okButton;

    /**
     * On a device without the camera flash feature, onCreate removes the flashlight button.
     */
    private boolean hasCameraFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    private void hideStandardOkLayout(View view){
        standardOkLayout.setVisibility(View.GONE);
    }

    private void onFlashlightButtonClick(View view) {
        switchFlashlight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_scanner);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // set typeface
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        standardOkLayout = (RelativeLayout)findViewById(R.id.smartRingTextStandardOkRL);
        messageView = (TextView)findViewById(R.id.scan_qr_message);
        standardOkTextView1 = (TextView)findViewById(R.id.smartRingTextStandardOk1);
        standardOkTextView2 = (TextView)findViewById(R.id.smartRingTextStandardOk2);
        okButton = (Button)findViewById(R.id.okButton);
        standardOkTextView1.setTypeface(tf);
        standardOkTextView2.setTypeface(tf);
        // In standard-QR mode the standard prompt is shown and the panel keeps its layout
        // visibility. Otherwise the panel appears only when a smart ring test is selected, and
        // okButton hides it.
        if(ConstantsAndUtils.isSmartRingQR) {
            messageView.setText(getResources().getString(R.string.scan_standard_qr_code));
        } else {
            messageView.setText(getResources().getString(R.string.scan_qr_code));
                if(ConstantsAndUtils.smartRingTestSelected){
                standardOkLayout.setVisibility(View.VISIBLE);
            } else{
                standardOkLayout.setVisibility(View.GONE);
            }
        }
        this.okButton.setOnClickListener(this::hideStandardOkLayout);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Set before scanning starts, so every torch change updates the button.
        barcodeView.setTorchListener(this);

        flashlightButton = (Button) findViewById(R.id.switch_flashlight);

        flashlightButton.setOnClickListener(this::onFlashlightButtonClick);


        // if the device does not have flashlight in its camera,
        // then remove the switch flashlight button...
        if (!hasCameraFlash()) {
            flashlightButton.setVisibility(View.GONE);
        }

        // initializeFromIntent applies the launching intent's scan options and any saved state;
        // decode then starts the scan.
        captureManager = new CaptureManager(this, barcodeView);
        captureManager.initializeFromIntent(getIntent(), savedInstanceState);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The barcode view gets the first chance at each key, and only keys it does not consume go
        // to the default handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        captureManager.onSaveInstanceState(outState);
    }

    @Override
    public void onTorchOff() {
        // Swaps the button background and records that the torch is off.
        flashlightButton.setBackgroundResource(R.drawable.ic_flash_on);
        torchOn = false;
    }

    @Override
    public void onTorchOn() {
        flashlightButton.setBackgroundResource(R.drawable.ic_flash_off);
        torchOn = true;
    }

    public void switchFlashlight() {
        // Decides from torchOn, which changes only when a torch callback arrives, so each tap
        // requests the opposite of the last reported state.
        if (!torchOn) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }
}
