/*
 * Per-profile tunnel registration state machine made of four states behind the Base interface.
 * Handing an event to the current state's OnEvent returns the next state, or null when the event
 * changes nothing; every OnEnter here returns null. Entering Registered, NotRegistered or Init
 * writes the profile's entry in SharedSettings.DisplayState and informs observers through
 * RegistrationControl, while entering RegisterRetry sends push info instead. Entering
 * NotRegistered also starts a push connect and schedules a recheck, but only when tunneling and
 * incoming calls are both enabled for the profile.
 */
package co.jalrizo.corelib;

import android.os.Handler;

public class TunnelStateMachine {
	private static final String TSM_TAG = "TSM";

    /**
     * Each transition creates a new state object; states keep no fields, so any two instances of
     * the same class behave alike.
     */
    public static interface Base
    {
        public Base OnEvent(RegistrationControl control, int fromProfile, TunnelStateEvent event);
        public Base OnEnter(RegistrationControl control, int profile);
    }

    /**
     * Reached through TUNNEL_REGISTER_RETRY from the other three states; it resends push info and
     * then waits for a registration result, an init or a reset.
     */
    public static class StateTunnelRegisterRetry implements Base
    {
        public StateTunnelRegisterRetry()
        {
        }

        public Base OnEnter(final RegistrationControl control, final int profile)
        {
            Log.v(TSM_TAG, "Entering StateTunnelRegisterRetry ");
            SharedSettings st = SharedSettings.Instance();
            control.SendPushInfo(profile);

			return null;
        }
        
        
        /**
         * A REGISTERED report leads to Registered and NOT_REGISTERED to NotRegistered, while any
         * other display state changes nothing. TUNNEL_REG_INIT picks NotRegistered when tunneling
         * and incoming calls are both on and Init otherwise, and TUNNEL_REG_RESET goes to Init.
         * Any other event ID returns null.
         */
        public Base OnEvent(RegistrationControl control, int profile, TunnelStateEvent event)
        {
            Base returnState = null;
            try
            {
                if( event.Id() == EventId.TUNNEL_REGISTRATION )
                {
                	// The cast assumes a TUNNEL_REGISTRATION event is an
                	// Events.TunnelRegistration; if it is not, the exception is caught below and
                	// null is returned.
                	RegistrationDisplayState registered = ((Events.TunnelRegistration)event).RegDisplayState();
                	if ( registered == RegistrationDisplayState.REGISTERED)
                	{
                		Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
                        returnState = new StateTunnelRegistered();
                	}
                	if ( registered == RegistrationDisplayState.NOT_REGISTERED)
                	{
                		Log.v(TSM_TAG, " Not Registered event received, moving to TunnelNotRegistered state...");
                        returnState = new StateTunnelNotRegistered();
                	}
                }
                else if ( event.Id() == EventId.TUNNEL_REG_INIT )
                {
                	// Pick the state matching the current tunnel settings
                	if (control.UsingTunneling(profile) && control.EnabledIncomingCalls(profile))
                		returnState = new StateTunnelNotRegistered();
                	else
                		returnState = new StateTunnelInit();
                }
                else if (event.Id() == EventId.TUNNEL_REG_RESET)
                {
                	returnState = new StateTunnelInit();
                }
            }
            catch (Exception e)
            {
            	Log.v(TSM_TAG, "StateTunnelRegistered OnEvent Exception caught for profile = " + profile);
            }
            return returnState;
        }
        

    }
    
    public static class StateTunnelRegistered implements Base
    {
        public StateTunnelRegistered()
        {
        }

        public Base OnEnter(RegistrationControl control, int profile)
        {
            Log.v(TSM_TAG, "Entering StateTunnelRegistered ");
            SharedSettings st = SharedSettings.Instance();

            // The DisplayState entry for this profile has to exist already; it is updated before
            // observers are informed.
            st.DisplayState().get(profile).state = RegistrationDisplayState.REGISTERED;
            control.InformObserverOfStatus(RegistrationDisplayState.REGISTERED, profile);

			return null;
        }
        
        
        /**
         * A REGISTERED report re-enters this state and repeats the observer notification, and
         * unlike RegisterRetry, TUNNEL_REG_INIT here goes to NotRegistered without checking the
         * tunnel settings.
         */
        public Base OnEvent(RegistrationControl control, int profile, TunnelStateEvent event)
        {
            Base returnState = null;
            try
            {
                if( event.Id() == EventId.TUNNEL_REGISTRATION )
                {
                	RegistrationDisplayState registered = ((Events.TunnelRegistration)event).RegDisplayState();
                	if ( registered == RegistrationDisplayState.REGISTERED)
                	{
                		Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
                        returnState = new StateTunnelRegistered();
                	}
                	if ( registered == RegistrationDisplayState.NOT_REGISTERED)
                	{
                		Log.v(TSM_TAG, " Not Registered event received, moving to TunnelNotRegistered state...");
                        returnState = new StateTunnelNotRegistered();
                	}
                }
                else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
	            {
                    returnState = new StateTunnelRegisterRetry();
	            }
                else if ( event.Id() == EventId.TUNNEL_REG_INIT )
                {
                    returnState = new StateTunnelNotRegistered();
                }
	            else if (event.Id() == EventId.TUNNEL_REG_RESET)
	            {
	            	returnState = new StateTunnelInit();
	            }
            }
            catch (Exception e)
            {
            	Log.v(TSM_TAG, "StateTunnelRegistered OnEvent Exception caught for profile = " + profile);
            }
            return returnState;
        }
    }
    
    
    public static class StateTunnelNotRegistered implements Base
    {
        public StateTunnelNotRegistered()
        {
        }

        /**
         * The whole body is inside the try, so a missing DisplayState entry or a failing push call
         * is only logged, and null is still returned.
         */
        public Base OnEnter(final RegistrationControl control, final int profile)
        {
            try
            {
            Log.v(TSM_TAG, "Entering StateTunnelNotRegistered ");
            SharedSettings st = SharedSettings.Instance();

            st.DisplayState().get(profile).state = RegistrationDisplayState.NOT_REGISTERED;
            
            control.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);

            // Only when tunneling and incoming calls are both enabled: the profile is prepared, a
            // push connect tagged "tunnel" is sent, and a check is posted 1000 ms later.
            if(control.UsingTunneling(profile) && control.EnabledIncomingCalls(profile))
			{	            
				control.PrepProfile(profile);
	                
	            control.SendPushConnectMessage(profile, "tunnel");
	                
	        	// A Handler built with no arguments uses the calling thread's Looper, so this code
	        	// needs to run on a thread that has one; otherwise the constructor throws and the
	        	// catch below logs it.
	        	Handler handler = new Handler();
	            handler.postDelayed(new Runnable()
	            {
	                @Override
	                public void run()
	                {
	                	// Check the push registration again after a short delay
	                	control.CheckContinuousPushRegistered(profile);
	            	}
	            }, 1000);
			
			}
            
            }
            catch (Exception e)
            {
            	Log.v(TSM_TAG, "StateTunnelNotRegistered OnEnter Exception caught for profile = " + profile);
            }

			return null;
        }
        
        
        /**
         * A NOT_REGISTERED report is ignored because the state already matches, whereas
         * TUNNEL_REG_INIT re-enters the state and repeats the push connect.
         */
        public Base OnEvent(RegistrationControl control, int profile, TunnelStateEvent event)
        {
            Base returnState = null;
            try
            {
                if (event.Id() == EventId.TUNNEL_REGISTRATION)
	            {
	                RegistrationDisplayState registered = ((Events.TunnelRegistration)event).RegDisplayState();
	                if ( registered == RegistrationDisplayState.REGISTERED)
	                {
	                    Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
	                    returnState = new StateTunnelRegistered();
	                }
	            }
                else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
	            {
                    returnState = new StateTunnelRegisterRetry();
	            }
                else if (event.Id() == EventId.TUNNEL_REG_INIT)
	            {
	            	returnState = new StateTunnelNotRegistered();
	            }
	            else if (event.Id() == EventId.TUNNEL_REG_RESET)
	            {
	            	returnState = new StateTunnelInit();
	            }
            }
            catch (Exception e)
            {
            	Log.v(TSM_TAG, "StateTunnelNotRegistered OnEvent Exception caught for profile = " + profile);
            }
            
            return returnState;
        }
    }

    
    public static class StateTunnelInit implements Base
    {
        public StateTunnelInit()
        {
        }

        public Base OnEnter(RegistrationControl control, int profile)
        {
            Log.v(TSM_TAG, "StateTunnelInit enter");
            SharedSettings st = SharedSettings.Instance();

            // Shows the profile as not registered, just as NotRegistered does, but starts no push
            // work.
            st.DisplayState().get(profile).state = RegistrationDisplayState.NOT_REGISTERED;
            
            control.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);
            
            return null;
        }
        
        
        /**
         * The state is left only on TUNNEL_REG_INIT with tunneling and incoming calls both on, or
         * on TUNNEL_REGISTER_RETRY; registration reports and resets are ignored here.
         */
        public Base OnEvent(RegistrationControl control, int profile, TunnelStateEvent event)
        {
            Base returnState = null;
            try
            {
	            if (event.Id() == EventId.TUNNEL_REG_INIT)
	            {
	            	Log.v(TSM_TAG, "TUNNEL_REG_INIT");

	            	if (control.UsingTunneling(profile) && control.EnabledIncomingCalls(profile))
	            	{
		                returnState = new StateTunnelNotRegistered();
	            	}
	            	
	            }
	            else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
	            {
	            	Log.v(TSM_TAG, "TUNNEL_REGISTER_RETRY");
	                returnState = new StateTunnelRegisterRetry();
	            }
            }
            catch (Exception e)
            {
            	Log.v(TSM_TAG, "StateTunnelInit OnEvent Exception caught for profile = " + profile);
            }
            return returnState;
        }
    }
}
