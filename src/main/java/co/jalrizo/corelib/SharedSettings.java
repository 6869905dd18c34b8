/*
 * Process-wide singleton holding the app's shared state: config, SIP account profiles, phone book,
 * user prefs, call and message summaries, favourites and per-account display state. Getters return
 * the live objects, so every caller sees changes made through them, while each setter swaps in a
 * whole new object.
 */
package co.jalrizo.corelib;

import java.util.ArrayList;
import java.util.HashMap;

public class SharedSettings
{
	/**
	 * Created lazily on the first Instance() call and kept for the life of the process.
	 */
	private static SharedSettings mInstance;

	/**
	 * Starts true, so the app counts as in the background until SetInBackground(false) is called.
	 */
	private boolean mInBackground = true;
	
	public static boolean mServiceShuttingDown;
	public static boolean mServiceStarted;
	
	private Config mConfig = new Config();	// global config settings

	private PhoneBook mPhoneBook = new PhoneBook();		// Phone book

	private ArrayList<Profile> mAccounts = new ArrayList<Profile>();
	
	public boolean transferring;
	
	HashMap<Integer, Boolean> mPushCalls = new HashMap<Integer, Boolean>();
	
	HashMap<Integer, AccountInfo> mDisplayState = new HashMap<Integer, AccountInfo>();
	
	/**
	 * Field initialisers run in declaration order, so mConfig is already set when GetConfig() is
	 * called here.
	 */
	UserPrefsSettings mUserPrefs = new UserPrefsSettings(GetConfig());
	
	private int mAudioRoute;
	
	private ArrayList<CallSummary> mSummaries = new ArrayList<CallSummary>();
	
	private ArrayList<MessageSummary> mMessageSummaries = new ArrayList<MessageSummary>();
	
	private HashMap<Integer, ImageInfo> mFavoriteMap = new HashMap<Integer, ImageInfo>();

	private SharedSettings()
	{
		
	}
	
	public static SharedSettings Instance()
    {
    	if (mInstance == null)
    		mInstance = new SharedSettings();
    	
        return mInstance;
    }
	
	public void SetInBackground(boolean inbackground)
	{
		mInBackground = inbackground;
	}
	
	public boolean InBackground()
	{
		return this.mInBackground;
	}
	
	public int getCurrentAudioRoute()
	{
		return mAudioRoute;
	}

	public void setCurrentAudioRoute(int audioroute)
	{
		mAudioRoute = audioroute;
	}
	
	public boolean freeVersion()
	{
		// True only when the package name contains session_chat, in any letter case, and the pro
		// flag is off; for example, a package ending in .Session_Chat with proversion false counts
		// as free.
		boolean isPaid = SharedSettings.Instance().UserPrefs().proversion;

		return SessionTalkApp.getContext().getPackageName().toLowerCase().contains("session_chat") && !isPaid;
	}
	
	public Profile ActiveProfile()
	{
		Profile ret = null;
		
		// If several profiles are flagged active, the last one in list order wins. If none is
		// flagged, the first is marked active as a side effect, and an empty list gives null.
		for (Profile key : mAccounts)
		{
			if (key.active)
			{
				ret = key;
			}
		}
		
		if (ret == null)	// lets make the first one active
		{
			if (mAccounts.size() > 0)
			{
				ret = mAccounts.get(0);
				ret.active = true;
			}
		}
			
		return ret;
	}

	
	public Profile GetProfile(int profileid)
	{
		// Profiles are checked in list order, each by its push profile ids before its own
		// ProfileId. The first match is returned, so an id shared by two profiles resolves to the
		// earlier one.
		for (Profile profile : mAccounts)
		{
			
			for (Integer ProfileId : profile.PushProfileIdList)
			{
				if (ProfileId == profileid)
					return profile;
			}
			
			if (profile.ProfileId == profileid)
				return profile;
		}
		
		return null;
	}
	
	public HashMap<Integer, Boolean> PushCallsList()
	{
		return this.mPushCalls;
	}
	
	public HashMap<Integer, ImageInfo> FavoritesList()
	{
		return this.mFavoriteMap;
	}
	
	public void SetFavoritesList(HashMap<Integer, ImageInfo> favoritesMap)
	{
		mFavoriteMap = favoritesMap;
	}
	
	public ArrayList<MessageSummary> MessageSummaryList()
	{
		return this.mMessageSummaries;
	}
	
	public void SetMessageSummaryList(ArrayList<MessageSummary> msgSummaries)
	{
		this.mMessageSummaries = msgSummaries;
	}
	
	public ArrayList<CallSummary> CallSummaryList()
	{
		return this.mSummaries;
	}
	
	public void SetCallSummaryList(ArrayList<CallSummary> summaries)
	{
		this.mSummaries = summaries;
	}

	public UserPrefsSettings UserPrefs()
	{
		return mUserPrefs;
	}
	
	public void SetPrefsSettings(UserPrefsSettings prefs)
	{
		mUserPrefs = prefs;
	}
	
	public ArrayList<Profile> SipAccounts()
	{
		return this.mAccounts;
	}
	
	public void SetSIPAccounts(ArrayList<Profile> profiles)
	{
		this.mAccounts = profiles;
	}

	
	public void SetDisplayState(HashMap<Integer, AccountInfo> accountInfo)
	{
		this.mDisplayState = accountInfo;
	}
	
	public HashMap<Integer, AccountInfo> DisplayState()
	{
		return mDisplayState;
	}
	
	public Config GetConfig()
	{
		return mConfig;
	}
	
	public void SetConfig(Config config)
	{
		this.mConfig = config;
	}
	
	public PhoneBook GetPhoneBook()
	{
		return mPhoneBook;
	}
	
	public void SetPhoneBook(PhoneBook phonebook)
	{
		mPhoneBook = phonebook;
	}
	
}
