/*
 * Tracks each profile's registration state as a set of state objects. OnEvent either returns a new
 * state object to move to or returns null when the event causes no move. OnEnter performs the
 * entry actions and always returns null. Most entry actions write the profile's entry in
 * SharedSettings.DisplayState() and report the same value through
 * RegistrationControl.InformObserverOfStatus. Registration errors lead to StateRegisterErrored.
 * Unregister, profile-change and re-register requests pass through StateUnregistering. A
 * background unregister parks the profile in StateBackgroundUnregistered until REG_INIT or
 * PROFILE_CHANGED arrives.
 */
package co.jalrizo.corelib;

/** This class implements the state machine which keeps track of registration states
 * 
 */
public class RSM
{  
  private final static String RSM_TAG = "RSM";

  /**
   * Every state implements both methods. The profile argument selects the entry in
   * SharedSettings.DisplayState() and is passed on to every RegistrationControl call.
   */
  public interface Base
  {
    Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event);
    Base OnEnter(RegistrationControl regControl, int profile);
  }

  public static class StateInit implements Base
  {
    /**
     * Only REG_INIT leaves the initial state, and it goes to StateUnregistered. Any other event
     * returns null.
     */
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
    	Base ret = null;
    	try{
	    	if(event.Id() == EventId.REG_INIT)
	    	{
	    		Log.v(RSM_TAG, "REG_INIT");

	    		ret = new StateUnregistered();
	    	}
    	}catch(Exception e)
    	{
    		Log.v(RSM_TAG,"StateInit OnEvent Exception caught for profile = "+profile);
    	}
    	return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
      Log.v(RSM_TAG, "StateInit enter");
      return null;
    }
  }

  /**
   * Idle state, which decides between NOT_REGISTERED and REGISTERING through
   * RegistrationControl.DetermineRegistration.
   */
  public static class StateUnregistered implements Base
  {
    @Override
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
      Base ret = null;
      try{
	      if(event.Id() == EventId.PROFILE_CHANGED)
	      {
	        Log.v(RSM_TAG,"Profile changed event received  ..");
	
	        ret = new StateUnregistering();
	      }
	      else if(event.Id() == EventId.BACKGROUND_UNREGISTER)
	        ret = new StateBackgroundUnregistered();
	      else if(event.Id() == EventId.UNREGISTER)
	        ret = new StateUnregistering();
	      else if(event.Id() == EventId.REG_INIT)
	      {
	        // REG_INIT repeats the same display-state decision as OnEnter but leaves ret null, so
	        // the profile stays in this state.
	        SharedSettings sharedSettings = SharedSettings.Instance();
	       
	        if(!regControl.DetermineRegistration(profile))
	        {
	          sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.NOT_REGISTERED;
	          regControl.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);

	        }
	        else
	        {
	          sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.REGISTERING;
	          regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTERING, profile);

	        }
	      }
	      else if(event.Id() == EventId.REGISTRATION)
	      {
	        RegistrationDisplayState evState = ((Events.Registration)event).RegDisplayState();
	        if(evState == RegistrationDisplayState.REGISTERED)
	        {
	          Log.v(RSM_TAG, " Registered event received, moving to Registered state...");
	          ret = new StateRegistered();
	        }
	        else if(evState == RegistrationDisplayState.REREGISTER)
	        {
	          Log.v(RSM_TAG, "Re Register event received ...");
	          ret = new StateUnregistering();
	        }
	        else if(evState == RegistrationDisplayState.REGISTER_ERROR)
	        {
	          Log.v(RSM_TAG, "Register Error event received, informing observer and moving to Wait state...");

	          // Example: a 503 error is reported to the observer here and the machine moves to
	          // StateRegisterErrored. Every error code takes the same path.
	          int error = ((Events.Registration)event).Error();
	          regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTER_ERROR, profile,error);

	          if((error==403)||(error==401))
	          {
	            ret = new StateRegisterErrored();
	          }
	          else
	            ret = new StateRegisterErrored();
	        }
	      }
	      else if(event.Id() == EventId.SUBSCRIPTION)
	       {
	         // Subscription events only refresh the notification view and cause no move.
	         regControl.UpdateNotificationView(((Events.SubscriptionEvent)event).Store(),((Events.SubscriptionEvent)event).ProfileId());
	
	       }
      }catch(Exception e)
      {
    	  Log.v(RSM_TAG,"StateUnregistered OnEvent Exception caught for profile = "+profile);
      }

      return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
    	try{
	      Log.v(RSM_TAG, "Entering StateUnregistered ");
	      // Runs before DetermineRegistration, so the push check happens on every entry whichever
	      // display state follows.
	      regControl.CheckContinuousPushRegistered(profile);
	
	      SharedSettings sharedSettings = SharedSettings.Instance();
	      if(!regControl.DetermineRegistration(profile))
	      {
	        sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.NOT_REGISTERED;
	        regControl.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);
	
	      }
	      else
	      {
	        sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.REGISTERING;
	        regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTERING, profile);
	      }
    	}catch(Exception e)
    	{
    		Log.v(RSM_TAG,"StateUnregistered OnEnter Exception caught for profile = "+profile);
    	}
      return null;
    }
  }

  /**
   * Error state. It waits for a registration outcome or a request to leave, and it does not retry
   * by itself.
   */
  public static class StateRegisterErrored implements Base
  {
    /**
     * Static, so one value is shared by every instance of this state and by every profile. The
     * only write in this class sets it back to 0 on REREGISTER.
     */
    private static int mRetry = 0;



    @Override
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
      Base ret = null;
      try{
	      if(event.Id() == EventId.PROFILE_CHANGED)
	      {
	        Log.v(RSM_TAG, "Profile changed event received  reregister..");

	        ret = new StateUnregistering();
	      }
	      else if(event.Id() == EventId.BACKGROUND_UNREGISTER)
	      {
	        ret = new StateBackgroundUnregistered();
	
	      }
	      else if(event.Id() == EventId.UNREGISTER)
	      {
	        ret = new StateUnregistering();
	
	      }
	      else if(event.Id() == EventId.REG_INIT)
	      {
	        ret = new StateUnregistering();
	
	      }
	      else if(event.Id() == EventId.REGISTRATION)
	      {
	        RegistrationDisplayState evState = ((Events.Registration)event).RegDisplayState();
	        if(evState == RegistrationDisplayState.REGISTERED)
	        {
	          Log.v(RSM_TAG, " Registered event received, moving to Registered state...");
	          ret = new StateRegistered();
	        }
	        else if(evState == RegistrationDisplayState.REREGISTER)
	        {
	          Log.v(RSM_TAG, "Re Register event received in REGISTER ERROR state ...");
	          ret = new StateUnregistering();
	          mRetry = 0;
	        }
	        else if(evState == RegistrationDisplayState.REGISTER_ERROR)
	        {
	          Log.v(RSM_TAG, "Register Error event received");
	
	          int error = ((Events.Registration)event).Error();
	          regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTER_ERROR, profile,error);
	
	          // Example: a second 503 received here reloads DNS and stays put. A 403 is only
	          // reported.
	          if(error==503)
	          {
	            regControl.ReloadDNS();
	          }
	
	        }
	
	      }
      }catch(Exception e)
      {
    	  Log.v(RSM_TAG,"StateRegisterErrored OnEvent Exception caught for profile = "+profile);
      }

      return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
      // No try block surrounds this method, so a missing DisplayState entry for the profile makes
      // the exception reach the caller.
      SharedSettings sharedSettings = SharedSettings.Instance();
      Log.v(RSM_TAG, "Entering StateRegisterErrored ");

      // Unlike the other entry actions, this one notifies no observer. The REGISTER_ERROR notice
      // was already sent by the state that moved here.
      sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.REGISTER_ERROR;

      return null;
    }
  }

  public static class StateRegistered implements Base
  {
    @Override
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
      // The checks run in order. A REGISTRATION event whose state is REGISTERED matches none of
      // them, so it reaches the final else and is only logged.
      Base ret = null;
      try{
	      if(event.Id() == EventId.REGISTRATION
	          && ((Events.Registration)event).RegDisplayState() == RegistrationDisplayState.NOT_REGISTERED)
	      {
	        Log.v(RSM_TAG, "Unregistered event received, moving to Unregistered state...");
	        // Losing registration moves to StateUnregistering rather than straight to
	        // StateUnregistered, so OnEnter there calls Unregister first.
	        ret = new StateUnregistering();
	      }
	      else if(event.Id() == EventId.BACKGROUND_UNREGISTER)
	      {
	
	          ret = new StateBackgroundUnregistered();
	
	      }
	      else if(event.Id() == EventId.UNREGISTER)
	      {
	
	          ret = new StateUnregistering();
	
	      }
	      else if(event.Id() == EventId.REGISTRATION
	          && ((Events.Registration)event).RegDisplayState() == RegistrationDisplayState.REGISTER_ERROR)
	      {
	        Log.v(RSM_TAG, "RegisterError event received, moving to Unregistered state...");

	        int error = ((Events.Registration)event).Error();
	        regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTER_ERROR, profile,error);

	        ret = new StateRegisterErrored();
	      }
	      else if(event.Id() == EventId.REGISTRATION
	          && ((Events.Registration)event).RegDisplayState() == RegistrationDisplayState.REREGISTER)
	      {
	        Log.v(RSM_TAG, "Re Register event received in REGISTERED state ...");
	        ret = new StateUnregistering();
	      }
	      else if(event.Id() == EventId.PROFILE_CHANGED)
	      {
	        Log.v(RSM_TAG, "Profile changed event received moving to StateUnregistering...");
	        ret = new StateUnregistering();
	      }
	      else if(event.Id() == EventId.SUBSCRIPTION)
	      {
	        regControl.UpdateNotificationView(((Events.SubscriptionEvent)event).Store(),((Events.SubscriptionEvent)event).ProfileId());
	
	      }
	      else
	      {
	        Log.v(RSM_TAG, "Not interested in event:" + event.Id());
	      }
      }catch(Exception e)
      {
    	  Log.v(RSM_TAG,"StateRegistered OnEvent Exception caught for profile = "+profile);
      }

      return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
      Log.v(RSM_TAG, "Entering StateRegistered ");

      SharedSettings sharedSettings = SharedSettings.Instance();

      sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.REGISTERED;

      regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTERED, profile);

      return null;
    }
  }

  /**
   * Transitional state, entered for every unregister, re-register or profile change. It waits for
   * the server's answer to Unregister.
   */
  public static class StateUnregistering implements Base
  {
    /**
     * Static and shared like mRetry. It is only set to 0 when NOT_REGISTERED arrives.
     */
    private static int mUnregisterRetry = 0;

    @Override
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
      Base ret = null;
      try{
	      if(event.Id() == EventId.REGISTRATION)
	      {
	        if(((Events.Registration)event).RegDisplayState() == RegistrationDisplayState.NOT_REGISTERED)
	        {
	          Log.v(RSM_TAG, "Unregistered event received, moving to Unregistered state...");
	          mUnregisterRetry = 0;
	
	          ret = new StateUnregistered();
	        }
	        else if(((Events.Registration)event).RegDisplayState() == RegistrationDisplayState.REGISTER_ERROR)
	        {
	          Log.v(RSM_TAG, "RegisterError event received, going to StateUnregistered...");
	          int error = ((Events.Registration)event).Error();
	          regControl.InformObserverOfStatus(RegistrationDisplayState.REGISTER_ERROR, profile,error);
	          ret = new StateUnregistered();
	
	        }
	      }
	      else if(event.Id() == EventId.BACKGROUND_UNREGISTER)
	      {
	        ret = new StateBackgroundUnregistered();
	      }
	      else if(event.Id() == EventId.REG_INIT)
	      {
	        ret = new StateUnregistered();
	      }
      }catch(Exception e)
      {
    	  Log.v(RSM_TAG,"StateUnregistering OnEvent Exception caught for profile = "+profile);
      }

      return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
      Log.v(RSM_TAG, "Entering StateUnregistering ");

      SharedSettings sharedSettings = SharedSettings.Instance();

      // The shared display state is set before Unregister is called, and the observer is notified
      // last.
      sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.UNREGISTERING;

      regControl.Unregister(profile);

      regControl.InformObserverOfStatus(RegistrationDisplayState.UNREGISTERING, profile);

      return null;
    }
  }

  /**
   * Reached on a background unregister. Only REG_INIT and PROFILE_CHANGED leave this state, and
   * both go to StateUnregistered. UNREGISTER and REGISTRATION events are ignored here.
   */
  public static class StateBackgroundUnregistered implements Base
  {
    @Override
    public Base OnEvent(RegistrationControl regControl, int profile, RegMachineEvent event)
    {
      Base ret = null;
      try{
	      Log.v(RSM_TAG, "Processing StateBackgroundUnregistered");
	
	      if(event.Id() == EventId.REG_INIT)
	      {
	        Log.v(RSM_TAG, "REG_INIT");
	
	        ret = new StateUnregistered();
	      }
	      else if(event.Id() == EventId.PROFILE_CHANGED)
	      {
	        Log.v(RSM_TAG, "PROFILE_CHANGED");
	
	        ret = new StateUnregistered();
	      }
      }catch(Exception e)
      {
    	  Log.v(RSM_TAG,"StateEnded OnEvent Exception caught for profile = "+profile);
      }

      return ret;
    }

    @Override
    public Base OnEnter(RegistrationControl regControl, int profile)
    {
      Log.v(RSM_TAG, "StateBackgroundUnregistered Entering");

      // AppTerminateRegister is called before the display state becomes NOT_REGISTERED and the
      // observer is notified.
      regControl.AppTerminateRegister(profile);

      SharedSettings sharedSettings = SharedSettings.Instance();

      sharedSettings.DisplayState().get(profile).state = RegistrationDisplayState.NOT_REGISTERED;

      regControl.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);

      return null;
    }
  }
}
