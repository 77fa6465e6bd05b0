package com.zenrazo.coinpippos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.mirasense.scanditsdk.ScanditSDKAutoAdjustingBarcodePicker;
import com.mirasense.scanditsdk.interfaces.ScanditSDK;
import com.mirasense.scanditsdk.interfaces.ScanditSDKListener;

/**
 * Activity that scans 2D codes and returns the first decoded value to its caller.
 */
public class QRScanner extends Activity implements ScanditSDKListener {

	public static final int SCAN_QR_CODE = 1;
	
	private static final String sScanditSdkAppKey = "YOUR_SCANDIT_APP_KEY";
	
	/**
     * The Scandit SDK barcode picker class. This class forms the main means
     * of interaction with the SDK.
     */
    private ScanditSDK mBarcodePicker;    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeAndStartBarcodeScanning();
	}

	@Override
	protected void onPause() {
        // Scanning stops before the superclass pause so the camera is released while the activity
        // is still in a known state.
        mBarcodePicker.stopScanning();
        super.onPause();
    }
	
	@Override
	protected void onResume() {
        // Scanning restarts on every resume, including the first one right after onCreate, which
        // builds the picker.
        mBarcodePicker.startScanning();
        super.onResume();
    }

    /**
     * Initializes and starts the barcode scanning.
     */
    public void initializeAndStartBarcodeScanning() {
        // set title
        setTitle(getString(R.string.app_name) + " - Scan QR Code");
        
        //show back button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        //Check if we want to scan with back or front camera
        Intent startIntent = this.getIntent();
        // A caller that omits the "front_camera" extra gets false, so the back camera is used;
        // true maps to camera index 1, false to 0.
        boolean is_front_camera = startIntent.getBooleanExtra("front_camera", false);
        
        //create scandit automatic adjust picker
        ScanditSDKAutoAdjustingBarcodePicker picker = new ScanditSDKAutoAdjustingBarcodePicker(
				this, sScanditSdkAppKey, (is_front_camera ? 1 : 0));
        
        //enable QR code scanning only
        picker.set1DScanningEnabled(false);
        picker.set2DScanningEnabled(true);
        
        //set viewfinder size
        picker.getOverlayView().setViewfinderDimension(0.7f, 0.4f);
        
        //show picker control
        setContentView(picker);

        // Set members
        mBarcodePicker = picker;

        // Add listener to the scanner view
        mBarcodePicker.getOverlayView().addListener(this);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the back button
		onBackPressed();
		// Every menu item, not only the home button, is treated as a back press.
		return true;
	}
    
    /**
     * Implementation must respond to the cancel event.
     */
	@Override
	public void didCancel() {
		// stop scanning and close this activity
        mBarcodePicker.stopScanning();
        // No result is set, so the caller receives the default canceled result.
        finish();
	}

	/**
     * Implementation must respond to the manual search button event.
     */
	@Override
	public void didManualSearch(String text) {
		// stop scanning and close this activity
        mBarcodePicker.stopScanning();
        // Manual search text is ignored and no result is set, so this behaves like a cancel.
        finish();
	}

	
    /**
     * Implementation must respond to a completed scan.
     */
	@Override
	public void didScanBarcode(String barcode, String symbology) {
		// prepare information
		Intent returnIntent = new Intent();
		// The scanned text is returned under the key "result"; the symbology is not passed back to
		// the caller.
		returnIntent.putExtra("result",barcode);
		// set intent and close
		setResult(Activity.RESULT_OK,returnIntent);
		finish();
	}


}
