package co.jalrizo.corelib;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;

/**
 * Settings of one SIP account. It is stored with the account list, carried inside Config as the
 * brand template and handed whole to the native engine, which reads the fields by name, so the
 * field names and types must stay as they are.
 */
public class Profile implements Serializable {
    /**
     * Fixed so stored profiles stay readable after fields are added; loadAccounts defaults the
     * fields an older stored profile lacks.
     */
    static final long serialVersionUID = 1L;

    // Unique and non-zero (0 marks the network state and "no profile"); set by the constructors.
    public int ProfileId;
    /**
     * Not copied by the template constructor; every new account starts inactive.
     */
    public boolean active = false;
    // Push registration ids the engine gave this account (RegistrationControl.SetPushProfile).
    public ArrayList<Integer> PushProfileIdList = new ArrayList<Integer>();

    public String AccountName = "";
    public boolean AccountEnabled = false;
    public String Username = "";
    public String Password = "";
    public String Authuser = "";
    public String Displayname = "";
    public String Domain = "";
    public String Subdomain = "";
    public String Proxy = "";
    // Address of record sip:Username@host, set by completeAor().
    public String Aor = "";
    public String ForwardTo = "";
    public String VoicemailNo = "";
    public String balanceCheck = "";
    public String balance = "";
    public String ProvisionUsername = "";
    public String ProvisionPassword = "";

    public String DTMFMode = "rfc2833";
    public String Transport = "UDP";
    public String IPVersion = "PreferIPV4";
    public String SipTraversal = "Private";
    public String StaticIP = "192.168.0.250:22222";
    public String IncomingCallerId = "FromUsername";
    public String CallerId = "";
    public String CallerIdMethod = "";
    public boolean IncomingCalls = true;
    public int RegExpiry = 600;
    public boolean EnableUdpKeepalives = true;
    public int UdpInterval = 15;
    public boolean SubscribeMWI = false;
    public boolean ProxyRequireNortel = false;

    public boolean GlobalIP = true;
    public boolean GlobalIP3g = false;
    public boolean StunEnabled = false;
    public boolean Stun3GEnabled = false;
    public String StunServer = "";
    public boolean OutboundEnabled = false;
    public String OutboundDomain = "";
    public String OutboundTransport = "UDP";
    public String EncryptAudio = "Disabled";
    public boolean NAT64 = false;

    // "Standard", "Continuous", "Synchronous" or "SingleRegister"
    public String PushRegistrationMode = "Standard";
    public boolean PushSingleRegister = false;
    public boolean ContinuousPush = false;
    public String PushProxy = "";
    public boolean EnableTunnel = false;
    public String TunnelIP = "";
    public boolean privateip = false;
    public boolean blockregpushcall = false;
    public boolean ignoreDisplayName = false;

    public boolean EnableSipSMS = false;
    public boolean EnableSipVideo = false;
    public boolean OfferSipVideo = false;
    public boolean AutoSendVideo = false;
    public boolean AutoSpeakerOn = false;

    // REGISTER state kept across restarts; filled on load and before each registration.
    public String RInstance;
    public String RegCallId;
    public int RegCseq;

    // Codec name and enabled flag, in order of preference
    public ArrayList<SerializablePair> CodecsWifiArray = new ArrayList<SerializablePair>();
    public ArrayList<SerializablePair> Codecs3GArray = new ArrayList<SerializablePair>();
    public ArrayList<SerializablePair> VideoCodecsWifiArray = new ArrayList<SerializablePair>();
    public ArrayList<SerializablePair> VideoCodecs3GArray = new ArrayList<SerializablePair>();

    public ArrayList<DialRule> Rules = new ArrayList<DialRule>();
    public ArrayList<DialRule> CloudRules = new ArrayList<DialRule>();

    /**
     * A new account with default settings and empty codec and rule lists.
     */
    public Profile() {
        // 1..Integer.MAX_VALUE, never 0
        ProfileId = new SecureRandom().nextInt(Integer.MAX_VALUE) + 1;
    }

    /**
     * A new account with the settings of template (the brand profile). It gets its own ProfileId,
     * starts inactive with no push ids and no REGISTER state, and its lists are copies.
     */
    public Profile(Profile template) {
        // Runs first for a fresh ProfileId; ProfileId, active, PushProfileIdList and the REGISTER
        // state are never taken from template.
        this();
        AccountName = template.AccountName;
        AccountEnabled = template.AccountEnabled;
        Username = template.Username;
        Password = template.Password;
        Authuser = template.Authuser;
        Displayname = template.Displayname;
        Domain = template.Domain;
        Subdomain = template.Subdomain;
        Proxy = template.Proxy;
        // Copied as it stands; completeAor rebuilds it once Username and the host are final.
        Aor = template.Aor;
        ForwardTo = template.ForwardTo;
        VoicemailNo = template.VoicemailNo;
        balanceCheck = template.balanceCheck;
        balance = template.balance;
        ProvisionUsername = template.ProvisionUsername;
        ProvisionPassword = template.ProvisionPassword;

        DTMFMode = template.DTMFMode;
        Transport = template.Transport;
        IPVersion = template.IPVersion;
        SipTraversal = template.SipTraversal;
        StaticIP = template.StaticIP;
        IncomingCallerId = template.IncomingCallerId;
        CallerId = template.CallerId;
        CallerIdMethod = template.CallerIdMethod;
        IncomingCalls = template.IncomingCalls;
        RegExpiry = template.RegExpiry;
        EnableUdpKeepalives = template.EnableUdpKeepalives;
        UdpInterval = template.UdpInterval;
        SubscribeMWI = template.SubscribeMWI;
        ProxyRequireNortel = template.ProxyRequireNortel;

        GlobalIP = template.GlobalIP;
        GlobalIP3g = template.GlobalIP3g;
        StunEnabled = template.StunEnabled;
        Stun3GEnabled = template.Stun3GEnabled;
        StunServer = template.StunServer;
        OutboundEnabled = template.OutboundEnabled;
        OutboundDomain = template.OutboundDomain;
        OutboundTransport = template.OutboundTransport;
        EncryptAudio = template.EncryptAudio;
        NAT64 = template.NAT64;

        PushRegistrationMode = template.PushRegistrationMode;
        PushSingleRegister = template.PushSingleRegister;
        ContinuousPush = template.ContinuousPush;
        PushProxy = template.PushProxy;
        EnableTunnel = template.EnableTunnel;
        TunnelIP = template.TunnelIP;
        privateip = template.privateip;
        blockregpushcall = template.blockregpushcall;
        ignoreDisplayName = template.ignoreDisplayName;

        EnableSipSMS = template.EnableSipSMS;
        EnableSipVideo = template.EnableSipVideo;
        OfferSipVideo = template.OfferSipVideo;
        AutoSendVideo = template.AutoSendVideo;
        AutoSpeakerOn = template.AutoSpeakerOn;

        // Appends to the empty lists from the field initializers; a null template list leaves the
        // copy empty.
        copyCodecs(template.CodecsWifiArray, CodecsWifiArray);
        copyCodecs(template.Codecs3GArray, Codecs3GArray);
        copyCodecs(template.VideoCodecsWifiArray, VideoCodecsWifiArray);
        copyCodecs(template.VideoCodecs3GArray, VideoCodecs3GArray);
        // The lists are new but the DialRule objects are shared with template, so editing a rule
        // in place changes both.
        if (template.Rules != null) Rules.addAll(template.Rules);
        if (template.CloudRules != null) CloudRules.addAll(template.CloudRules);
    }

    // Copies the pairs too, so enabling a codec in one account leaves the template alone.
    private static void copyCodecs(ArrayList<SerializablePair> from, ArrayList<SerializablePair> to) {
        // A profile deserialized from an older form gets null for list fields it lacked, since
        // field initializers do not run on deserialization.
        if (from == null) return;
        for (SerializablePair pair : from) {
            to.add(new SerializablePair(pair.first, pair.second));
        }
    }

    /**
     * Sets Aor from the final Username and host. The host is Subdomain.Domain, or whichever of
     * the two is set, as for calls and messages.
     */
    public void completeAor() {
        String host;
        if (!Subdomain.equals("") && !Domain.equals("")) {
            host = Subdomain + "." + Domain;
        } else if (!Subdomain.equals("")) {
            host = Subdomain;
        } else {
            host = Domain;
        }
        // An empty Username gives "sip:@host".
        Aor = "sip:" + Username + "@" + host;
    }

    /**
     * Fills the codec lists that are still empty with the defaults loadAccounts gives a stored
     * profile that has none; lists already filled are kept.
     */
    public void completeCodecs() {
        // Expects non-null lists. Wi-Fi prefers G722 first, mobile prefers GSM first; G729A is
        // listed but off in both.
        if (CodecsWifiArray.isEmpty()) {
            CodecsWifiArray.add(new SerializablePair("G722", true));
            CodecsWifiArray.add(new SerializablePair("G711U", true));
            CodecsWifiArray.add(new SerializablePair("G711A", true));
            CodecsWifiArray.add(new SerializablePair("GSM", true));
            CodecsWifiArray.add(new SerializablePair("iLBC", true));
            CodecsWifiArray.add(new SerializablePair("G729A", false));
        }
        if (Codecs3GArray.isEmpty()) {
            Codecs3GArray.add(new SerializablePair("GSM", true));
            Codecs3GArray.add(new SerializablePair("iLBC", true));
            Codecs3GArray.add(new SerializablePair("G711U", true));
            Codecs3GArray.add(new SerializablePair("G711A", true));
            Codecs3GArray.add(new SerializablePair("G722", true));
            Codecs3GArray.add(new SerializablePair("G729A", false));
        }
        if (VideoCodecsWifiArray.isEmpty()) {
            VideoCodecsWifiArray.add(new SerializablePair("VP8", true));
        }
        if (VideoCodecs3GArray.isEmpty()) {
            VideoCodecs3GArray.add(new SerializablePair("VP8", true));
        }
    }
}
