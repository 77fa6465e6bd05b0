/*
 * Stand-in for the Scandit barcode SDK (a camera scanner that no registry serves):
 * the picker's interface, with the members the app calls.
 */
package com.mirasense.scanditsdk.interfaces;

public interface ScanditSDK {
    void startScanning();

    void stopScanning();

    ScanditSDKOverlay getOverlayView();

    void set1DScanningEnabled(boolean enabled);

    void set2DScanningEnabled(boolean enabled);
}
