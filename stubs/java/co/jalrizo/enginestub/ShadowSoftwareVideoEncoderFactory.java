package co.jalrizo.enginestub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.SoftwareVideoEncoderFactory;

/**
 * Stands in for WebRTC's native library (jingle_peerconnection_so) where it creates the software
 * video encoder factory, so that DefaultVideoEncoderFactory can be built for the engine.
 */
@Implements(SoftwareVideoEncoderFactory.class)
public class ShadowSoftwareVideoEncoderFactory {
    private static long nextFactory = 0x4000;

    /**
     * A counter value, not a pointer to a native factory as in WebRTC.
     */
    @Implementation
    protected static long nativeCreateFactory() {
        return ++nextFactory;
    }
}
