/*
 * Holds one serializable set of settings: branding colours, provisioning details, push servers,
 * privacy-screen text, phone-book options, licence and feature flags. The constructor sets the
 * defaults. Fields are package-private, and most accessors just return one of them. The colour
 * accessors turn stored strings into packed colour ints and fall back to a fixed or resource
 * colour when a string is empty or cannot be parsed. Building a Config reads R.string.sessioncloud
 * through SessionTalkApp's application context, so that context must be set up first.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class Config implements Serializable {
    /**
     * BASIC has no initialiser, so it starts at 0, giving levels 0, 1 and 2 alongside ADVANCED and
     * PREMIUM.
     */
    public static int BASIC;
    public static int ADVANCED = 1;
    public static int PREMIUM  = 2;
    
    /**
     * A fixed serialVersionUID keeps saved instances readable after changes to the class;
     * otherwise Java computes one from the class shape, and a changed value makes reading old data
     * fail.
     */
    static final long serialVersionUID = 4209360273818925922L;
    
    Config() {
    	tlsverify         = false;
		usesubdomains     = false;
		useLog            = false;
		useG729           = false;
		allowVideo        = true;
		unlimitedLicense  = false;
        // Only the exact resource text "No" turns sessioncloud off; any other value, including
        // "no", turns it on.
        if(SessionTalkApp.getContext().getApplicationContext().getString(R.string.sessioncloud).equals("No"))
            sessioncloud = false;
        else
            sessioncloud = true;
		preconfiguredType = 0;
    	incomingCallMode       = new String("Standard");
		externalProvisioning   = false;
		provisioningURL        = new String("");
		usernamePlaceholder    = new String("Username");
		passwordPlaceholder    = new String("Password");
		provisionBackgroundColor = new String("");
		provisionButtonColor     = new String("");
		provisionTextColor       = new String(""); 
		operatorcode           = new String("");
    	accountName            = new String("");
    	softwareversion        = new String("");
        themecolor             = new String("");
        logotextcolor          = new String("");
        logobackgroundcolor    = new String("");
        version                = 1;
        // Two permits, with waiting threads served in arrival order because of the fairness flag.
        sync                   = new Semaphore(2,true);
        contactemail           = new String();
        // The lists start empty rather than null, so callers can loop over them without checking.
        helplinks              = new ArrayList<HashMap<String,String>>();
        externalsip            = new ArrayList<HashMap<String,String>>();
        privatePush            = false;
        pushserverIP           = new String("");
        provisioningusername   = new String("");
        provisioningpassword   = new String("");
        provisioning_errmsg    = new String("");
        updateprovisioning     = false;
        showLocalPhoneBook     = true;
        remotePhoneBookEnabled     = false;
        remotePhoneBookDisplayName = new String();
        pushservers            = new ArrayList<String>();
        useQRCode              = false;
        qrCodeText             = new String("");
        qrCodeTextColor        = new String("");
        callbtncolor           = new String("#27aa1f");
        allowRecording           = true;
        hidePrivacyScreen      = false;
        privacyBtnColor        = new String("#00FF00");
        privacyBtnTextColor    = new String("#FFFFFF");
        privacyBtnText         = new String("Agree");
        privacyText            = new String("");
        privacyTitleText       = new String("Privacy Policy");
        privacyEnabled         = false;
        helptitle              = new String("");
        credentials_source     = new String("Profile");
        locallyProvisioned     = false ;
    }
    public boolean PrivatePush()
    {
    	return privatePush;
    }
    /**
     * Returns the semaphore typed as Object, so a caller has to cast it to Semaphore to acquire or
     * release permits.
     */
    public Object Sync()
    {
    	return sync;
    }
    public String Opcode()
    {
    	return operatorcode;
    }
    public int BrandedConfig()
    {
    	return brandedConfig;
    }
    public int PreconfiguredType()
    {
    	return preconfiguredType;
    }
    public int ThemeColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            // == compares references, and the constructor's new String("") is a separate object
            // from the literal. For that default the result is still brandtext: the test fails,
            // Color.parseColor("") throws, and the catch returns brandtext.
            if(themecolor == "")
                return cx.getResources().getColor(R.color.brandtext);
            // Color.parseColor takes forms like "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on anything it cannot read, which the catch turns into the
            // fallback.
            return Color.parseColor(themecolor);
    	}
    	catch(Exception e)
    	{
    		return cx.getResources().getColor(R.color.brandtext);	
    	}
    }
    public int LogoTextColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            // Unlike ThemeColor, an empty string and a bad string give different results here: ""
            // gives brandtext, while a value such as "#12" fails to parse and gives white.
            if(logotextcolor.equals(""))
                return cx.getResources().getColor(R.color.brandtext);
            return Color.parseColor(logotextcolor);
    	}
    	catch(Exception e)
    	{
    		return Color.WHITE ;	
    	}   	
    }
    
    public int LogoBackgroundColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            // As in ThemeColor, an empty value ends up as black whether the reference test matches
            // or parseColor throws.
            if(logobackgroundcolor == "")
                return Color.BLACK;
            return Color.parseColor(logobackgroundcolor);
    	}
    	catch(Exception e)
    	{
    		return Color.BLACK;	
    	}   	
    }

    public int ProvisionFormTextColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            // The three provision-form colour methods use the same pattern, with blue, green and
            // white as their respective fallbacks.
            if(provisionTextColor == "")
                return Color.BLUE;
            return Color.parseColor(provisionTextColor);
    	}
    	catch(Exception e)
    	{
    		return Color.BLUE;	
    	}   	
    }
    public int ProvisionFormButtonColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            if(provisionButtonColor == "")
                return Color.GREEN;
            return Color.parseColor(provisionButtonColor);
    	}
    	catch(Exception e)
    	{
    		return Color.GREEN;	
    	}   	
    }
    public int ProvisionFormBackgroundColor()
    {
    	Context cx = SessionTalkApp.getContext().getApplicationContext();
    	try
    	{
            if(provisionBackgroundColor == "")
                return Color.WHITE;
            return Color.parseColor(provisionBackgroundColor);
    	}
    	catch(Exception e)
    	{
    		return Color.WHITE;	
    	}   	
    }
    
    
    
    /**
     * The constructor never sets initialised, so it stays false until SetInit(true) is called.
     */
    public boolean Initialised()
    {
    	return initialised;
    }
    public boolean VideoAllowed()
    {
    	return allowVideo;
    }
    public boolean UseLog()
    {
    	return useLog;
    }
    public boolean UseSMS()
    {
    	return useSMS;
    }
    public boolean UseG729()
    {
    	return useG729;
    }
    public boolean UseEncryption()
    {
    	return useEncryption;
    }
    public boolean HidePrivacyScreen()
    {
    	return hidePrivacyScreen;
    }
    public boolean UseTunnel()
    {
    	return useTunnel;
    }
    public int Version()
    {
    	return version;
    }
    public void SetInit(boolean init)
    {
    	initialised = init;
    }
    /**
     * Returns the same Profile object on each call, so a caller's changes to it remain in this
     * Config.
     */
    public Profile GetProfile()
    {
    	return brandProfile;
    }
    boolean tlsverify;
    boolean usesubdomains;
    boolean useLog;
    boolean useG729;
    boolean useSMS;
    boolean allowVideo;
    boolean unlimitedLicense;
    boolean useEncryption;
    boolean useTunnel;
    boolean externalPush;
    boolean sessioncloud;
    int preconfiguredType;
    String incomingCallMode;
    boolean externalProvisioning;
    String provisioningURL;
    String usernamePlaceholder;
    String passwordPlaceholder;
    String provisionBackgroundColor;
    String provisionButtonColor;
    String provisionTextColor;
    String operatorcode;
    String accountName;
    String softwareversion;
    String themecolor;
    String logotextcolor;
    String logobackgroundcolor;
    int version;
    Semaphore sync;
    String contactemail;
    ArrayList<HashMap<String,String>> helplinks;
    ArrayList<HashMap<String,String>> externalsip;
    boolean privatePush;
    String pushserverIP;
    String provisioningusername;
    String provisioningpassword;
    String provisioning_errmsg;
    boolean updateprovisioning;
    boolean showLocalPhoneBook;
    boolean remotePhoneBookEnabled;
    String  remotePhoneBookDisplayName;
    ArrayList<String> pushservers; // List of Push Servers
    boolean useQRCode;
    String qrCodeText;
    String qrCodeTextColor;
    String callbtncolor;
    boolean allowRecording;
    boolean hidePrivacyScreen;
    String privacyBtnColor;
    String privacyBtnTextColor;
    String privacyBtnText;
    String privacyText;
    String privacyTitleText;
    boolean privacyEnabled;
    String helptitle;          // Title to be displayed on help link dialog
    String credentials_source; // "Profile" or "Provisioning"
    
    // Used to handle locally provisioned (from External Provisioning)
    boolean locallyProvisioned;
    
     /**
      * None of these fields is set in the constructor: initialised and licensed start false and
      * brandedConfig starts at 0; brandProfile and cloudid get their values from field
      * initialisers, which run before the constructor body.
      */
     boolean initialised;      // Has the config been initialised
     int brandedConfig;        // What Configuration does this app have
     Profile brandProfile = new Profile();     // Profile loaded from a cloudID
     String  cloudid = new String("");          // Cloud ID used to load cloud config
     boolean licensed;         // Has a valid license
}
