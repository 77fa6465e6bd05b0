/*
 * Stand-in for the Scandit barcode SDK (a camera scanner that no registry serves):
 * the overlay over the camera picture, which keeps the listeners.
 */
package com.mirasense.scanditsdk.interfaces;

import java.util.ArrayList;
import java.util.List;

public class ScanditSDKOverlay {
    private final List<ScanditSDKListener> mListeners = new ArrayList<>();

    /**
     * Ignored here; the SDK resizes its viewfinder.
     */
    public void setViewfinderDimension(float width, float height) {
    }

    public void addListener(ScanditSDKListener listener) {
        mListeners.add(listener);
    }

    public List<ScanditSDKListener> getListeners() {
        return mListeners;
    }
}
