package co.jalrizo.corelib;

import java.util.ArrayList;

/**
 * The codec screen for the profile's mobile-data (3G) video codec list.
 */
public class VideoCodec3GActivity extends CodecActivity {

    @Override
    ArrayList<SerializablePair> Codecs(Profile pr) {
        // The same default BackgroundEngine gives a stored profile without this list.
        if (pr.VideoCodecs3GArray == null) {
            // Set on the profile itself, so the screen edits the same list the profile saves.
            pr.VideoCodecs3GArray = new ArrayList<SerializablePair>();
            // The only default entry is VP8, enabled.
            pr.VideoCodecs3GArray.add(new SerializablePair("VP8", true));
        }
        return pr.VideoCodecs3GArray;
    }

    @Override
    int Title() {
        return R.string.video_codecs_3g;
    }
}
