/*
 * Bridges the app's settings, event queues and push server with a native SIP engine reached
 * through JNI. The native conversation manager and user agent handles live in conversationManager_
 * and useragent_, where zero means not created. CreateUserAgent must run before StartConnection,
 * which only starts the stack from the SIP_STACK_CREATED state, and most wrappers skip their
 * native call while useragent_ is zero. Registration, tunnel and connection events are queued and
 * then fed to per-profile or single state machines, whose OnEvent and OnEnter calls drive the next
 * step. Push server work picks an endpoint from the settings and runs on AsyncTask's thread pool,
 * while engine callbacks become events sent through BackgroundEngine or updates to the shared
 * SharedSettings lists.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Only a BackgroundEngine creates this class, through the package-private constructor. It reads
 * most profile and preference state from the SharedSettings singleton each time instead of keeping
 * copies.
 */
public class RegistrationControl  {

    /**
     * Sentinel stored in resolvedpush meaning no concrete push server has been chosen; every
     * endpoint choice below treats it like null or empty.
     */
    public static final String PUSHAUTO = "auto";

    private static final String CONTROL_TAG = "REG_CONTROL";
    public static final String DIALLER_INTENT = "co.jalrizo.corelib.action.DIALLER_STATE";
    /**
     * Server certificate chain handed over from native code: InitArraySize sizes it,
     * BuildX509Array fills each slot, then VerifyTlsCert checks the whole array.
     */
    private X509Certificate[] certarray;
    private AudioRecordInterface mAiR;
    private AudioTrackInterface mAif;
    private CallControl mCallControl;
    private String mDns2;
    /**
     * Id of the last message handled by MessageFailure; a repeat report for the same id returns
     * early so it is not recorded twice.
     */
    int mFailHandle;
    private String mDns1;
    HashMap<Integer, String> mPreviousIPList;
    private ResipTimer mSipTimer;
    private static int num;
    /**
     * Id of the last message handled by MessageSuccess, used the same way to drop an immediate
     * repeat.
     */
    int mSuccessHandle;
    private SipStackState mSipStackState;
    /**
     * Reported by StackShutdown; starts true and is set true again when StopResipTimerFromNative
     * stops a running timer.
     */
    private boolean mShutDown = true;
    /**
     * Current and previous local IP address, shifted together by SetIPAddress.
     */
    private String mCurrentIP = new String("");
    private String mPreviousIP = new String("");

    boolean mCreatedError = false;
    boolean mCreated = false;

    private BackgroundEngine mService;

    static {
        // Loads the native engine library when the class is initialised; every native method below
        // needs it, and a missing library throws UnsatisfiedLinkError at that point.
        System.loadLibrary("engine");
    }
    /**
     * Native entry points into the engine. The long arguments are the handles returned by
     * CreateConversationManager and CreateUserAgent, and most Java wrappers further down call
     * these only when useragent_ is non-zero.
     */
    public native boolean UpdateNetwork(CallControl ctrl,String AgentName,String DNS1, String DNS2, boolean enableForwarding, String forwardNumber);
    public native long CreateConversationManager();
    public native long CreateUserAgent(long ConversationManager);
    public native void DestroyUserAgent(long ConversationManager, long UserAgent);
    native boolean StartSIPConnection(CallControl ctrl, UserPrefsSettings userSettings,long useragent, String logPath);
    public native boolean AddProfile(Profile pf, int type, long useragent);
    public native boolean RegisterProfile(Profile pf, int type, long useragent);
    public native void UnregisterProfile(int pf, long useragent);
    public native void  UnregisterTerminateProfile(int pf, long useragent, boolean clearSession);
    
    public native void NativeSetVerifyTls(boolean verify);

    public native void SetOutgoingProfile(int profId, long useragent);
    public native void StopSIPConnection(long useragent);
    public native void ForceSipStackShutdown(long useragent);
    public native void EndAllNativeConnections(long useragent);
    public native void SendPushConnectNative(long useragent, int profile, String tag, String url);
    public native void RemoveProfile(int id,long useragent);
    public void UpdateNotificationView(HashMap<String,Integer> profinfo,int totalnewcalls){}
    public native long SendSMSMessage(String target, int profileId, String message, long useragent);
    public native void SubscribeBusyLampNative(long useragent,Profile profile, String target);
    public native void reloadDnsServersNative(long useragent);
    public native void ProcessSIPStack(long useragent);

    /**
     * Native conversation manager handle; zero until CreateUserAgent creates it, and zero again
     * after DestroyUserAgent.
     */
    private long conversationManager_;
    
    /**
     * Must run before BuildX509Array, with the chain length, because BuildX509Array writes into
     * this array by index.
     */
    public void InitArraySize(int length)
    {
    	certarray=new X509Certificate[length];
    }
    public void BuildX509Array(byte[] buf, int index)
    {
	    	try {
	    		// Parses one DER or PEM encoded certificate from buf into the given slot. A parse
	    		// failure is only logged and leaves that slot null, and VerifyTlsCert then passes
	    		// the null slot to the trust managers.
	    		final CertificateFactory factory = CertificateFactory.getInstance("X.509");
				final X509Certificate x509Certificate = (X509Certificate)factory.generateCertificate(new ByteArrayInputStream(buf));
		    	certarray[index]=x509Certificate;	
			} catch (CertificateException e) {
				Log.v("CONTROL_TAG", "CertificateException");
			}
    	
    }
    

    /**
     * Native user agent handle; zero means there is no agent, and the wrappers below skip their
     * native call in that case.
     */
    private long useragent_;

    /**
     * Resets each profile's registration machine and display state, destroys the native agent,
     * marks the stack shut down, and then notifies and clears the shutdown observers. All of this
     * runs synchronously on the calling thread.
     */
    public void SyncDestroyUserAgent()
    {
    	SharedSettings settings = SharedSettings.Instance();
    	
    	
		// Runs before DestroyUserAgent, so the registration maps are reset to null machines even
		// when the agent handle is already zero.
		initProfileMaps(settings.SipAccounts());
		DestroyUserAgent();
		mSipStackState=SipStackState.SIP_STACK_SHUTDOWN;
		this.NotifyShutdownObservers();
    }
  

    
    /**
     * Reconciles server-side push profiles with the current settings: qualifying profiles are
     * checked on the push server and some of the others are deleted there.
     */
    public void CheckPushProfilesExists()
    {
        SharedSettings settings = SharedSettings.Instance();
        boolean pushEnabled = settings.UserPrefs().incomingCallsMode.equals("Push");
        for (Profile p : settings.SipAccounts()) {
            // A profile is checked when push mode is on and the profile takes incoming calls, is
            // enabled, and uses Continuous or Standard registration.
            if (pushEnabled && p.IncomingCalls && p.AccountEnabled && (p.PushRegistrationMode.equals("Continuous") || p.PushRegistrationMode.equals("Standard") ) ){
                this.CheckContinuousPushRegistered(p.ProfileId);
            }
            else if (!pushEnabled || !p.IncomingCalls || (!p.AccountEnabled && (p.PushRegistrationMode.equals("Continuous") || p.PushRegistrationMode.equals("Standard")  ) )) {
                DeletePushProfile(p.ProfileId);
            }
        }     	
    }
    

    
  /**
   * Maps each DBEvent operation onto the matching BackgroundEngine load or save call; any
   * operation not listed falls through without effect.
   */
  public void DatabaseOperation(DBEvent event)
    {
    	
    	switch (event.GetOp())
    	{
    		case LOAD_PROFILES:
    			mService.loadAccounts();
    			break;
    		case SAVE_PROFILES:
    			mService.SaveProfiles();
    			break;
    		case LOAD_PREFERENCES:
    			mService.loadUserPreferences();
    			break;
    		case SAVE_PREFERENCES:
    			mService.SaveUserPreferences();
                // Saved preferences can change the incoming-calls mode, so push profiles are
                // reconciled right after saving.
                CheckPushProfilesExists();
    			break;
    		case LOAD_CALL_LOG:
    			mService.LoadCallLog();
    			break;
    		case SAVE_CALL_LOG:
    			mService.SaveCallLog();
    			break;
    		case LOAD_FAVORITES:
    			mService.LoadFavorites();
    			break;
    		case SAVE_FAVORITES:
    			mService.SaveFavorites();
    			break;
    		case LOAD_CONFIG:
    			mService.loadConfig();
    			break;
    		case SAVE_CONFIG:
    			mService.SaveConfig();
    			break;
    		case LOAD_MESSAGES:
        		mService.LoadMessages();
        		break;
    		case SAVE_MESSAGES:
        		mService.SaveMessages();
        		break;
    		
    	}
    	
    }
    /**
     * Sends the destroy-agent message after a 100 ms delay on mHandler, so this call returns at
     * once and the message is sent from that handler's looper.
     */
    public void SipStackShutdown()
    {      
    	 //Short delay before the user agent is destroyed
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                    	Service().SendDestroyUAMessage();
                    }
                },
                100);
    }
    
   /**
    * Forces the native stack down with the current handle, without the zero check most wrappers
    * make.
    */
   public void SetShutdownState()
    {
    	ForceSipStackShutdown(useragent_);
    	
    }

    
    /**
     * Sets up empty state-machine maps and event queues, takes the CallControl from the engine,
     * and passes the stored TLS verification flag to native code before any agent exists. The
     * connection state machine starts null and is built lazily.
     */
    RegistrationControl(BackgroundEngine ctxt)
    {
    	mService = ctxt;
		currentConnectionState = null;
		mSipStackState =SipStackState.SIP_STACK_SHUTDOWN;
		stateMachineList = new HashMap<Integer,RSM.Base>();
		tunnelStateMachineList = new HashMap<Integer,TunnelStateMachine.Base>();
		mNetworkTimerList = new HashMap<Integer, ResipTimer>();
		mShutdownObservers = new ArrayList<Events.ShutdownEvent>();
		mEventQueue = new LinkedList<RegMachineEvent>();
		mConnectionEventQueue = new LinkedList<ConnectionStateEvent>();
		mTunnelEventQueue = new LinkedList<TunnelStateEvent>();
		mCallControl = mService.callLevelControl();
		SharedSettings settings = SharedSettings.Instance();
		NativeSetVerifyTls(settings.UserPrefs().verifytls);
		
	}                  

    /**
     * Returns 1 when TLS verification is off or an X509TrustManager accepts certarray with the RSA
     * auth type, and 0 otherwise. On a trust failure it broadcasts a readable summary of the first
     * certificate so the UI can show it.
     */
    public int VerifyTlsCert()
    {
     	int ret=0;
    	try {
    	    if (SharedSettings.Instance().UserPrefs().verifytls==true)
    	    {
    			TrustManagerFactory tmf = TrustManagerFactory.getInstance(
    			        TrustManagerFactory.getDefaultAlgorithm());
    					
    		    // A null KeyStore makes the factory use the platform's default store of trusted
    		    // certificate authorities.
    		    tmf.init((KeyStore)null);
    		    
    	        for (TrustManager trustManager : tmf.getTrustManagers())
    	        {
    	            if (trustManager instanceof X509TrustManager)
    	            {
	    	             ((X509TrustManager) trustManager).checkServerTrusted(certarray,"RSA");
	    	              ret=1; //success
    	            }
    	        }
    	    }
    	    else
    	    {
    	    	ret=1; //success	      
    	    }
    	    
    	} catch (CertificateException e) 
    	{
    		Log.v("CONTROL_TAG","Cert not TRUSTED !!!!!!");
    	    // Builds the broadcast text from the first certificate in the array: version, hex
    	    // serial, subject and issuer, appended after the nottrusted string resource.
    	    X509Certificate cert=certarray[0];

    	    final String value=SessionTalkApp.getContext().getApplicationContext().getString(R.string.nottrusted);
    	    
    	    String ver=value + "\n\nVersion : " + cert.getVersion() + "\n\nSerial : " + cert.getSerialNumber().toString(16) + "\n\nSubject : " + cert.getSubjectDN()+"\n\n Issuer : "+cert.getIssuerDN();
    	    
    	    Intent tlsintent = new Intent(SessionTalkApp.TlsIntentName());
			tlsintent.putExtra("tls", ver);
			SessionTalkApp.getContext().getApplicationContext().sendBroadcast(tlsintent);
    	    
    	} catch (KeyStoreException e) 
    	{
    	} catch (NoSuchAlgorithmException e) 
    	{
    	} catch (Exception e) 
    	{
    		Log.v("CONTROL_TAG","Unknwon exception !!!!!!");
    	}
    	// On every exception path, including the silent key store and algorithm cases, ret is
    	// returned unchanged, which is 0 unless it had been set before the throw.
    	return ret;
    }
    
    /**
     * Re-sends network settings to native code. With custom DNS on, a blank nameserver falls back
     * to a fixed address. With custom DNS off, mDns1 and mDns2 keep whatever UpdateNetworkInfo
     * last stored, which is null if it has never run.
     */
    void CheckDns()
    {
    	try
        {
	    	SharedSettings settings = SharedSettings.Instance();
	        UserPrefsSettings userSettings = settings.UserPrefs();
	        
	        if(userSettings.customdns==true)
	        {
	        	if(!userSettings.nameserver1.equals("") )
	        		mDns1 = userSettings.nameserver1;
	        	else
	        		mDns1 = "8.8.8.8";
	        	if(!userSettings.nameserver2.equals("") )
	        		mDns2 = userSettings.nameserver2;
	        	else
	        		mDns2 = "8.8.4.4";
	        }

	    	Config conf = settings.GetConfig();
	    	// The agent name is the brand string, replaced by the configured account name when
	    	// conf.sessioncloud is set.
	    	String AgentName=SessionTalkApp.getContext().getString(R.string.brand_useragent);
	    	if (conf.sessioncloud)
	    	{
	    		AgentName=conf.accountName;
	    	}
	        // Skipped while there is no CallControl; exceptions are printed and swallowed, so a
	        // settings error does not reach the caller.
	        if (mCallControl != null)
	        {
	        	  UpdateNetwork(mCallControl,AgentName, mDns1, mDns2,userSettings.enableForwarding, userSettings.forwardNumber);
	        }
        }
    	catch (Exception e)
        {
    		e.printStackTrace();
        }
    }

    /**
     * Chooses the DNS pair from the system list or from the custom settings, then pushes it to
     * native code. Without custom DNS, two servers are used as given, one server is paired with a
     * fixed fallback, and zero or three or more servers are all replaced by the two fixed
     * fallbacks; for example, a list of three servers takes the last branch.
     */
    void UpdateNetworkInfo(ArrayList<String> localDnsServers)
    {
    	try
        {
	    	SharedSettings settings = SharedSettings.Instance();
	        UserPrefsSettings userSettings = settings.UserPrefs();
	        
	        if(userSettings.customdns==false)
	        {
	        	Log.v(CONTROL_TAG, "Not using custom DNS");
	        	if(localDnsServers.size()==2)
	        	{
	        		mDns1 =localDnsServers.get(0);
	        		mDns2 = localDnsServers.get(1);
	        	}
	        	else if(localDnsServers.size()==1)
	        	{
	        		 mDns1 =localDnsServers.get(0);
	        		 mDns2 ="8.8.8.8";
	        	}
	        	else
	        	{
		        	mDns1 = "8.8.8.8";
		        	mDns2 = "8.8.4.4";
	        	}
	        }
	        else
	        {
	        	Log.v(CONTROL_TAG, "Using custom DNS");
		        // Each custom nameserver falls back on its own, so a blank second entry still
		        // keeps a non-blank first one.
		        if(!userSettings.nameserver1.equals("") )
		        {
		        		mDns1 = userSettings.nameserver1;
		        		Log.v(CONTROL_TAG, "custom nameserver"+ mDns1);
		        }
		        else
		        {
		        	mDns1 = "8.8.8.8";
		        	
		        }
		        if(!userSettings.nameserver2.equals("") )
		        {
		        		mDns2 = userSettings.nameserver2;
		        		Log.v(CONTROL_TAG, "custom nameserver 2"+ mDns2);
		        }
		        else
		        {
		        	mDns2 = "8.8.4.4"; 
		        }
	        }
	        
	    	Config conf = settings.GetConfig();
	    	String AgentName=SessionTalkApp.getContext().getString(R.string.brand_useragent);
	    	if (conf.sessioncloud)
	    	{
	    		AgentName=conf.accountName;
	    	}
	        if (mCallControl != null)
	        {
	        	 UpdateNetwork(mCallControl,AgentName, mDns1, mDns2, userSettings.enableForwarding, userSettings.forwardNumber);

	        }
        }
    	catch (Exception e)
        {
    		e.printStackTrace();
        }
    }
    
    /**
     * Built with no Looper argument, so it binds to the looper of the thread that constructs this
     * object; every delayed timer below runs there.
     */
    private final Handler mHandler = new Handler();
   
    /**
     * One-shot listeners: NotifyShutdownObservers calls each one once and then removes it.
     */
    private ArrayList<Events.ShutdownEvent> mShutdownObservers;
    /**
     * LinkedList.push adds at the head while the drain loops read from the tail, so events are
     * handled oldest first.
     */
    private LinkedList<RegMachineEvent> mEventQueue;
    private LinkedList<ConnectionStateEvent> mConnectionEventQueue;
    private LinkedList<TunnelStateEvent> mTunnelEventQueue;
    
    /**
     * Each flag is set while its drain loop runs; an event arriving during that time is only
     * queued and is handled by the loop already running.
     */
    private boolean mProcessingEvent;
    private boolean mProcessingConnectionEvent;
    private boolean mProcessingTunnelEvent;
    /**
     * After 500 ms runs the event's timer callback, then starts registration for every profile.
     * Ordinary profiles get RegInitEvent, and tunnel or Continuous-push profiles get
     * StartTunnelRegEvent.
     */
    public void StartRegInitDelayTimer(final Events.RegDelayTimerEvent event)

    {
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                    	try
                    	{
                    		
                    		event.TimerCompleted(RegistrationControl.this);
                    		
                            for (Profile p : SharedSettings.Instance().SipAccounts())
                            {
                            	// A profile goes to the tunnel machine when tunnelling is on or
                            	// its push mode is Continuous, the same test as UsingTunneling
                            	// except that the enabled flag is not checked here.
                            	if (p.EnableTunnel==false && !p.PushRegistrationMode.equals("Continuous"))
                            	{
                            		Events.RegInitEvent event=new Events.RegInitEvent(p.ProfileId);
                 	    	    	mService.SendRegistrationEvent(event);
                            	}
                            	else //else its a tunnel register
                            	{
                            		Events.StartTunnelRegEvent event=new Events.StartTunnelRegEvent(p.ProfileId);
                 	    	    	mService.SendTunnelEvent(event);                          		
                            	}
                            }
                    		
                    		
                    	}
                    	catch (Exception e)
                    	{
                    		// An exception stops the loop for the remaining profiles and is only
                    		// logged.
                    		Log.v("RC", " StartRegInitDelayTimer event did not reach destination");
                    	}
                    	
                    }
                },
                500);
    }
    
    /**
     * Queues an Unregister event for every profile, whether enabled or not.
     */
    public void UnregisterAll()
    {
    	for (Profile p : SharedSettings.Instance().SipAccounts())
    	{
    	    Events.Unregister event=new Events.Unregister(p.ProfileId);
    	    mService.SendRegistrationEvent(event);  
    	}
    }
    public void TermConnections()
    {
       if (useragent_ != 0) {
           EndAllNativeConnections(useragent_);
       }
    }
    
    /**
     * Queues the event and drains the queue only when no drain is already running; exceptions from
     * the drain are dropped here.
     */
    public void ProcessEventQueueControl(RegMachineEvent event)
    {
        try {
            mEventQueue.push(event);
            if (mProcessingEvent == false) {
                ProcessEventQueue();
            }
        }
        catch (Exception e)
        {

        }
    }
    public void ProcessTunnelEventQueueControl(TunnelStateEvent event)
    {
        try {
            mTunnelEventQueue.push(event);
            if (mProcessingTunnelEvent == false) {
                ProcessTunnelEventQueue();
            }
        }
        catch (Exception e)
        {

        }
    }

    public void ProcessConnectionEventQueueControl(ConnectionStateEvent event)
    {
        try {
            mConnectionEventQueue.push(event);
            if (mProcessingConnectionEvent == false) {
                ProcessConnectionEventQueue();
            }
        }
        catch (Exception e)
        {

        }
    }
    /**
     * Drains connection events oldest first. An event whose ProcessTask() is true goes through the
     * state machine and is removed only if ProcessTask() is still true afterwards; otherwise the
     * loop stops and leaves it queued. An event needing no processing is removed once Complete()
     * is true; if not, it blocks the queue until a later call restarts the drain, such as the
     * DummyEvent sent by StartShutdownTimer.
     */
    public void ProcessConnectionEventQueue()
    {
        mProcessingConnectionEvent=true;
        while (mConnectionEventQueue.isEmpty()==false) {
            try {
                Log.v(CONTROL_TAG,"Process event ");
                ConnectionStateEvent ev = mConnectionEventQueue.getLast();
                if (ev.ProcessTask()) {
                    ProcessConnectionEvent(ev);

                    if (ev.ProcessTask()) {
                        //event processed so remove event from the queue
                        mConnectionEventQueue.removeLast();
                    } else {
                        break;
                    }
                } else if (ev.Complete()) {
                    mConnectionEventQueue.removeLast();
                } else {
                    break;
                }
            }
            catch (Exception e)
            {
                // A throwing event is removed, so a single failing event cannot hold up the queue.
                Log.v(CONTROL_TAG,"Engine exception");
                //event failed so remove event from the queue
                mConnectionEventQueue.removeLast();
            }
        }

        // Cleared only after the loop ends, so reentrant calls made during processing just
        // enqueue.
        mProcessingConnectionEvent=false;
    }
    /**
     * Same draining rules as ProcessConnectionEventQueue, applied to tunnel events and their own
     * flag.
     */
    public void ProcessTunnelEventQueue()
    {
        mProcessingTunnelEvent=true;
        while (mTunnelEventQueue.isEmpty()==false) {
            try {
                TunnelStateEvent ev = mTunnelEventQueue.getLast();
                if (ev.ProcessTask()) {
                    ProcessTunnelEvent(ev);

                    if (ev.ProcessTask()) {
                        //event processed so remove event from the queue
                        mTunnelEventQueue.removeLast();
                    } else {
                        break;
                    }
                } else if (ev.Complete()) {
                    mTunnelEventQueue.removeLast();
                } else {
                    break;
                }
            }
            catch (Exception e)
            {
                Log.v(CONTROL_TAG,"Engine exception");
                //event failed so remove event from the queue
                mTunnelEventQueue.removeLast();
            }
        }

        mProcessingTunnelEvent=false;
    }
    
    
    /**
     * Same draining rules again, applied to per-profile registration events.
     */
    public void ProcessEventQueue()
    {
        mProcessingEvent=true;
        while (mEventQueue.isEmpty()==false) {
            try {
                RegMachineEvent ev = mEventQueue.getLast();
                if (ev.ProcessTask()) {
                    ProcessEvent(ev);

                    if (ev.ProcessTask()) {
                        //event processed so remove event from the queue
                        mEventQueue.removeLast();
                    } else {
                        break;
                    }
                } else if (ev.Complete()) {
                    mEventQueue.removeLast();
                } else {
                    break;
                }
            }
            catch (Exception e)
            {
                Log.v(CONTROL_TAG,"Engine exception");
                //event failed so remove event from the queue
                mEventQueue.removeLast();
            }
        }

        mProcessingEvent=false;
    }
    
    /**
     * Resets the single connection machine to its idle state.
     */
    public void initConnectionStateMachine()
    {
    	currentConnectionState= new ConnectionState.StateConnectionIdle();   	
    }
   /**
    * Resets registration display state. Entry 0 becomes NETWORK_UNAVAILABLE, and each listed
    * profile gets NOT_REGISTERED plus a null machine, which ProcessEvent replaces with a fresh
    * StateInit on the next event. Any existing machines for these profiles are discarded.
    */
   public void initProfileMaps(ArrayList<Profile> accountsList)
    {		
		AccountInfo info=new AccountInfo();
		info.state=RegistrationDisplayState.NETWORK_UNAVAILABLE;
		SharedSettings settings = SharedSettings.Instance();
		settings.DisplayState().put(0,info);
		
		for( Profile prof: accountsList)
    	{
    		Log.v(CONTROL_TAG,"Init state machine profile "+prof.ProfileId);
    		stateMachineList.put(prof.ProfileId, null);
    			
    		AccountInfo info2=new AccountInfo();
    		info2.state=RegistrationDisplayState.NOT_REGISTERED;
    		settings.DisplayState().put(prof.ProfileId,info2);
    	}
    }
   
   /**
    * Tunnel counterpart of initProfileMaps: it writes the same display entries but resets
    * tunnelStateMachineList instead.
    */
   public void initTunnelProfileMaps(ArrayList<Profile> accountsList)
   {		
		AccountInfo info=new AccountInfo();
		info.state=RegistrationDisplayState.NETWORK_UNAVAILABLE;
		SharedSettings settings = SharedSettings.Instance();
		settings.DisplayState().put(0,info);
		

		for( Profile prof: accountsList)
   	{
   		Log.v(CONTROL_TAG,"Init state machine profile "+prof.ProfileId);
   		tunnelStateMachineList.put(prof.ProfileId, null);
   			
   		AccountInfo info2=new AccountInfo();
   		info2.state=RegistrationDisplayState.NOT_REGISTERED;
   		settings.DisplayState().put(prof.ProfileId,info2);
   	}
   }
   
   public boolean StackShutdown()
   {
	   return mShutDown;
   }
   
   /**
    * Adds the profile to the tunnel map with no machine yet and shows it as NOT_REGISTERED;
    * calling it again for the same id discards its current tunnel machine.
    */
   public void AddProfileToTMList(int profId)
   {
	   Log.v(CONTROL_TAG,"Adding new profile to state machine list p="+profId);
	   this.tunnelStateMachineList.put(profId, null);
	   SharedSettings settings = SharedSettings.Instance();
	   AccountInfo info2=new AccountInfo();
		info2.state=RegistrationDisplayState.NOT_REGISTERED;		
		settings.DisplayState().put(profId,info2);
   }
   
   /**
    * Registration-map counterpart of AddProfileToTMList, with the same reset effect on a repeat
    * call.
    */
   public void AddProfileToSMList(int profId)
   {
	   Log.v(CONTROL_TAG,"Adding new profile to state machine list p="+profId);
	   this.stateMachineList.put(profId, null);
	   SharedSettings settings = SharedSettings.Instance();
	   AccountInfo info2=new AccountInfo();
		info2.state=RegistrationDisplayState.NOT_REGISTERED;		
		settings.DisplayState().put(profId,info2);
   }
   
   /**
    * Removing the key makes ProcessEvent ignore any further registration events for this profile.
    */
   public void RemoveProfileFromSMList(int profId)
   {
	   this.stateMachineList.remove(profId);
   }
   
   public void UpdateProfileChanged(int profId)
   {
	   Log.v(CONTROL_TAG,"Profile changed send reregister message p="+profId);

	   mService.SendProfileChangedMessage(profId);

   }

  public BackgroundEngine Service()
   {
	   return mService;
   }
   
   public long SendSimpleMessage(String targeturi, int profileId, String message)
   {
	   SharedSettings settings = SharedSettings.Instance();
	   Profile profile=settings.GetProfile(profileId);
	     	
		String target=targeturi;
		if (targeturi.contains("@")==true)
		{
			if (target.substring(0, Math.min(4, target.length())).equalsIgnoreCase("sip:")==false)
			{
				if (profile.Transport.equals("TLS"))
				{
					target="sip:"+target;
				}
				else
				{
					target="sip:"+target;
				}
			}
		}
		else
		{
			
			if (profile.Transport.equals("TLS"))
			{
				target="sip:"+target;
			}
			else
			{
				target="sip:"+target;
			}
			target+="@";
			// Host part: subdomain.domain when both are set, otherwise whichever one is non-empty,
			// or an empty host when neither is set.
			if (profile.Subdomain.equals("")==false && profile.Domain.equals("")==false)
				target+=profile.Subdomain+"."+profile.Domain;
			else if (profile.Subdomain.equals("")==false)
				target+=profile.Subdomain;
			else
				target+=profile.Domain;

		}
		
       if (useragent_ != 0) {
           return SendSMSMessage(target, profileId, message, useragent_);
       }
       else return -1;

   }
   
   /**
    * True only for an existing, enabled profile that tunnels or uses Continuous push; a missing
    * profile or any exception gives false.
    */
   public boolean UsingTunneling(int profile)
   {
	   try
	   {
		   
		   SharedSettings settings = SharedSettings.Instance();
		   Profile p=settings.GetProfile(profile);
		   if (p!=null && p.AccountEnabled==true)
		   {
			   boolean tunnel=(p.EnableTunnel || p.PushRegistrationMode.equals("Continuous"));
			   return tunnel;
		   }
		   
	   }catch (Exception e)
	   {	   }
	   
	   return false;
   }
   
   /**
    * True for any existing enabled profile; the profile's IncomingCalls flag is not consulted
    * here.
    */
   public boolean EnabledIncomingCalls(int profile)
   {
	   try
	   {
		   
		   SharedSettings settings = SharedSettings.Instance();
		   Profile p=settings.GetProfile(profile);
		   if (p!=null && p.AccountEnabled==true)
		   {
			   return true;
		   }
		   
	   }catch (Exception e)
	   {	   }
	   
	   return false;
   }
   
   /**
    * Feeds one event to the single connection machine, building an idle state first if none
    * exists. OnEvent returns the next state or null; each returned state is installed, and its
    * OnEnter may chain another transition until null ends the chain.
    */
   public void ProcessConnectionEvent(SessionTalkEvent event)
   {
      Log.v(CONTROL_TAG,"ProcessConnectionEvent");

      if (currentConnectionState == null) {
          currentConnectionState = new ConnectionState.StateConnectionIdle();
      }

      ConnectionState.Base result = currentConnectionState.OnEvent(this, event);
       while ( result != null) {
       	currentConnectionState = result;
       	result = currentConnectionState.OnEnter(this);
       }

   }
    /**
     * Runs a tunnel event through the profile's tunnel machine. Events for profile ids missing
     * from tunnelStateMachineList are dropped, and a present key with a null value gets a fresh
     * StateTunnelInit. Each non-null state from OnEvent or OnEnter replaces the stored one, so a
     * chain from A to B to C leaves C stored.
     */
    public void ProcessTunnelEvent(TunnelStateEvent event)
    {
       Log.v(CONTROL_TAG,"ProcessTunnelEvent");
    	int profId=event.ProfileId();
 	    // The key scan only decides whether profId is a key; when it is, i ends equal to profId.
 	    Iterator<Integer> iter=(tunnelStateMachineList.keySet()).iterator();
 		int i=-1;
 		boolean cont=true;
 		while (iter.hasNext()==true && cont==true)
 		{
 			i=iter.next();
 			if (i==profId)
 			{
 				cont=false;
 				break;
 			}
 		} 		
 		if (cont==false)
 		{
	 		if (tunnelStateMachineList.get(i)==null)
	 		{
	 			
	 			tunnelStateMachineList.put(i, new TunnelStateMachine.StateTunnelInit());
	 			
	 		}
	 		TunnelStateMachine.Base result = tunnelStateMachineList.get(i).OnEvent(this, i,event);
	        while ( result != null) {
	        	tunnelStateMachineList.put(i,result);
	            result = tunnelStateMachineList.get(i).OnEnter(this, i);
	        }
 		}

   
    }  
   
   
   /**
    * Registration counterpart of ProcessTunnelEvent: unknown profile ids are ignored, a null entry
    * becomes StateInit, and the chain of returned states is stored in the same way.
    */
   public void ProcessEvent(RegMachineEvent event)
   {	
	   Log.v(CONTROL_TAG,"ProcessEvent");
		int profId=event.ProfileId();
	    Iterator<Integer> iter=(stateMachineList.keySet()).iterator();
		int i=-1;
		boolean cont=true;
		while (iter.hasNext()==true && cont==true)
		{
			i=iter.next();
			if (i==profId)
			{
				cont=false;
				break;
			}
		}
		if (cont==false)
		{		
	   		if (stateMachineList.get(i)==null)
	   		{
	   			stateMachineList.put(i, new RSM.StateInit());			
	   		}
            RSM.Base result = stateMachineList.get(i).OnEvent(this, i,event);
            while ( result != null) {
               	stateMachineList.put(i,result);
                result = stateMachineList.get(i).OnEnter(this, i);
            }
		}


   }


	/**
	 * Per-profile machines keyed by profile id; a null value means the profile accepts events but
	 * its machine has not started yet.
	 */
	HashMap<Integer, RSM.Base> stateMachineList;
	HashMap<Integer, TunnelStateMachine.Base> tunnelStateMachineList;
	HashMap<Integer, ResipTimer> mNetworkTimerList;
    ConnectionState.Base currentConnectionState;
   
   	/**
   	 * Returns true when a registration was attempted, even if Register failed, in which case a
   	 * REGISTER_ERROR event is also sent. Returns false when the profile is missing, disabled, not
   	 * taking incoming calls, or held back by an active push call, or when a sessioncloud setup is
   	 * unlicensed; the last case also shows a toast.
   	 */
   	public boolean DetermineRegistration(int profileId)
    {
    	SharedSettings settings = SharedSettings.Instance();

        boolean incomingcalls=false;
		boolean accountenabled = false;
		int block=0;
        boolean pushcall=false;
        for (Profile p: settings.SipAccounts())
		{
			if (p.ProfileId==profileId)
			{
                if (settings.PushCallsList().containsKey(p.ProfileId))
                {
                    pushcall=settings.PushCallsList().get(p.ProfileId);
                }
				// block is set when the profile blocks registration during push calls, a push call
				// is flagged for it, and its mode is Synchronous or SingleRegister.
				if (p.blockregpushcall && pushcall && (p.PushRegistrationMode.equals("Synchronous") || p.PushRegistrationMode.equals("SingleRegister") ))
				{
					block=1;
				}
				incomingcalls=p.IncomingCalls;
				accountenabled=p.AccountEnabled;
				
			}
		}
		
		if (incomingcalls==true && accountenabled==true && block==0)
		{
	    	Config conf = settings.GetConfig();
	     	if (conf.sessioncloud)
	    	{
	    		UserPrefsSettings settings2 = SharedSettings.Instance().UserPrefs();
	    				    		
	    	   	if (settings2.licensed==false)
	    		{
	    	   		final String msg=SessionTalkApp.getContext().getString(R.string.unlicensed_whitelabel);
	    	   		Toast toast = Toast.makeText(SessionTalkApp.getContext(),msg,Toast.LENGTH_LONG);
		     		toast.setGravity(Gravity.CENTER, 0,0);
	    			toast.show();
		    		return false;
	    		}
	    	}
	    	Log.v(CONTROL_TAG, "registering profile "+profileId);
	   	    	
			boolean ret=Register(profileId);
			if (ret ==false)
			{
        		Events.Registration event=new Events.Registration(profileId,RegistrationDisplayState.REGISTER_ERROR);
        		mService.SendRegistrationEvent(event);
			}
			return true;
		}
		else
		{
			return false;
		}
		
    }
   
   /**
    * Appends pushProfId to the push list of each profile whose id matches.
    */
   public void SetPushProfile(int profId,int pushProfId)
   {
	   SharedSettings settings = SharedSettings.Instance();
	   
		for (Profile p : settings.SipAccounts())
		{
			if (p.ProfileId==profId)
			{
				p.PushProfileIdList.add(pushProfId);
			}
		}	   
   }
   
   
   
   /**
    * Removes the profile from the native agent; does nothing without an agent.
    */
   public void RemoveSIPProfile(final int id)
   {
	   if (useragent_ != 0) {
           RemoveProfile(id, useragent_);
       }
   }
   
   public void ReloadDNS()
   {
	   if (useragent_ != 0) {
           reloadDnsServersNative(useragent_);
       }
   }
   
   /**
    * Sends the current network settings to native code, then creates the conversation manager and
    * user agent only when their handles are zero, so repeated calls reuse them. Returns false and
    * marks the stack shut down if the agent could not be created; otherwise the stack becomes
    * SIP_STACK_CREATED, the state StartConnection requires.
    */
   public boolean CreateUserAgent()
   {
		SharedSettings settings = SharedSettings.Instance();
		UserPrefsSettings userSettings = settings.UserPrefs();
    	Config conf = settings.GetConfig();
    	String AgentName=SessionTalkApp.getContext().getString(R.string.brand_useragent);
    	if (conf.sessioncloud)
    	{
    		AgentName=conf.accountName;
    	}
        UpdateNetwork(mCallControl,AgentName, mDns1, mDns2, userSettings.enableForwarding, userSettings.forwardNumber);
        if (conversationManager_ ==0)
        {
        	conversationManager_=CreateConversationManager();
        	
	    	// CallControl receives the same manager handle, so call operations target it.
	    	mCallControl.SetConversationManager(conversationManager_);
        }
		
               
        if (useragent_==0)
        {
        	useragent_ = CreateUserAgent(conversationManager_);
		    	
        }     
        if (useragent_ == 0 ) {
            mSipStackState = SipStackState.SIP_STACK_SHUTDOWN;
            return false;
        }
        mSipStackState= SipStackState.SIP_STACK_CREATED;

       return true;
   }
   
   /**
    * Destroys only when both handles exist, then zeroes both and clears CallControl's manager, so
    * a later CreateUserAgent builds new ones.
    */
   public void DestroyUserAgent()
   {
       if (useragent_ != 0 && conversationManager_ != 0) {
           DestroyUserAgent(conversationManager_,useragent_);
           conversationManager_ =0;
           useragent_=0;
           mCallControl.SetConversationManager(0);
       }
   }

   public void SetDefaultProfile(int profId)
   {
	   if (useragent_ != 0) {
           SetOutgoingProfile(profId,useragent_);
       }
   }


    /**
     * Parameters handed to the CheckProfileExists task: profile id, push endpoint and engine.
     */
    public static class CheckProfileData
    {

        int profileId_;
        String url_;
        BackgroundEngine engine_;
        CheckProfileData(int id,String url,BackgroundEngine engine)
        {
            profileId_=id;
            url_=url;
            engine_=engine;
        }

        public int ProfileId()
        {
            return profileId_;
        }

        public String Url()
        {
            return url_;
        }
        public BackgroundEngine Engine()
        {
            return engine_;
        }
    }


   public void CheckContinuousPushRegistered(int profId)
   {
       SharedSettings settings = SharedSettings.Instance();
       UserPrefsSettings userSettings = settings.UserPrefs();
       String endpoint="";
       Config conf=settings.GetConfig();
       if (conf.privatePush && !conf.pushserverIP.equals(""))
       {
           if (userSettings.resolvedpush == null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
           {
        	   endpoint="https://"+conf.pushserverIP;
           }
           else
           {
        	   endpoint="https://"+userSettings.resolvedpush;
           }
       }
       else
       {
           if (userSettings.resolvedpush == null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
           {
               if (userSettings.defaultpush != null && !userSettings.defaultpush.equals(""))
               {
                   endpoint="https://"+userSettings.defaultpush;
               }
               else
               {
                   endpoint="https://"+SessionTalkActivity.PushServer();
               }
           }
           else
           {
               endpoint="https://"+userSettings.resolvedpush;
           }
       }

       Log.v(CONTROL_TAG, "Check profile"+endpoint);
       final Profile profile=settings.GetProfile(profId);

       if ( profile.AccountEnabled==true && settings.UserPrefs().incomingCallsMode.equals("Push") && (profile.PushRegistrationMode.equals("Continuous") ||  profile.PushRegistrationMode.equals("Standard") || profile.EnableTunnel==true)) {
           CheckProfileData data = new CheckProfileData(profId, endpoint, mService);
           // Runs on the shared thread pool, so several checks may be in flight at once.
           new CheckProfileExists().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
       }

   }


   /**
    * Refreshes a profile's push and tunnel fields and adds it to the native agent, with type 1 on
    * a 3G connection and 0 otherwise. Returns false when there is no agent, or when anything
    * throws, such as for a missing profile.
    */
   public boolean PrepProfile(int profId)
   {
		try {
            boolean ret = false;
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings userSettings = settings.UserPrefs();

            Profile profile = settings.GetProfile(profId);
            if (profile.PushRegistrationMode.equals("Continuous")) {
                //this is a tunnelled registration just like normal
                profile.ContinuousPush = true;
            } else {
                profile.ContinuousPush = false;
            }
            if (profile.EnableTunnel == true) {

                //the tunnel target is the push server on port 6000
                Config config = settings.GetConfig();

                if (config.privatePush && !config.pushserverIP.equals("")) {
                    // The private push IP is tried first and a concrete resolvedpush second; if
                    // neither applies, the existing TunnelIP is kept.
                    profile.TunnelIP = config.pushserverIP + ":6000";
                } else if (userSettings.resolvedpush != null && !userSettings.resolvedpush.equals("") && !userSettings.resolvedpush.equals(PUSHAUTO)) {
                    profile.TunnelIP = userSettings.resolvedpush + ":6000";
                }
            }
            // Each prep raises the stored CSeq base by 100, so 200 becomes 300, and Register adds
            // another 100 on top.
            profile.RegCseq += 100;
            boolean on3G = mService.NetworkMonitor().connectedOn3G();

            if (useragent_ != 0) {
                if (on3G) {
                    ret = AddProfile(profile, 1, useragent_);
                } else {
                    ret = AddProfile(profile, 0, useragent_);
                }
            }
            return ret;
        } catch (Exception e) {
        	Log.v(CONTROL_TAG, "Exception prep profile ");
            return false;
        }

	}

	/**
	 * Starts the SIP stack after preparing every profile. Returns false when there is no user
	 * agent, when the stack is not in SIP_STACK_CREATED, or on any exception. It also returns
	 * false on the first profile that fails to prep, after a toast naming it; profiles prepared
	 * before it stay added. Otherwise it returns the native start result.
	 */
	public boolean StartConnection()
	{ 
	    try {	
	        boolean ret=true;
	        Log.v(CONTROL_TAG, "StartConnection checking flags conn started ="+mSipStackState);
	        
	        if ( useragent_==0)
	        {
	        	return false;     	
	        }
	        
			SharedSettings settings = SharedSettings.Instance();
			UserPrefsSettings userSettings = settings.UserPrefs();
			
	    	//update all profiles settings
			for (Profile profile : settings.SipAccounts())
			{
				if (profile.RInstance==null || profile.RInstance.equals(""))
				{
					// A profile with no instance id gets a random one: nextInt(999999999) yields 0
					// to 999999998, rendered in hex, so 255 becomes ff.
					profile.RInstance=Integer.toHexString( (new SecureRandom()).nextInt(999999999));
				}
				String name=profile.AccountName;
				ret=PrepProfile(profile.ProfileId);
			
				if (ret==false)
				{
		        	String msg ="";
		        	
		        	msg=SessionTalkApp.getContext().getString(R.string.accountname_preference) +": "+name+"\r\n"+ SessionTalkApp.getContext().getString(R.string.sip_account_error);
		       		Toast toast = Toast.makeText(SessionTalkApp.getContext(),msg,Toast.LENGTH_LONG);
		       		toast.setGravity(Gravity.CENTER, 0,0);
		       		toast.show();		       		
					return false;
				}
			}
			
	    	if (mSipStackState == SipStackState.SIP_STACK_CREATED)
	    	{
	    		
	    	    Log.v(CONTROL_TAG," starting the the connection ");
	    		// Native logging goes to appdata/<package name>.log under the app's external files
	    		// directory; createNewFile leaves an existing file in place.
	    		File logFile = new File(getLogStorageDir("appdata").getAbsolutePath()+"/"+SessionTalkApp.getContext().getPackageName() + ".log");
	    		
	    		logFile.createNewFile();
	    				
	    		// DNS is pushed before StartSIPConnection so the stack starts with the current
	    		// servers.
	    		CheckDns();
			
	    		ret=StartSIPConnection(mCallControl, userSettings, useragent_,logFile.getAbsolutePath());
			
	    		mCallControl.InitLowLevel(conversationManager_);
	    		// The state becomes RUNNING even when the native start returned false.
	    		mSipStackState= SipStackState.SIP_STACK_RUNNING;
				try {
	                final HashMap<Integer, ImageInfo> list = settings.FavoritesList();
	                // Each favorite triggers a busy-lamp subscription event on the active profile;
	                // failures here are printed and do not change the result.
	                for (final Integer sender : list.keySet()) {

	                    ImageInfo favinfo = list.get(sender);

	                    if (favinfo != null) {
	                        Events.BusyLampSubscribeEvent event=new Events.BusyLampSubscribeEvent(settings.ActiveProfile().ProfileId,favinfo.number);
	                        mService.SendConnectionStateEvent(event);

	                    }
	                }
	            } catch (Exception e) { e.printStackTrace(); }
            }
	    	else
	    	{
	    	    Log.v(CONTROL_TAG,"Not starting as SIP stack already started ");
	    	    ret=false;
	    	}
	    	
			
			return ret;
	    }catch(Exception e)
	    {
	    	return false;
	    }
    }

	
	/**
	 * mkdirs also returns false when the directory already exists, so the error line is logged on
	 * every call after the first; the File is returned either way.
	 */
	public File getLogStorageDir(String dirName) 
    {
		File file = new File(SessionTalkApp.getContext().getExternalFilesDir(""), dirName);
		
		if (!file.mkdirs()) 
		{
			co.jalrizo.corelib.Log.e("", "Directory not created");
        }
		
		return file;
    }
	/**
	 * Creates and starts a ResipTimer with period 100 whose task sends a timer message to the
	 * engine. It has no guard of its own, so StartResipTimerFromNative is the path that prevents a
	 * second timer.
	 */
	public void ResipTimerStart()
	{
		Log.v(CONTROL_TAG,"Resip Timer start ");
		
		class SipRunnable implements Runnable {
		    public void run() 
		    {
		       mService.SendTimerMsg();
		    }
		};
		
		mSipTimer= new ResipTimer(100, new SipRunnable());
		mSipTimer.start();

	}
	public void ResipTimerStop()
	{
		Log.v(CONTROL_TAG,"Resip Timer stop ");
		mSipTimer.stop();
	}
	
	private boolean mSipTimerStarted=false;
	private boolean mTimerRunning=false;
	/**
	 * mTimerRunning makes start and stop idempotent: two starts in a row create one timer, and a
	 * stop without a start does nothing.
	 */
	public void StartResipTimerFromNative()
	{
		if (mTimerRunning==false)
		{
			Log.v(CONTROL_TAG,"start resip timer ");
			ResipTimerStart();
			mTimerRunning=true;
		}
	}
	public void StopResipTimerFromNative()
	{
		if (mTimerRunning==true)
		{
			Log.v(CONTROL_TAG,"connection stopped so stop resip timer ");
			ResipTimerStop();
			mTimerRunning=false;
			mShutDown=true;
		}
	}
	
	public void ProcessSIP()
	{
		if (useragent_ != 0) {
	        ProcessSIPStack(useragent_);
	    }
	}
    /**
     * Finds the profile, refreshes its ContinuousPush flag and CSeq base, and asks native code to
     * register it with the current network type. Returns false when the id is unknown or there is
     * no agent.
     */
    public boolean Register(int profId)
    {
    	SharedSettings settings = SharedSettings.Instance();
		
		for (Profile profile : settings.SipAccounts())
		{
			if (profile.ProfileId==profId)
			{
				Log.v(CONTROL_TAG, " Register called "+profile.ProfileId);
				if (useragent_==0)
				{
					return false;
				}
				if (profile.PushRegistrationMode.equals("Continuous"))
        		{
        			//this is a tunnelled registration just like normal
					profile.ContinuousPush=true;
        		}
        		else
        		{
        			profile.ContinuousPush=false;
        		}
        		profile.RegCseq +=100;
   
        		boolean ret=false;
        		
	        	boolean on3G=mService.NetworkMonitor().connectedOn3G();
				
	        	if (on3G)
	        	{
	        		ret=RegisterProfile(profile, 1,useragent_);
	        	}
	        	else
	        	{
	    			ret=RegisterProfile(profile, 0,useragent_);
	    		}
	        	return ret;
			}
		}
		
		return false;
    	
    }
    
    public void Unregister(int profId)
    {
		Log.v(CONTROL_TAG, " Unregister called "+profId);
		if (useragent_ != 0) {
	        UnregisterProfile(profId, useragent_);
	    }
 
    }

    /**
     * Unregisters on app termination. clear is true only for a SingleRegister profile while
     * incoming calls use Push; a missing profile still unregisters, without clearing.
     */
    public void AppTerminateRegister(int profId)
    {
		Log.v(CONTROL_TAG, " AppTerminateRegister called "+profId);
    	SharedSettings settings = SharedSettings.Instance();
		Profile p=settings.GetProfile(profId);
		UserPrefsSettings userSettings = settings.UserPrefs();
		//if we are using push here we need to use the "clear session" functionality
		boolean clear=false;
		if (p != null)
		{
			if ( p.PushRegistrationMode.equals("SingleRegister") && userSettings.incomingCallsMode.equals("Push"))
			{
				clear=true;
			}
		}
		
		if (useragent_ != 0) {
            UnregisterTerminateProfile(profId, useragent_,clear);
        }
    	
    }

    /**
     * After one second, sends a TargetRefreshEvent for the call to the engine.
     */
    public void StartTargetRefreshTimer(final int callid)

    {
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        Log.v(CONTROL_TAG, "Target refresh timer timed out");

                        final Events.TargetRefreshEvent event = new Events.TargetRefreshEvent(callid);
                        mService.SendCallEvent(event);

                    }
                },
                1000);
    }



	/**
	 * After half a second, marks the waiting event complete and sends a DummyEvent. That restarts
	 * the connection queue drain, which had stopped on this event, so the event can now be
	 * removed.
	 */
	public void StartShutdownTimer(final Events.TimerEvent ev)

    {
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        Log.v(CONTROL_TAG, "Shutdown timer timed out");
                        //complete the event
                    	ev.MarkComplete(true);
                        //send DummyEvent to start the event loop again
                    	
                        Events.DummyEvent event=new Events.DummyEvent();
                        Service().SendConnectionStateEvent(event);
                    }
                },
                500);
    }
    
    /**
     * After ten seconds, unless the shared Expired flag is set, clears the pushed-call list and
     * moves the app back to push state.
     */
    public void StartPushExpiryTimer(final Events.PushExpiryEvent ev)

    {
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run()
                    {
                        if (Events.PushExpiryEvent.Expired==false)
                        {
                        	Log.v(CONTROL_TAG, "Push Timer expired, no incoming call received");
                        	SharedSettings.Instance().PushCallsList().clear();
                        	
                        	SessionTalkLifeCycleObserver.MovetoPushState();
                        }
                    }
                },
                10000);
    }

    /**
     * After five seconds, moves to push state only if the app is then in the background.
     */
    public void StartMessageExpiryTimer()

    {
        mHandler.postDelayed(
                new Runnable()
                {
                    public void run() 
                    {

                    	SharedSettings.Instance();
                    	if(SessionTalkLifeCycleObserver.InBackground())
                    	{
                    		Log.v(CONTROL_TAG, "Tunnel true .. Message Timer expired, reregister Push");
                    		SessionTalkLifeCycleObserver.MovetoPushState();

                    		
                    	}
                    }
                },
                5000);
    }
    
    /**
     * Sends the profile's push data to the server when incoming calls use Push and the profile
     * tunnels or uses Continuous push; errors are swallowed.
     */
    public void SendPushInfo(final int profId)
    {
        try {
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings userSettings = settings.UserPrefs();
            String endpoint="";
            Config conf=settings.GetConfig();
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
            	if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            	{
            		endpoint="https://"+conf.pushserverIP;
            	}
            	else
            	{
            		endpoint="https://"+userSettings.resolvedpush;
            	}
            }
            else
            {

                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }
            final Profile profile=settings.GetProfile(profId);

            if (  settings.UserPrefs().incomingCallsMode.equals("Push") && (profile.EnableTunnel==true || profile.PushRegistrationMode.equals("Continuous")))
            {
                Log.v(CONTROL_TAG, "Send Push Info"+endpoint);
                PushData data = new PushData(profile, endpoint);
                new PushRegister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }

        }
        catch (Exception e){
            Log.v("","");
        }
    }
    /**
     * Registers one profile with the push server when push mode is on and the profile is enabled
     * and takes incoming calls, whatever its registration mode.
     */
    public void PushRegisterProfile(final int profId)
    {
        try {
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings userSettings = settings.UserPrefs();
            String endpoint="";
            Config conf=settings.GetConfig();
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
            	if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            	{
            		endpoint="https://"+conf.pushserverIP;
            	}
            	else
            	{
            		endpoint="https://"+userSettings.resolvedpush;
            	}
            }
            else
            {

                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }

            final Profile profile=settings.GetProfile(profId);

            if ( settings.UserPrefs().incomingCallsMode.equals("Push") && profile.IncomingCalls && profile.AccountEnabled )
            {
            	Log.v(CONTROL_TAG, "Register Push"+endpoint);
            	PushData data = new PushData(profile, endpoint);
            	new PushRegister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }

        }
        catch (Exception e){
            Log.v("","");
        }
    }
    /**
     * Registers each enabled, incoming-call profile in Synchronous or SingleRegister mode with the
     * push server, starting one background task per profile.
     */
    public void PushRegister()
    {
        try {
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings userSettings = settings.UserPrefs();
            String endpoint="";
            Config conf=settings.GetConfig();
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
            	if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            	{
            		endpoint="https://"+conf.pushserverIP;
            	}
            	else
            	{
            		endpoint="https://"+userSettings.resolvedpush;
            	}
            }
            else
            {

                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }
            
            for (Profile profile : settings.SipAccounts())
            {

            	if ( settings.UserPrefs().incomingCallsMode.equals("Push") && profile.IncomingCalls && profile.AccountEnabled  && (profile.PushRegistrationMode.equals("Synchronous") || profile.PushRegistrationMode.equals("SingleRegister")   ) )
            	{
            		Log.v(CONTROL_TAG, "Register Push"+endpoint);
            		PushData data = new PushData(profile, endpoint);
            		new PushRegister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            	}
            }
        }
        catch (Exception e){
        	Log.v("","");
        }
    }

    /**
     * Profile and endpoint handed to the PushRegister task.
     */
    public static class PushData
    {
        Profile profile_;
        String url_;
        PushData(Profile profile,String url)
        {
            profile_=profile;
            url_=url;
        }

        public String Url()
        {
            return url_;
        }
        public Profile SipProfile()
        {
            return profile_;
        }
    }
    /**
     * A list of profile ids with one endpoint, used by the bulk sync and unregister tasks.
     */
    public static class UnregisterPushData
    {
        ArrayList<Integer> profiles_;
        String url_;
        UnregisterPushData(ArrayList<Integer> profiles,String url)
        {
            profiles_=profiles;
            url_=url;
        }

        public String Url()
        {
            return url_;
        }
        public ArrayList<Integer> SipProfiles()
        {
            return profiles_;
        }
    }

    /**
     * One profile id and an endpoint, used by the delete, test, unregister and missed-call tasks.
     */
    public static class DeletePushData
    {
        int profile_;
        String url_;
        DeletePushData(int profile,String url)
        {
            profile_=profile;
            url_=url;
        }

        public String Url()
        {
            return url_;
        }
        public int Profile()
        {
            return profile_;
        }
    }

    /**
     * Starts a TestPush task for the profile against the endpoint chosen by the usual rule.
     */
    public void TestPushService(int profile)
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        ArrayList<Integer>profiles=new ArrayList<Integer>();
        String endpoint="";
        Config conf=settings.GetConfig();
        if (conf.privatePush && !conf.pushserverIP.equals(""))
        {
        	if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO) )
        	{
        		endpoint="https://"+conf.pushserverIP;
        	}
        	else
        	{
        		endpoint="https://"+userSettings.resolvedpush;
        	}
        }
        else
        {
            if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            {
                if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                {
                    endpoint="https://"+userSettings.defaultpush;
                }
                else
                {
                    endpoint="https://"+SessionTalkActivity.PushServer();
                }
            }
            else
            {
                endpoint="https://"+userSettings.resolvedpush;
            }
        }


        Log.v(CONTROL_TAG, "DeleteProfile"+endpoint);
        DeletePushData data = new DeletePushData(profile,endpoint);
        new TestPush().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        
    }
    
 /**
  * Starts the UnregisterProfile task for one profile on the push server; this int overload is
  * separate from the native UnregisterProfile(int, long).
  */
 public void UnregisterProfile(int profile)
 {
     SharedSettings settings = SharedSettings.Instance();
     UserPrefsSettings userSettings = settings.UserPrefs();
     ArrayList<Integer>profiles=new ArrayList<Integer>();
     Config conf=settings.GetConfig();
     String endpoint="";

     if (conf.privatePush && !conf.pushserverIP.equals(""))
     {

    	 if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO) )
    	 {
    		 endpoint="https://"+conf.pushserverIP;
    	 }
    	 else
    	 {
    		 endpoint="https://"+userSettings.resolvedpush;
    	 }
     }
     else
     {

         if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
         {
             if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
             {
                 endpoint="https://"+userSettings.defaultpush;
             }
             else
             {
                 endpoint="https://"+SessionTalkActivity.PushServer();
             }
         }
         else
         {
             endpoint="https://"+userSettings.resolvedpush;
         }
     }

     Log.v(CONTROL_TAG, "DeleteProfile"+endpoint);
     DeletePushData data = new DeletePushData(profile,endpoint);
     new UnregisterProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
     
     
 }

    /**
     * Queries missed calls for every profile, one background task each.
     */
    public void ReadMissedCalls()
   {
        for (Profile profile: SharedSettings.Instance().SipAccounts())
        {
            ReadMissedCallsForProfile(profile.ProfileId);
        }
   }
    public void ReadMissedCallsForProfile(int profile)
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        ArrayList<Integer>profiles=new ArrayList<Integer>();
        Config conf=settings.GetConfig();
        String endpoint="";

        if (conf.privatePush && !conf.pushserverIP.equals(""))
        {

            if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO) )
            {
                endpoint="https://"+conf.pushserverIP;
            }
            else
            {
                endpoint="https://"+userSettings.resolvedpush;
            }
        }
        else
        {

            if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            {
                if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                {
                    endpoint="https://"+userSettings.defaultpush;
                }
                else
                {
                    endpoint="https://"+SessionTalkActivity.PushServer();
                }
            }
            else
            {
                endpoint="https://"+userSettings.resolvedpush;
            }
        }

        Log.v(CONTROL_TAG, "DeleteProfile"+endpoint);
        DeletePushData data = new DeletePushData(profile,endpoint);
        new ReadMissed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);


    }

    /**
     * Static, so it works without an instance; it chooses the endpoint by the usual rule and
     * starts a ClearMissed task for the call tag, swallowing any error.
     */
    public static void ClearMissedCalls(final String callIdTag)
    {
        try {
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings userSettings = settings.UserPrefs();
            ArrayList<Integer> profiles = new ArrayList<Integer>();
            Config conf = settings.GetConfig();
            String endpoint = "";

            if (conf.privatePush && !conf.pushserverIP.equals("")) {

                if (userSettings.resolvedpush == null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO)) {
                    endpoint = "https://" + conf.pushserverIP;
                } else {
                    endpoint = "https://" + userSettings.resolvedpush;
                }
            } else {

                if (userSettings.resolvedpush == null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO)) {
                    if (userSettings.defaultpush != null && !userSettings.defaultpush.equals("")) {
                        endpoint = "https://" + userSettings.defaultpush;
                    } else {
                        endpoint = "https://" + SessionTalkActivity.PushServer();
                    }
                } else {
                    endpoint = "https://" + userSettings.resolvedpush;
                }
            }

            ClearMissedData dataclear = new ClearMissedData(callIdTag, endpoint);
            new ClearMissed().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, dataclear);
        }   catch (Exception e)
        {

        }

    }
        /**
         * Removes the profile from the push server in the background.
         */
        public void DeletePushProfile(int profile)
 {
     SharedSettings settings = SharedSettings.Instance();
     UserPrefsSettings userSettings = settings.UserPrefs();
     ArrayList<Integer>profiles=new ArrayList<Integer>();
     Config conf=settings.GetConfig();
     String endpoint="";

     if (conf.privatePush && !conf.pushserverIP.equals(""))
     {

    	 if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO) )
    	 {
    		 endpoint="https://"+conf.pushserverIP;
    	 }
    	 else
    	 {
    		 endpoint="https://"+userSettings.resolvedpush;
    	 }
     }
     else
     {

         if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
         {
             if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
             {
                 endpoint="https://"+userSettings.defaultpush;
             }
             else
             {
                 endpoint="https://"+SessionTalkActivity.PushServer();
             }
         }
         else
         {
             endpoint="https://"+userSettings.resolvedpush;
         }
     }

     Log.v(CONTROL_TAG, "DeleteProfile"+endpoint);
     DeletePushData data = new DeletePushData(profile,endpoint);
     new DeleteProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
     
     
 }
 
 /**
  * Looks up a push server only while resolvedpush is not concrete. The private push IP if
  * configured, or GlobalPushServer() otherwise, goes to the ResolvePush task; once a concrete
  * value is stored, calls do nothing.
  */
 public void ResolvePushServer()
 {
	 Log.v(CONTROL_TAG, "Resolving Push");
     SharedSettings settings = SharedSettings.Instance();
     UserPrefsSettings userSettings = settings.UserPrefs();
     Config conf=settings.GetConfig();
     String endpoint="";

     
     try
     {
	     //only resolve when no push server has been resolved yet
	    if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO) )    	 
	     {  
    	if (conf.privatePush && !conf.pushserverIP.equals(""))
    	{
    		endpoint= "https://"+conf.pushserverIP;
    	}
    	else
    	{
    		endpoint= "https://"+SessionTalkActivity.GlobalPushServer();
    	}
    	
    	Log.v("UserPrefs", "UserPrefsResolving Push "+endpoint);
		ResolvePushData data = new ResolvePushData(endpoint);
		new ResolvePush().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);	
	     }
     }catch (Exception e)
     {
    	 
     }
 }

    /**
     * Only when conf.useTunnel is set, sends one sync request listing every incoming-call profile
     * in push mode. Synchronous or SingleRegister profiles blocked by an active push call are left
     * out, an empty list sends nothing, and AccountEnabled is not checked.
     */
    public void SyncPushProfiles()
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        ArrayList<Integer> profiles=new ArrayList<Integer>();
        Config conf=settings.GetConfig();
        if (conf.useTunnel)
        {
            String endpoint="";
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    endpoint="https://"+conf.pushserverIP;
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }
            else
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }

            for (Profile p : settings.SipAccounts())
            {
                boolean pushcall=false;
                if (userSettings.incomingCallsMode.equals("Push") && p.IncomingCalls)
                {
                    if (settings.PushCallsList().containsKey(p.ProfileId))
                    {
                        pushcall=settings.PushCallsList().get(p.ProfileId);
                    }
                    if (p.blockregpushcall && pushcall && (p.PushRegistrationMode.equals("Synchronous") || p.PushRegistrationMode.equals("SingleRegister")))
                    {
                        continue;
                    }
                    profiles.add(p.ProfileId);
                }
            }

            if (profiles.size()!=0)
            {
                Log.v(CONTROL_TAG, "Sync Push profiles "+endpoint);
                UnregisterPushData data = new UnregisterPushData(profiles, endpoint);
                new SyncProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        }
    }

    /**
     * Counterpart for setups without the tunnel: bulk-unregisters enabled incoming-call profiles
     * in push mode using Synchronous or SingleRegister, skipping any blocked by an active push
     * call.
     */
    public void PushUnregister()
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        ArrayList<Integer> profiles=new ArrayList<Integer>();
        Config conf=settings.GetConfig();
        if (!conf.useTunnel)
        {
            String endpoint="";
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    endpoint="https://"+conf.pushserverIP;
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }
            else
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }

            for (Profile p : settings.SipAccounts())
            {
                boolean pushcall=false;
                if (userSettings.incomingCallsMode.equals("Push") && p.IncomingCalls && p.AccountEnabled && (p.PushRegistrationMode.equals("Synchronous") || p.PushRegistrationMode.equals("SingleRegister")))
                {
                    if (settings.PushCallsList().containsKey(p.ProfileId))
                    {
                        pushcall=settings.PushCallsList().get(p.ProfileId);
                    }
                    if (p.blockregpushcall && pushcall)
                    {
                        continue;
                    }
                    profiles.add(p.ProfileId);
                }
            }

            if (profiles.size()!=0)
            {
                Log.v(CONTROL_TAG, "Unregister push "+endpoint);
                UnregisterPushData data = new UnregisterPushData(profiles, endpoint);
                new PushUnregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        }
    }

    /**
     * Without the tunnel, bulk-unregisters every push-mode incoming Synchronous or SingleRegister
     * profile that blocks registration during push calls, whether or not a push call is active or
     * the account is enabled.
     */
    public void PushUnregisterBlockedReg()
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        ArrayList<Integer> profiles=new ArrayList<Integer>();
        Config conf=settings.GetConfig();
        if (!conf.useTunnel)
        {
            String endpoint="";
            if (conf.privatePush && !conf.pushserverIP.equals(""))
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    endpoint="https://"+conf.pushserverIP;
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }
            else
            {
                if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
                {
                    if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                    {
                        endpoint="https://"+userSettings.defaultpush;
                    }
                    else
                    {
                        endpoint="https://"+SessionTalkActivity.PushServer();
                    }
                }
                else
                {
                    endpoint="https://"+userSettings.resolvedpush;
                }
            }

            for (Profile p : settings.SipAccounts())
            {
                if (userSettings.incomingCallsMode.equals("Push") && p.IncomingCalls && (p.PushRegistrationMode.equals("Synchronous") || p.PushRegistrationMode.equals("SingleRegister")) && p.blockregpushcall)
                {
                    profiles.add(p.ProfileId);
                }
            }

            if (profiles.size()!=0)
            {
                Log.v(CONTROL_TAG, "UnRegister Blocked reg "+endpoint);
                UnregisterPushData data = new UnregisterPushData(profiles, endpoint);
                new PushUnregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
            }
        }
    }
 
 /**
  * Endpoint handed to the ResolvePush task.
  */
 public static class ResolvePushData
 {

     String url_;
     ResolvePushData(String url)
     {
         url_=url;
     }

     public String Url()
     {
         return url_;
     }
 }

    /**
     * Call tag and endpoint handed to the ClearMissed task.
     */
    public static class ClearMissedData
    {
        String callId_;
        String url_;

        ClearMissedData(String id,String url)
        {
            callId_=id;
            url_=url;

        }

        public String Url()
        {
            return url_;
        }
        public String CallIdTag()
        {
            return callId_;
        }
    }

    public void SendPushConnectMessage(int profId, String callIdTag)
    {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings userSettings = settings.UserPrefs();
        String endpoint="";
        Config conf=settings.GetConfig();
        if (conf.privatePush && !conf.pushserverIP.equals(""))
        {
            if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            {
                endpoint=conf.pushserverIP;
            }
            else
            {
                endpoint=userSettings.resolvedpush;
            }
        }
        else
        {
            if (userSettings.resolvedpush==null || userSettings.resolvedpush.equals("") || userSettings.resolvedpush.equals(PUSHAUTO))
            {
                if (userSettings.defaultpush!=null && !userSettings.defaultpush.equals("") )
                {
                    endpoint=userSettings.defaultpush;
                }
                else
                {
                    endpoint=SessionTalkActivity.PushPortServer();
                }
            }
            else
            {
                endpoint=userSettings.resolvedpush;
            }
        }

        Log.v(CONTROL_TAG, "Send Push connect"+endpoint);
        if (useragent_ != 0) {
            SendPushConnectNative(useragent_, profId, callIdTag, endpoint);
        }
    }

    /**
     * For a Continuous profile, drops its tunnel machine so the next event starts from
     * StateTunnelInit, then queues a retry event followed by a start event.
     */
    public void SetContinuousPushMode(int profId)
    {
        Profile profile=SharedSettings.Instance().GetProfile(profId);
        if (profile!=null && profile.PushRegistrationMode.equals("Continuous"))
        {
            tunnelStateMachineList.put(profId, null);
            Events.TunnelRegRetryEvent retry=new Events.TunnelRegRetryEvent(profId);
            mService.SendTunnelEvent(retry);
            Events.StartTunnelRegEvent start=new Events.StartTunnelRegEvent(profId);
            mService.SendTunnelEvent(start);
        }
    }

    /**
     * Always queues registration init; a Standard profile is also registered with the push server.
     */
    public void SetStandardPushMode(int profId)
    {
        Profile profile=SharedSettings.Instance().GetProfile(profId);
        Events.RegInitEvent event=new Events.RegInitEvent(profId);
        mService.SendRegistrationEvent(event);
        if (profile!=null && profile.PushRegistrationMode.equals("Standard"))
        {
            PushRegisterProfile(profId);
        }
    }

    /**
     * Tears down push for a profile disabled by provisioning. Tunnel or Continuous profiles lose
     * their push server entry and get a tunnel reset, Standard ones lose the entry and are
     * unregistered, and others are only unregistered; the mode-specific disable runs afterwards.
     */
    public void ProvisionedDisabledPush(Profile profile, String mode)
    {
        boolean pushEnabled = SharedSettings.Instance().UserPrefs().incomingCallsMode.equals("Push");
        if (profile.EnableTunnel || (pushEnabled && mode.equals("Continuous")))
        {
            Service().Control().DeletePushProfile(profile.ProfileId);
            Events.TunnelRegReset reset=new Events.TunnelRegReset(profile.ProfileId);
            Service().SendTunnelEvent(reset);
        }
        else if (pushEnabled && mode.equals("Standard"))
        {
            Service().Control().DeletePushProfile(profile.ProfileId);
            Events.BackgroundUnregisterEvent event=new Events.BackgroundUnregisterEvent(profile.ProfileId);
            Service().SendRegistrationEvent(event);
        }
        else
        {
            Events.BackgroundUnregisterEvent event=new Events.BackgroundUnregisterEvent(profile.ProfileId);
            Service().SendRegistrationEvent(event);
        }
        UpdateProvisionedPushModes(profile, mode, false);
    }

    public void ProvisionedEnabledPush(Profile profile)
    {
        if (SharedSettings.Instance().UserPrefs().incomingCallsMode.equals("Push"))
        {
            UpdateProvisionedPushModes(profile, profile.PushRegistrationMode, true);
        }
    }

    /**
     * Acts only in push mode. Enabling moves the profile into the machine map its mode uses and
     * starts it, while disabling removes it from the native agent; unknown modes do nothing.
     */
    public void UpdateProvisionedPushModes(Profile profile, String mode, boolean enable)
    {
        if (SharedSettings.Instance().UserPrefs().incomingCallsMode.equals("Push"))
        {
            switch (mode)
            {
                case "Continuous":
                    if (enable)
                    {
                        Service().Control().EnableTunnelRegistration(profile.ProfileId);
                        Service().Control().SetContinuousPushMode(profile.ProfileId);
                    }
                    else
                    {
                        Service().Control().DisableRegistration(profile.ProfileId);
                    }
                    break;
                case "SingleRegister":
                // SingleRegister and Synchronous share the ordinary registration path.
                case "Synchronous":
                    if (enable)
                    {
                        Service().Control().EnableMainRegistration(profile.ProfileId);
                        Events.RegInitEvent event=new Events.RegInitEvent(profile.ProfileId);
                        mService.SendRegistrationEvent(event);
                    }
                    else
                    {
                        Service().Control().DisableRegistration(profile.ProfileId);
                    }
                    break;
                case "Standard":
                    if (enable)
                    {
                        Service().Control().EnableMainRegistration(profile.ProfileId);
                        Service().Control().SetStandardPushMode(profile.ProfileId);
                    }
                    else
                    {
                        Service().Control().DisableRegistration(profile.ProfileId);
                    }
                    break;
                default:
                    break;
            }
        }
    }

/**
 * A profile sits in only one machine map at a time, so registration and tunnel events cannot both
 * drive it.
 */
public void EnableMainRegistration(int profId)
{
    this.tunnelStateMachineList.remove(profId);
    
    AddProfileToSMList(profId);
	
}

public void EnableTunnelRegistration(int profId)
{
	this.stateMachineList.remove(profId);
	AddProfileToTMList(profId);
   
	
}

/**
 * Removes the profile from the native agent only; both state-machine maps are left as they are.
 */
public void DisableRegistration(int profId)
{
	SharedSettings.Instance();
	mService.Control().RemoveSIPProfile(profId);
}
public void AddShutdownObserver(Events.ShutdownEvent event)
{
	this.mShutdownObservers.add(event);
}
/**
 * Each observer is called once and then removed, so a later shutdown notifies only observers added
 * after this one.
 */
public void NotifyShutdownObservers()
{
	Iterator<Events.ShutdownEvent> iter = mShutdownObservers.iterator();
	while (iter.hasNext())
	{			
		iter.next().ShutdownCompleted(this);
		iter.remove();	
	}
}
    
/**
 * Stops the native connection only while the stack is RUNNING; this method does not change
 * mSipStackState.
 */
public void StopConnection()
{
	Log.v(CONTROL_TAG, " Stop connection called ");
	if (useragent_ != 0) {
        if (mSipStackState == SipStackState.SIP_STACK_RUNNING) {
            Log.v(CONTROL_TAG, " actually stopping the connection ");
            StopSIPConnection(useragent_);
        }
    }      

}

String PreviousIP()
{
    return mPreviousIP;
}

public String GetIPAddress()
{	
	return mCurrentIP;
}

/**
 * Shifts the current address into previous: after setting A and then B, PreviousIP returns A.
 */
void SetIPAddress(String ip)
{
	mPreviousIP=mCurrentIP;
	mCurrentIP=ip;
}

   
    /**
     * Marks every favorite with this number as errored, storing the code as decimal text, then
     * broadcasts a local reload for the favorites list.
     */
    public void IncomingBLFError(final String number, final int error)
    {

    	
    	 final HashMap<Integer,ImageInfo> list = SharedSettings.Instance().FavoritesList() ;
         for (Integer sender : list.keySet()) {

        	 ImageInfo favinfo = list.get(sender);

             if (favinfo != null) {
            	 if (favinfo.number.equals(number))
            	 {
            		 favinfo.state="error";
                     favinfo.entity=number;
                     favinfo.error=String.format("%d",error) ;
            		 
            	 }
             	
             }
         }    	
    	
   	Log.v(CONTROL_TAG, "RegistrationControl.IncomingBLFError "+number +" "+error);

   	LocalBroadcastManager.getInstance(SessionTalkApp.getContext()).sendBroadcast(new Intent(SessionTalkApp.getContext().getPackageName()+Favorites.ReloadBroadcast));

    }
    
    /**
     * Copies the busy-lamp state fields onto every favorite with this number, then broadcasts the
     * same local reload.
     */
    public void IncomingBLFNotify(final String status, final String entity, final String remote,
			final String local,final String domain,final String number) 
    {
    	final HashMap<Integer,ImageInfo> list = SharedSettings.Instance().FavoritesList() ;
        for (Integer sender : list.keySet()) {

       	 ImageInfo favinfo = list.get(sender);

            if (favinfo != null) {
           	 if (favinfo.number.equals(number))
           	 {
           		 favinfo.state=status;
           		 favinfo.entity=entity;
           		 favinfo.remote=remote;
           		 favinfo.local=local;
           		 favinfo.domain=domain;
           		 favinfo.from=number;
           		 
           	 }
            	
            }
        }    	
   
    	Log.v(CONTROL_TAG, "RegistrationControl.IncomingBLFNotify "+status+" "+entity);
    	
    	LocalBroadcastManager.getInstance(SessionTalkApp.getContext()).sendBroadcast(new Intent(SessionTalkApp.getContext().getPackageName()+Favorites.ReloadBroadcast));

    }
    
    /**
     * Uses the profile's name for the voicemail notification, or the active profile's name when
     * the id is unknown; with neither, the name is empty.
     */
    public void IncomingNotify(final String newMessages, final String oldMessages, final String number, final int profileId)
    {
    	 SharedSettings settings = SharedSettings.Instance();
         

   	 	Profile prof= settings.GetProfile(profileId);
	   	 String profName = "";
	     if (prof == null) {
	    	 Profile active = settings.ActiveProfile();
	         if(active != null)
	         {
	        	 profName = active.AccountName;
	         }
	     }
	     else {
	    	 profName = prof.AccountName;
	     }
	     mService.UpdateVoicemailNotif(newMessages.trim(), oldMessages.trim(), profName);
    	
    }
    
    /**
     * While calls are listed, re-sends the push connect if the current call arrived by push, then
     * rearms the one-second refresh timer. An exception is swallowed and also skips the rearm.
     */
    public void SendTargetRefresh()
    {
        try {
            if (mService.callLevelControl().CallDisplayList().size() > 0) {
                int id = mService.callLevelControl().GetCurrentCallId();
                CallDisplayInfo info=mService.callLevelControl().CallDisplayList().get(id);
                //check that this is a push call
                if (info.pushCall)
                {
                    SendPushConnectMessage(info.pushOrigProfId,info.callIdTag);

                }
                StartTargetRefreshTimer(id);
            }
        }catch (Exception e)
        {

        }

    }
    
    /**
     * Appends an incoming text to an existing one-to-one conversation of the same profile, or
     * starts a new one, then updates notifications and UI and saves the messages. Any exception
     * drops the message silently.
     */
    public void HandleIncomingMessage(TextMessageInfo data, int profile)
    {
        try {
            Log.v(CONTROL_TAG, "Incoming message" + data.mText);
            CallDetail detail = new CallDetail();
            ContactData contactdetail = LookupContact.MatchPhoneNumber(data.mRemoteUser,data.mRemoteAor);
            if (contactdetail != null) {
                detail.name = contactdetail.name;
                detail.phonetype = contactdetail.contactLabel;
                detail.contactId = Integer.parseInt(contactdetail.contactId);
            }
            detail.number = data.mRemoteUser;
            SharedSettings settings = SharedSettings.Instance();
            // Scans from the end, where the newest conversation sits; i counts steps back from the
            // last element.
            ListIterator<MessageSummary> iter = settings.MessageSummaryList().listIterator(settings.MessageSummaryList().size());
            boolean addToDisplayList = false;
            int i = 0;
            while (iter.hasPrevious()) {
                MessageSummary info = iter.previous();

                if (info.callDetailList.size() == 1 && info.profile==profile) {
                    Iterator<CallDetail> iter3 = info.callDetailList.iterator();
                    while (iter3.hasNext()) {
                        CallDetail det = iter3.next();

                        String number2 = data.mRemoteUser;
                        String number1 = det.number;
                        try {
                            // Separators are stripped only from numbers without letters, so
                            // alphanumeric SIP users compare as written.
                            if (!(new MakeCall().containsAlpha(number1)))
                            {
                                number1 = PhoneNumberUtils.stripSeparators(number1);
                            }

                        } catch (Exception e) {
                        }
                        //compare only the last 7 digits
                        if (number1.length() >= 8) {
                            // Example: +15551234567 and 5551234567 both reduce to 1234567 and
                            // match, while numbers shorter than 8 characters compare whole.
                            number1 = number1.substring(number1.length() - 7, number1.length());
                        }
                        if (number2.length() >= 8) {
                            number2 = number2.substring(number2.length() - 7, number2.length());
                        }
                        if (number1.equals(number2)) {
                            TextMessage msg = new TextMessage();
                            msg.senderId = data.mRemoteUser;
                            msg.date = new Date();
                            msg.incoming = true;
                            msg.messageText = data.mText;
                            info.newMsgCnt += 1;
                            info.messageList.add(msg);
                            addToDisplayList = true;
                            mService.UpdateIncomingTextNotif(data.mRemoteUser, data.mText);
                            break;
                        }
                    }
                }
                if (addToDisplayList) {
                    break;
                }
                i++;
            }

            if (addToDisplayList == true) {
                Log.v(CONTROL_TAG, "Incoming text append existing message" + data.mText);
                // Index size-1-i locates the matched conversation, which is moved to the end of
                // the list so it becomes the newest.
                MessageSummary summary = settings.MessageSummaryList().get(settings.MessageSummaryList().size() - 1 - i);
                settings.MessageSummaryList().remove((settings.MessageSummaryList().size() - 1 - i));
                settings.MessageSummaryList().add(summary);

                if (mService.MessageListHandler() != null) {
                    mService.MessageListHandler().ReloadList();

                }

                if (mService.MessageHandler() != null) {
                    mService.MessageHandler().ReloadMessageDetail();
                }
            }

            // No match, so a new single-participant conversation is built with this message and
            // appended as the newest.
            if (addToDisplayList == false) {
                Log.v(CONTROL_TAG, "Incoming text append new message" + data.mText);
                MessageSummary summary = new MessageSummary();
                summary.callDetailList = new ArrayList<CallDetail>();
                summary.profile = profile;
                summary.messageList = new ArrayList<TextMessage>();
                TextMessage msg = new TextMessage();
                msg.senderId = data.mRemoteUser;
                msg.date = new Date();
                msg.messageText = data.mText;
                msg.incoming = true;
                summary.newMsgCnt += 1;
                summary.messageList.add(msg);
                summary.callDetailList.add(detail);
                settings.MessageSummaryList().add(summary);
                mService.UpdateIncomingTextNotif(data.mRemoteUser, data.mText);
                if (mService.MessageListHandler() != null) {
                    mService.MessageListHandler().ReloadList();

                }

                if (mService.MessageHandler() != null) {
                    mService.MessageHandler().ReloadMessageDetail();
                }
            }
            mService.SaveMessages();
        }
        catch (Exception e)
        {

        }

    }
    public void SubscribeBusyLamp(String target)
    {
        Profile profile=SharedSettings.Instance().ActiveProfile();

        if (profile!=null)
        {
            if (useragent_ != 0) {
                SubscribeBusyLampNative(useragent_,profile,target);
            }
        }
    }
    
    public void IncomingTextMessage(int sessionId,TextMessageInfo data,int profile)
    {
    	
        //final copy this object
        final TextMessageInfo localinfo=new TextMessageInfo(data.mText,data.mRemoteAor,data.mRemoteUser,data.mRemoteDisplayName,data.mLocalAor,data.mLocalUser,data.mLocalDisplayName);

    	// Handling is posted to the main looper on a copy of the message data, so list changes and
    	// UI reloads happen on the main thread.
    	new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                HandleIncomingMessage(localinfo, profile);

            }
        });
    	
    	
    }
    
    /**
     * Records a success entry on every stored message carrying this id and reloads its view; a
     * repeat of the last handled id returns at once.
     */
    public void MessageSuccess(final int messageid,final int code)
    {
    	if (mSuccessHandle==messageid)
    	{
    		return;
    	}
    	mSuccessHandle=messageid;
    	
        Iterator<Long> iter2;
        Iterator<MessageSummary> iter = SharedSettings.Instance().MessageSummaryList().iterator();
        while (iter.hasNext() == true) {
            MessageSummary info = iter.next();
            Iterator<TextMessage> iter3 = info.messageList.iterator();
            while (iter3.hasNext() == true) {
                TextMessage msg = iter3.next();
                iter2=msg.messageIds.iterator();
                while (iter2.hasNext() == true) {
                	Long id = iter2.next();
                	
                	// Stored ids are longs, compared here by their int value.
                	if (id.intValue()==messageid)
                	{
                		//build a new id event
                		HashMap<Long,Boolean> err=new HashMap<Long,Boolean>();
                		err.put((long)messageid, false);
                		
                		msg.messageErrors.add(err);
                		//prompt a reload of the messages
                        if (mService.MessageHandler() != null)
                        {
                            mService.MessageHandler().ReloadMessages(msg);
                        }
                	}   	                	
                }
            }
        }
    }
    
    /**
     * Same scan as MessageSuccess, but it records true together with the error code.
     */
    public void MessageFailure(final int messageid,final int code)
    {
    	if (mFailHandle==messageid)
    	{
    		return;
    	}
    	mFailHandle=messageid;

        Iterator<Long> iter2;
        Iterator<MessageSummary> iter = SharedSettings.Instance().MessageSummaryList().iterator();
        while (iter.hasNext() == true) {
            MessageSummary info = iter.next();
            Iterator<TextMessage> iter3 = info.messageList.iterator();
            while (iter3.hasNext() == true) {
                TextMessage msg = iter3.next();
                iter2=msg.messageIds.iterator();
                while (iter2.hasNext() == true) {
                	Long id = iter2.next();

                	if (id.intValue()==messageid)
                	{
                		//build a new id event
                		HashMap<Long,Boolean> err=new HashMap<Long,Boolean>();
                		err.put((long)messageid, true);
                		msg.messageErrors.add(err);
                		
                		HashMap<Long,Integer> errcode=new HashMap<Long,Integer>();
                		errcode.put((long)messageid, code);
                		msg.messageCodes.add(errcode);

                		//prompt a reload of the messages
                        if (mService.MessageHandler() != null)
                        {
                            mService.MessageHandler().ReloadMessages(msg);
                        }
                	}   	                	
                }
            }
        }

    }
    
    /**
     * Native registration outcomes become Registration events for the state machines; the code
     * argument is not passed on.
     */
    public void RegisterSuccessCallback(final int profile,final int code)
    {
        Events.Registration event=new Events.Registration(profile,RegistrationDisplayState.REGISTERED);
        mService.SendRegistrationEvent(event);
    }
    
    public void ReRegisterCallback(final int profile,final int code)
    {
        Events.Registration event=new Events.Registration(profile,RegistrationDisplayState.REREGISTER);
        mService.SendRegistrationEvent(event);
    }
    
    /**
     * Sets the displayed state to REGISTERING directly, before queuing the event.
     */
    public void RegisterRetryCallback(final int profile,final int code)
    {
   	 	SharedSettings.Instance().DisplayState().get(profile).state=RegistrationDisplayState.REGISTERING;
   	 	
        Events.Registration event=new Events.Registration(profile,RegistrationDisplayState.REGISTERING);
        mService.SendRegistrationEvent(event);
    }
    /**
     * Unlike the other callbacks, failure passes errorCode into the event.
     */
    public void RegisterFailureCallback(final int profile,final int errorCode)
    {
        Events.Registration event=new Events.Registration(profile,RegistrationDisplayState.REGISTER_ERROR,errorCode);
        mService.SendRegistrationEvent(event);
    }
    
    public void RegisterRemoveCallback(final int profile,final int code)
    {
        Events.Registration event=new Events.Registration(profile,RegistrationDisplayState.NOT_REGISTERED);
        mService.SendRegistrationEvent(event);

    }
    
    /**
     * Pushes a state change with its error code to every non-null registration handler, refreshes
     * the accounts picker when one exists, then updates the notification.
     */
    public void InformObserverOfStatus(final RegistrationDisplayState state,final int profile,final int error)
    {
    	Log.v(CONTROL_TAG, "InformObserverOfStatus State = "+state+ "Profile = "+profile+"Code = "+error);

        if (mService.RegStateHandlers()!=null)
        {
            for (RegInterface r : mService.RegStateHandlers()) {
                if (r!=null) {
                    r.SyncUpdateRegState(state, profile,error);
                }
            }
        }

        if (mService.AccountsHandler() != null)
        {
            Log.v(CONTROL_TAG, "Update Accounts picker  state" + state+"Err ="+error);
            mService.AccountsHandler().UpdateAccountsPicker();

        }
        else
        {
            Log.v(CONTROL_TAG, "AccountsHandler = NULL !!!!!!!!!!!!!!");
        }
        mService.UpdateNotification();
    }

    /**
     * Same fan-out as the three-argument overload, without an error code.
     */
    public void InformObserverOfStatus(final RegistrationDisplayState state,final int profile)
    {
    	Log.v(CONTROL_TAG, "InformObserverOfStatus State = "+state+ "Profile = "+profile);

        if (mService.RegStateHandlers()!=null)
        {
            for (RegInterface r : mService.RegStateHandlers()) {
                if (r!=null) {
                    r.SyncUpdateRegState(state, profile);
                }
            }
        }

        if (mService.AccountsHandler() != null)
        {
            Log.v(CONTROL_TAG, "Update Accounts picker  state = " + state);
            mService.AccountsHandler().UpdateAccountsPicker();

        }
        else
        {
            Log.v(CONTROL_TAG, "AccountsHandler = NULL !!!!!!!!!!!!!!");
        }
        mService.UpdateNotification();
    }
    
    
}
