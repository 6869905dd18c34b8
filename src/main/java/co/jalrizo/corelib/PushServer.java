package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One push region: its label and the push host (no scheme). Stored inside UserPrefsSettings, so
 * serialVersionUID must stay fixed.
 */
public class PushServer implements Serializable {

    public String region;
    public String domain;

    static final long serialVersionUID = 1L;

    public PushServer(String region, String domain) {
        this.region = region;
        this.domain = domain;
    }

    /**
     * Provisioning lists the push servers as "region,domain" strings.
     */
    public static ArrayList<PushServer> FromPairs(ArrayList<String> pairs) {
        ArrayList<PushServer> servers = new ArrayList<PushServer>();
        for (String pair : pairs) {
            String[] split = pair.split(",", 2);
            servers.add(new PushServer(split[0], split[1]));
        }
        return servers;
    }
}
