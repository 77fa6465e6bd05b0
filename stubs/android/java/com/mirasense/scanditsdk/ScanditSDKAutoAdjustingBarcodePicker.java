/*
 * Stand-in for the Scandit barcode SDK (a camera scanner that no registry serves):
 * a plain view in place of the camera picture. There is no camera here: a scan is handed in
 * through deliverScan, and reaches the listeners as a camera's scan would while scanning is on.
 */
package com.mirasense.scanditsdk;

import android.content.Context;
import android.view.View;

import com.mirasense.scanditsdk.interfaces.ScanditSDK;
import com.mirasense.scanditsdk.interfaces.ScanditSDKListener;
import com.mirasense.scanditsdk.interfaces.ScanditSDKOverlay;

public class ScanditSDKAutoAdjustingBarcodePicker extends View implements ScanditSDK {
    private final ScanditSDKOverlay mOverlay = new ScanditSDKOverlay();
    private final int mCameraIndex;
    private boolean mScanning = false;

    public ScanditSDKAutoAdjustingBarcodePicker(Context context, String appKey, int cameraIndex) {
        super(context);
        mCameraIndex = cameraIndex;
    }

    /** Which camera was asked for: 0 the back one, 1 the front one. */
    public int getCameraIndex() {
        return mCameraIndex;
    }

    @Override
    public void startScanning() {
        mScanning = true;
    }

    @Override
    public void stopScanning() {
        mScanning = false;
    }

    @Override
    public ScanditSDKOverlay getOverlayView() {
        return mOverlay;
    }

    /**
     * Ignored: scans reach listeners whatever this is, unlike the SDK, which turns these
     * symbologies off.
     */
    @Override
    public void set1DScanningEnabled(boolean enabled) {
    }

    @Override
    public void set2DScanningEnabled(boolean enabled) {
    }

    /** A QR code seen by the camera; ignored while scanning is off. */
    public void deliverScan(String barcode) {
        if (!mScanning)
            return;
        for (ScanditSDKListener listener : mOverlay.getListeners())
            listener.didScanBarcode(barcode, "QR");
    }
}
