/*
 * A single-method callback; how capture ends is up to the implementer.
 */
package com.zalletia.escreen.debug;

/**
 * Stops a running screen capture (Wi-Fi lost, or the receiver's stop).
 */
public interface CaptureController {
    void stopCapture();
}
