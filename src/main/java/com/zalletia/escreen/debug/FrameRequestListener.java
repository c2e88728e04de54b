/*
 * A callback with one method; the flag values are not interpreted here.
 */
package com.zalletia.escreen.debug;

/**
 * Asks the capture for one more frame; flags travel with the request.
 */
public interface FrameRequestListener {
    void requestFrame(int flags);
}
