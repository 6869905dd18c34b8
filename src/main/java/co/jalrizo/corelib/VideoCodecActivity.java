package co.jalrizo.corelib;

import java.util.ArrayList;

/**
 * The codec screen for the profile's Wi-Fi video codec list.
 */
public class VideoCodecActivity extends CodecActivity {

    @Override
    ArrayList<SerializablePair> Codecs(Profile pr) {
        // The same default BackgroundEngine gives a stored profile without this list.
        if (pr.VideoCodecsWifiArray == null) {
            // Set on the profile itself, so the screen edits the same list the profile saves.
            pr.VideoCodecsWifiArray = new ArrayList<SerializablePair>();
            // The only default entry is VP8, enabled.
            pr.VideoCodecsWifiArray.add(new SerializablePair("VP8", true));
        }
        return pr.VideoCodecsWifiArray;
    }

    @Override
    int Title() {
        return R.string.video_codecs;
    }
}
