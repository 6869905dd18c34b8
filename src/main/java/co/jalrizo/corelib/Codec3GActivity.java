package co.jalrizo.corelib;

import java.util.ArrayList;

/**
 * The codec screen for the profile's mobile-data (3G) codec list.
 */
public class Codec3GActivity extends CodecActivity {

    @Override
    ArrayList<SerializablePair> Codecs(Profile pr) {
        // The same defaults BackgroundEngine gives a stored profile without this list.
        if (pr.Codecs3GArray == null) {
            // The defaults are stored on the profile, so later calls return this same list with
            // its edits instead of fresh defaults.
            pr.Codecs3GArray = new ArrayList<SerializablePair>();
            pr.Codecs3GArray.add(new SerializablePair("GSM", true));
            pr.Codecs3GArray.add(new SerializablePair("iLBC", true));
            pr.Codecs3GArray.add(new SerializablePair("G711U", true));
            pr.Codecs3GArray.add(new SerializablePair("G711A", true));
            pr.Codecs3GArray.add(new SerializablePair("G722", true));
            // G729A is listed but starts unticked.
            pr.Codecs3GArray.add(new SerializablePair("G729A", false));
        }
        return pr.Codecs3GArray;
    }

    @Override
    int Title() {
        return R.string.codecs_3g;
    }
}
