package co.jalrizo.enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.SoftwareVideoDecoderFactory;

/**
 * Stands in for WebRTC's native library (jingle_peerconnection_so) where it creates the software
 * video decoder factory, so that DefaultVideoDecoderFactory can be built for the engine.
 */
@Implements(SoftwareVideoDecoderFactory.class)
public class ShadowSoftwareVideoDecoderFactory {
    private static long nextFactory = 0x3000;

    /**
     * A counter value, not a pointer to a native factory as in WebRTC.
     */
    @Implementation
    protected static long nativeCreateFactory() {
        return ++nextFactory;
    }
}
