/*
 * Stand-in for the Scandit barcode SDK (a camera scanner that no registry serves):
 * the listener that receives the scanner's events.
 */
package com.mirasense.scanditsdk.interfaces;

public interface ScanditSDKListener {
    void didCancel();

    void didManualSearch(String text);

    void didScanBarcode(String barcode, String symbology);
}
