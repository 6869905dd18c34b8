/*
 * Plain JUnit tests of Profile. Creating or copying a profile gives each one its own non-zero
 * ProfileId, and copies get codec lists independent of the template. completeCodecs fills the
 * default audio and video codec lists only once, and the names helper checks their order.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfileTest {

    @Test
    public void newAndCopiedProfilesAreNewAccounts() {
        Profile template = new Profile();
        template.completeCodecs();
        Profile a = new Profile(template);
        Profile b = new Profile(template);
        assertTrue(template.ProfileId != 0 && a.ProfileId != 0 && b.ProfileId != 0);
        assertNotEquals(template.ProfileId, a.ProfileId);
        assertNotEquals(template.ProfileId, b.ProfileId);
        assertNotEquals(a.ProfileId, b.ProfileId);
        // Copies own their codec lists, so editing one account leaves the template alone
        a.CodecsWifiArray.get(0).second = false;
        a.CodecsWifiArray.remove(1);
        assertEquals(6, template.CodecsWifiArray.size());
        assertTrue(template.CodecsWifiArray.get(0).second);
    }

    @Test
    public void completeCodecsFillsTheDefaultListsOnce() {
        Profile p = new Profile();
        assertTrue(p.CodecsWifiArray.isEmpty() && p.Rules.isEmpty() && p.CloudRules.isEmpty() && p.PushProfileIdList.isEmpty());
        p.completeCodecs();
        // A second call must not append the defaults again, or each list would hold twelve names.
        p.completeCodecs();
        assertEquals("G722 G711U G711A GSM iLBC G729A", names(p.CodecsWifiArray));
        assertEquals("GSM iLBC G711U G711A G722 G729A", names(p.Codecs3GArray));
        assertEquals("VP8", names(p.VideoCodecsWifiArray));
        assertEquals("VP8", names(p.VideoCodecs3GArray));
        // The sixth Wi-Fi codec, G729A, is disabled by default.
        assertEquals(false, p.CodecsWifiArray.get(5).second);
    }

    private static String names(java.util.List<SerializablePair> list) {
        StringBuilder s = new StringBuilder();
        // Joins each pair's first value with single spaces; an empty list gives "".
        for (SerializablePair pair : list) s.append(s.length() > 0 ? " " : "").append(pair.first);
        return s.toString();
    }
}
