/*
 * Bridges Android call screens and a native SIP and media engine. Request methods turn UI actions
 * into native calls that carry a call id and the conversationManager_ handle. Callback methods
 * called from native code turn engine reports into events sent through BackgroundEngine or into
 * updates of per-call display info. Per-call data sits in two maps keyed by call id: the
 * state-machine map held here and the display map from SessionTalkApp. NewCallResource fills both
 * for a call, and CallStateChanged re-keys both when a forked leg becomes primary. InitLowLevel's
 * video factories use conversationManager_, so SetConversationManager and SetRootEglBase should
 * run before it.
 */
package co.jalrizo.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Message;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.webrtc.CapturerObserver;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSink;

public class CallControl {

  /**
   * Log tag shared by every log line in this class except the recording ones, which log with an
   * empty tag.
   */
  final static private String CALLCONTROL_TAG = "CALL_CONTROL";

  // A list that maps call state machines to IDs
  HashMap<Integer, CallStateMachine.CallBase> mStateMachineList;

  /**
   * One repeating call-duration timer per call id, kept so CallTimerStop can find the timer that
   * CallTimerStart created.
   */
  HashMap<Integer, ResipTimer> mCallTimerList;
  /**
   * Same pattern as mCallTimerList, but for the recording-duration timers started by
   * RecordCallTimerStart.
   */
  HashMap<Integer, ResipTimer> mRecordCallTimerList;

  /**
   * Single timer shared by all calls; non-null only between FullScreenTimerStart and
   * FullScreenTimerStop, and its runnable checks it for null.
   */
  ResipTimer mFullScreenTimer = null;

  public static final String INCALL_INTENT = "co.jalrizo.corelib.action.INCALL_STATE";
  public static final String DISMISS_INCALL_INTENT = "co.jalrizo.corelib.action.DISMISS_INCALL";

  /**
   * Set to true while ProcessEventQueue drains the queue and to false when the queue is empty.
   */
  private boolean mProcessingEvent;
  /**
   * Call id that duration ticks, recording ticks and remote video rendering are aimed at;
   * CallStateChanged moves it when a forked leg replaces the primary call.
   */
  private int mCurrentCallId;
  /**
   * Updated only by DetermineCallState: true on LOCALHOLD or INACTIVE, false on ESTABLISHED or
   * REMOTEHOLD.
   */
  private boolean mOnHold = false;
  private boolean mConferencing = false;
  private NotificationManager mManager;
  private Notification missedNotif;
  /**
   * Static, so the missed-call count is shared by every instance; AddToCallLog raises it for each
   * MISSED entry and ClearMissedCalls resets it.
   */
  private static int mMissedCalls;

  /**
   * Player for the local ring tone; non-null only between a successful StartLocalRinging and
   * StopLocalRinging.
   */
  private MediaPlayer mediaPlayer = null;
  private boolean localPlaying = false;

  private boolean mOnmute = false;

  /**
   * Groups of forked call legs built by ForkedCallReceived; each group records which leg currently
   * owns the shared state machine and display info.
   */
  private ArrayList<CallGroup> mCallGroups;
  // A list of events to process
  private Queue<CallMachineEvent> mEventQueue;

  // A reference to the background service parent class
  private BackgroundEngine mService;

  private  Context appContext_ = null;

  /**
   * Opaque native handle passed as the ref argument of most native calls; it stays 0 until
   * SetConversationManager is called, and some video methods skip their native call while it is 0.
   */
  private long conversationManager_ = 0;

  private EglBase rootEglBase = null;

  /**
   * Only creates the empty maps, list and queue; native state is set up later through
   * SetConversationManager and InitLowLevel.
   */
  CallControl(BackgroundEngine eng) {
    mService = eng;
    mStateMachineList = new HashMap<Integer, CallStateMachine.CallBase>();
    mCallTimerList = new HashMap<Integer, ResipTimer>();
    mRecordCallTimerList = new HashMap<Integer, ResipTimer>();
    mCallGroups = new ArrayList<CallGroup>();
    mEventQueue = new LinkedList<CallMachineEvent>();
  }

  /**
   * Stores the native handle that every later native call receives; methods that read it before
   * this call pass 0.
   */
  public void SetConversationManager(long conv){
    conversationManager_ = conv;
  }

  /**
   * Returns the live list rather than a copy, so callers share the same groups that
   * CallStateChanged and ForkedCallReceived change.
   */
  ArrayList<CallGroup> GetCallGroups() {
    return mCallGroups;
  }


  /**
   * Hands the Android context to native code as a plain Object, through the native InitAppContext.
   */
  public void InitialiseAppContext(Context appContext){

    InitAppContext(appContext);

  }

  public boolean CallMuted() {
    return mOnmute;
  }

  /**
   * Does nothing if a player already exists, so repeated calls do not stack tones; the tone is the
   * bundled incoming.mp3 asset, looped on the voice-call stream.
   */
  public void StartLocalRinging() throws IOException {

    if (mediaPlayer == null) {
      if (localPlaying == false) {
        Log.v(CALLCONTROL_TAG, "Start local ringing");
        try {
          AssetManager am = SessionTalkApp.getContext().getApplicationContext().getAssets();
          AssetFileDescriptor afd = am.openFd("incoming.mp3");
          mediaPlayer = new MediaPlayer();
          // The asset is read through its file descriptor, offset and length, because an asset
          // file sits inside the APK and has no path of its own.
          mediaPlayer.setDataSource(afd.getFileDescriptor(),
              afd.getStartOffset(),
              afd.getLength());
          mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
          mediaPlayer.setLooping(true);
          mediaPlayer.prepare();
          mediaPlayer.start();
          if (mediaPlayer != null) {
            localPlaying = true;
          }
        } catch (IOException e) {
          // On an IOException the half-built player is released and cleared, so a later
          // StartLocalRinging can try again from scratch.
          if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
          }

        }
      }

    }
  }

  /**
   * Stops and frees the player only if StartLocalRinging completed; clearing both fields lets the
   * next StartLocalRinging create a fresh player.
   */
  public void StopLocalRinging() {


    if (mediaPlayer != null) {
      if (localPlaying == true) {
        Log.v(CALLCONTROL_TAG, "Stop local ringing");
        mediaPlayer.stop();
        mediaPlayer.release();
        mediaPlayer = null;
        localPlaying = false;
      }
    }
  }

  public void SetRootEglBase(EglBase eglbase){
    rootEglBase = eglbase;
  }

  /**
   * Order matters: InitVars(conv) prepares native state before InitAndroidObjects, and the video
   * factories come last. They are registered with conversationManager_, not conv, so
   * SetConversationManager should run first. Exceptions are swallowed, so a failure anywhere
   * leaves the later steps undone without any signal to the caller.
   */
  public void InitLowLevel(long conv){

    try {

      InitVars(conv);

      mService.InitAndroidObjects();

      if (SharedSettings.Instance().UserPrefs().enableGlobalVideo) {
        // Each factory is built in its own try so a failure in one, such as rootEglBase still
        // being null, does not prevent the other from being tried; a factory that stayed null is
        // never passed to native code.
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = null;
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = null;

        try {
          defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(
              rootEglBase.getEglBaseContext());
        } catch (Exception e) {

        }
        if (defaultVideoDecoderFactory != null) {
          InitVideoDecoderFactory(conversationManager_, defaultVideoDecoderFactory);
        }

        try {
          // WebRTC's encoder factory takes the shared EGL context and two hardware-encoder flags;
          // here the first flag is true and the second false.
          defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(
              rootEglBase.getEglBaseContext(), true, false);
        } catch (Exception e) {

        }
        if (defaultVideoEncoderFactory != null) {
          InitVideoEncoderFactory(conversationManager_, defaultVideoEncoderFactory);
        }
      }
    }catch (Exception e){

    }
  }

  public boolean HoldState() {
    return mOnHold;
  }

  public boolean Conferencing() {
    return mConferencing;
  }

  public void SetConferencing(boolean confStatus) {
    mConferencing = confStatus;
  }

  /**
   * Registers a call in both maps under the same id: the state-machine slot is left null until
   * ProcessEvent first sees an event for it, and the display info is what timers, recording and
   * observers read later.
   */
  public void NewCallResource(int callId, CallDisplayInfo callInfo) {
    Log.v(CALLCONTROL_TAG, "Adding new call" + callId);
    mStateMachineList.put(callId, null);
    // The display map belongs to SessionTalkApp, so this entry is visible to any code that reads
    // that map.
    CallDisplayList().put(callId, callInfo);

    SessionTalkLifeCycleObserver.SetCallActive(true);
  }


  public void SetCurrentCall(int callId) {
    mCurrentCallId = callId;
  }

  public int GetCurrentCallId() {
    return mCurrentCallId;
  }

  /**
   * Returns the map held by SessionTalkApp itself, not a copy, so puts and removes here change it
   * for all readers.
   */
  public HashMap<Integer, CallDisplayInfo> CallDisplayList() {

    return SessionTalkApp.CallDisplayList();
  }

  public HashMap<Integer, CallStateMachine.CallBase> StateMachineList() {
    return mStateMachineList;
  }

  /**
   * The runnable keeps the display info found at start time, so NewCallResource must have
   * registered callId first; otherwise run() fails on a null mInfo. Each tick adds one to count,
   * and the rollovers at 60 treat ticks as seconds.
   */
  public void CallTimerStart(int callId) {
    Log.v(CALLCONTROL_TAG, "CallTimerStart for callId" + callId);
    class CallRunnable implements Runnable {

      int mCallid = -1;
      CallDisplayInfo mInfo = null;

      CallRunnable(int timerId) {
        mCallid = timerId;
        mInfo = CallDisplayList().get(mCallid);
      }

      public void run() {

        mInfo.count++;
        // Example: count 59 goes to 60 on the next tick, so minutes goes up by one and count goes
        // back to 0; minutes rolls into hours the same way.
        if (mInfo.count == 60) {
          mInfo.minutes++;
          mInfo.count = 0;
        }

        if (mInfo.minutes == 60) {
          mInfo.hours++;
          mInfo.minutes = 0;
        }

        mInfo.seconds = mInfo.count;

        // Every call keeps counting, but only the current call's time is posted to the in-call
        // handler, so the screen shows one clock.
        if (mCallid == GetCurrentCallId()) {
          if (mService.IncallHandler() != null) {
            Message msg = mService.IncallHandler().obtainMessage();
            msg.obj = mInfo;

            mService.IncallHandler().sendMessage(msg);
          }
        }
      }
    }

    ResipTimer timer = new ResipTimer(1000, new CallRunnable(callId));
    timer.start();

    mCallTimerList.put(callId, timer);
  }

  /**
   * Stops the timer, but its map entry stays in place; a later CallTimerStart for the same id
   * replaces that entry.
   */
  public void CallTimerStop(int callId) {
    Log.v(CALLCONTROL_TAG, "CallTimerStop for callId" + callId);
    ResipTimer callTimer = mCallTimerList.get(callId);
    if (callTimer != null) {
      callTimer.stop();
    }
  }

  /**
   * Mirrors CallTimerStart using the separate record* counters, so recording time counts from when
   * recording started, not from the start of the call.
   */
  public void RecordCallTimerStart(int callId) {
    Log.v(CALLCONTROL_TAG, "RecordCallTimerStart for callId" + callId);
    class RecordCallRunnable implements Runnable {

      int mCallid = -1;
      CallDisplayInfo mInfo = null;

      RecordCallRunnable(int timerId) {
        mCallid = timerId;
        mInfo = CallDisplayList().get(mCallid);
      }

      public void run() {

        mInfo.recordCount++;
        if (mInfo.recordCount == 60) {
          mInfo.recordMinutes++;
          mInfo.recordCount = 0;
        }

        if (mInfo.recordMinutes == 60) {
          mInfo.recordHours++;
          mInfo.recordMinutes = 0;
        }

        mInfo.recordSeconds = mInfo.recordCount;

        if (mCallid == GetCurrentCallId()) {
          if (mService.RecordCallHandler() != null) {

            Message msg = mService.RecordCallHandler().obtainMessage();
            msg.obj = mInfo;

            mService.RecordCallHandler().sendMessage(msg);
          }
        }
      }
    }

    ResipTimer timer = new ResipTimer(1000, new RecordCallRunnable(callId));
    timer.start();

    mRecordCallTimerList.put(callId, timer);
  }

  public void RecordCallTimerStop(int callId) {
    Log.v(CALLCONTROL_TAG, "RecordCallTimerStop for callId" + callId);
    ResipTimer callRecordTimer = mRecordCallTimerList.get(callId);
    if (callRecordTimer != null) {

      callRecordTimer.stop();

    }
  }

  /**
   * Starts at most one 10000-period timer; a second call while a timer exists changes nothing.
   */
  public void FullScreenTimerStart() {

    Log.v(CALLCONTROL_TAG, "FullScreenTimerStart for callId");

    class FullScreenRunnable implements Runnable {

      public void run() {


        // A tick that runs after FullScreenTimerStop has cleared the field posts nothing, so a
        // late tick cannot bring back full-screen behaviour.
        if (mFullScreenTimer != null) {

          if (mService.FullScreenHandler() != null) {

            Message msg = mService.FullScreenHandler().obtainMessage();

            // The message has no payload; the handler reacts only to its arrival.
            mService.FullScreenHandler().sendMessage(msg);
          }
        }
      }
    }

    if (mFullScreenTimer == null) {

      mFullScreenTimer = new ResipTimer(10000, new FullScreenRunnable());
      mFullScreenTimer.start();
    }
  }

  public void FullScreenTimerStop() {

    Log.v(CALLCONTROL_TAG, "FullScreenTimerStop for callId");

    if (mFullScreenTimer != null) {

      mFullScreenTimer.stop();

      mFullScreenTimer = null;

    }

  }

  /**
   * Gives state machines and other helpers access to the owning BackgroundEngine.
   */
  public BackgroundEngine Service() {
    return mService;
  }

  // Process pending call events

  public void ProcessEventQueue() {
    // Each event is removed before it is processed, and any exception is only logged, so one
    // failing event cannot stall the events behind it.
    mProcessingEvent = true;
    while (!mEventQueue.isEmpty()) {
      try {
        // Get the first event in the queue
        Log.v(CALLCONTROL_TAG, "Process event ");
        CallMachineEvent evt = mEventQueue.element();
        // Remove this first element from the queue
        mEventQueue.remove();
        // Cause state machines to process an event
        ProcessEvent(evt);
      } catch (Exception ex) {
        Log.v(CALLCONTROL_TAG, "Engine exception");
      }
    }
    mProcessingEvent = false;
  }

  /**
   * Looks for the event's call id among the registered keys; events for ids never registered
   * through NewCallResource are dropped with no effect.
   */
  public void ProcessEvent(CallMachineEvent event) {
    Log.v(CALLCONTROL_TAG, "ProcessEvent");
    // Get the callID from the event
    int eventCallId = event.CallId();

    // Try to find the corresponding state machine from its ID
    Iterator<Integer> it = mStateMachineList.keySet().iterator();
    Log.v(CALLCONTROL_TAG, "State machine size = " + mStateMachineList.size());
    boolean found = false;
    int stateMachineCallId = -1;
    while (it.hasNext() && !found) {
      stateMachineCallId = it.next();
      if (stateMachineCallId == eventCallId) {
        found = true;
      }
    }

    if (found) {
      // A null slot is the placeholder left by NewCallResource; the first event for a call creates
      // its StateIdle machine here.
      if (mStateMachineList.get(stateMachineCallId) == null) {
        mStateMachineList
            .put(stateMachineCallId, new CallStateMachine.StateIdle());

      }
      // Get the machine from the ID and cause a state change
      CallStateMachine.CallBase nextState = mStateMachineList.get(
          stateMachineCallId).OnEvent(this, stateMachineCallId,
          event);

      // OnEvent returns the next state or null. Each new state is stored, then its OnEnter may
      // return yet another state, so transitions can chain until one returns null.
      while (nextState != null) {
        mStateMachineList.put(stateMachineCallId, nextState);
        nextState = mStateMachineList.get(stateMachineCallId).OnEnter(this,
            stateMachineCallId);
      }
    }

  }

  /////////Video Layout Control/////////////////


  public void SetRenderView(VideoSink renderer){
    // Passes the local render sink to native code together with the manager handle.
    SetNativeRenderView(conversationManager_,renderer);
  }

  public void SetLocalEglContext(EglBase.Context eglcontext){
    SetNativeLocalEglContext(eglcontext);
  }

  public void SetRemoteEglContext(EglBase.Context eglcontext){
    SetNativeRemoteEglContext(eglcontext);
  }

  public void SetRenderRemoteView(VideoSink renderer){

    // The remote view always goes to the current call, so SetCurrentCall must already point at the
    // call whose video should show.
    int callid = GetCurrentCallId();

    SetNativeRemoteRenderView(conversationManager_,callid,renderer);
  }

  ////////Calls ///////////////////////////////

  //////Outgoing Calls//////////////////////

  public boolean MakeOutgoingCall(String dest, int callId) {
    // Builds a SIP URI from dest. The display info must already exist for callId, since its
    // profile choice is read at once; a missing entry throws here.
    Log.v(CALLCONTROL_TAG, "MakeOutgoingCall" + dest);

    CallDisplayInfo callDisplayInfo = CallDisplayList().get(callId);
    String sipRequest = null;

    SharedSettings settings = SharedSettings.Instance();
    Profile activeProfile = null;
    // A call can be pinned to a specific profile through useThisProfile; otherwise the active
    // profile supplies the domain.
    if (callDisplayInfo.useThisProfile) {
      activeProfile = settings.GetProfile(callDisplayInfo.profileId);

    } else {
      activeProfile = settings.ActiveProfile();

    }

    if (dest.contains("@")) {
      // A destination shorter than four characters, such as "a@b", is compared whole.
      String sipString = dest.substring(0, Math.min(4, dest.length()));
      // Full addresses gain a "sip:" prefix unless they already start with one in any case:
      // "bob@host" becomes "sip:bob@host", while "SIP:bob@host" is sent as given.
      if (!sipString.equalsIgnoreCase("sip:")) {
        String protocol = "sip:";

        String transport = activeProfile.Transport;
        if (transport.equals("TLS")) {
        }
        sipRequest = protocol + dest;

      } else {
        sipRequest = dest;
      }
    } else {
      String protocol = "sip:";
      String transport = activeProfile.Transport;
      if (transport.equals("TLS")) {
      }
      sipRequest = protocol + dest;
      sipRequest = sipRequest + "@";
      if (!activeProfile.Subdomain.equals("") && !activeProfile.Domain.equals("")) {
        String subDomain = activeProfile.Subdomain;
        String domain = activeProfile.Domain;
        sipRequest = sipRequest + subDomain + "." + domain;
      } else if (!activeProfile.Subdomain.equals("")) {
        String subDomain = activeProfile.Subdomain;
        sipRequest = sipRequest + subDomain;
      }else {
        String domain = activeProfile.Domain;
        sipRequest = sipRequest + domain;
      }
      Log.v(CALLCONTROL_TAG, "Sending Invite to add " + sipRequest);
    }

    // Stored so the call log can later group calls by this exact URI.
    callDisplayInfo.sipAddress = sipRequest;

    callDisplayInfo.code = -1;

    // Echo cancellation follows the user preference for every outgoing call; the second argument
    // to EnableEcho is always 0 here.
    if (settings.UserPrefs().echoCancellation){
      EnableEcho(1,0, conversationManager_);
    }else{
      EnableEcho(0,0, conversationManager_);
    }

    // Returns whatever the native MakeCall reports; callers get false when the engine did not
    // start the call.
    if (!MakeCall(sipRequest, callId, conversationManager_)) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Lets the echo setting change during a call using the same EnableEcho arguments as
   * MakeOutgoingCall.
   */
  public void SetEchoMode(boolean on){
    if (on){
      EnableEcho(1,0, conversationManager_);
    }else{
      EnableEcho(0,0, conversationManager_);
    }
  }

  /**
   * Merging and splitting are done entirely in native code; no Java-side call group or map changes
   * here.
   */
  public void MergeCall(int mergingCallId) {
    Log.v(CALLCONTROL_TAG, "MergeCall" + mergingCallId);

    MergeNativeCall(mergingCallId,conversationManager_);
  }

  public void SplitCall(int splittingCallId) {
    Log.v(CALLCONTROL_TAG, "SplitCall" + splittingCallId);

    SplitNativeCall(splittingCallId,conversationManager_);
  }

  /**
   * CancelCall is used before a call is answered and EndEstablishedCall after, matching the two
   * separate native entry points.
   */
  public void EndCall(int callId) {

    CancelCall(callId, conversationManager_);
  }

  public void EndEstablishedCall(int callId) {

    EndNativeCall(callId, conversationManager_);
  }

  public void Hold(int callId) {

    HoldNativeCall(callId, conversationManager_);
  }

  public void UnHold(int callId) {

    UnholdNativeCall(callId, conversationManager_);
  }

  public void AcceptCall(int callId) {
    AnswerNativeCall(callId, conversationManager_);
  }

  public void DeclineCall(int callId) {
    RejectNativeCall(callId, conversationManager_);
  }

  /**
   * Keeps mOnmute in step with what is sent to native code, which takes 1 for mute and 0 for
   * unmute; CallMuted reports this flag.
   */
  public void MuteCall(boolean mute, int callId) {

    if (mute == true && mOnmute == false) {
      mOnmute = true;
      MuteCall(1, callId, conversationManager_);
    } else {
      mOnmute = false;
      MuteCall(0, callId, conversationManager_);
    }
  }

  public void SendProvisionalResponse(int callId) {
    SendProvisionalResponseNative(callId, conversationManager_);
  }

  /**
   * Builds the refer target with the same URI rules as MakeOutgoingCall; attended and
   * replaceCallId go to native code unchanged.
   */
  public void Refer(String referTo, int callId, boolean attended,
                    int replaceCallId) {
    Log.v(CALLCONTROL_TAG, "Referring Call" + referTo);

    String sipRequest = null;
    CallDisplayInfo callDisplayInfo = CallDisplayList().get(callId);

    SharedSettings settings = SharedSettings.Instance();
    Profile activeProfile = null;
    if (callDisplayInfo.useThisProfile) {
      activeProfile = settings.GetProfile(callDisplayInfo.profileId);

    } else {
      activeProfile = settings.ActiveProfile();

    }

    if (referTo.contains("@")) {
      String sipString = referTo.substring(0, Math.min(4, referTo.length()));
      if (!sipString.equalsIgnoreCase("sip:")) {
        String protocol = "sip:";

        String transport = activeProfile.Transport;
        if (transport.equals("TLS")) {
        }
        sipRequest = protocol + referTo;
      } else {
        sipRequest = referTo;
      }
    } else {
      String protocol = "sip:";
      String transport = activeProfile.Transport;
      if (transport.equals("TLS")) {
      }
      sipRequest = protocol + referTo;
      sipRequest = sipRequest + "@";
      if (!activeProfile.Subdomain.equals("") && !activeProfile.Domain.equals("")) {
        String subDomain = activeProfile.Subdomain;
        String domain = activeProfile.Domain;
        sipRequest = sipRequest + subDomain + "." + domain;
      } else if (!activeProfile.Subdomain.equals("")){
        String subDomain = activeProfile.Subdomain;
        sipRequest = sipRequest + subDomain;
      } else {
        String domain = activeProfile.Domain;
        sipRequest = sipRequest + domain;
      }
      Log.v(CALLCONTROL_TAG, "Sending refer to add " + sipRequest);
    }

    // Clears the stored response code before the refer, as MakeOutgoingCall does before placing a
    // call.
    callDisplayInfo.code = -1;

    ReferCall(sipRequest, callId, attended, replaceCallId, conversationManager_);
  }

  /**
   * Maps the call profile's DTMF setting to the native mode: Inband 0, rfc2833 1, SIP INFO 2. An
   * unknown name or a missing display entry sends -1.
   */
  public void SendInCallDTMF(int callId, int digit) {

    SharedSettings settings = SharedSettings.Instance();

    CallDisplayInfo callDisplayInfo = CallDisplayList().get(callId);

    int dtmfMode = -1;
    if (callDisplayInfo != null) {
      // Reads the profile by the call's profileId rather than the active profile, so each call
      // keeps its own account's DTMF mode.
      String mode = settings.GetProfile(callDisplayInfo.profileId).DTMFMode;


      if (mode.equals("Inband")) {
        dtmfMode = 0;
      } else if (mode.equals("rfc2833")) {
        dtmfMode = 1;
      } else if (mode.equals("SIP INFO")) {
        dtmfMode = 2;
      }
    }

    SendDtmfChar(callId, digit, dtmfMode, conversationManager_);
  }

  public void StopDtmfChar(int callId) {

    StopSendingDtmf(callId, conversationManager_);
  }

  /**
   * Returns the first other key found in the display map, or -1 when this is the only call.
   * HashMap gives no fixed order, so with three or more calls any other call may come back.
   */
  public int GetAlternateCall(int currentCallId) {
    Iterator<Integer> it = CallDisplayList().keySet().iterator();
    while (it.hasNext()) {
      int currentId = it.next();
      if (currentId != currentCallId) {
        return currentId;
      }
    }
    return -1;
  }

  /**
   * Restarts recording into the same file only when the call is still marked recording but the
   * record button is off, the state that StopCallRecording leaves behind. A fresh call with no
   * file name is ignored.
   */
  public void ResumeCallRecording(int callId) {

    CallDisplayInfo info = CallDisplayList().get(callId);

    if (info != null) {

      if (info.mp3FileName != null){

        if (info.recording && !info.recordBtnActive) {

          RecordCallTimerStart(callId);

          String recordFile = info.mp3FileName;

          StartRecording(recordFile, callId, conversationManager_);

          info.mp3FileName = recordFile;
          info.mp3File = false;
          info.recordBtnActive = true;
          info.recording = true;
        }
      }
    }

  }

  /**
   * Starts the recording timer before native recording begins, so the two share a start point. The
   * file name is built from the date pattern, the call id and the called party, for example
   * dd_MM_yy_7_X.wav for call 7 with party X.
   */
  public void StartCallRecording(int callId) {

    CallDisplayInfo info = CallDisplayList().get(callId);

    if (info != null) {

      RecordCallTimerStart(callId);

      Log.v("", "RecordCallTimerStart callId = " + callId);


      Calendar c = Calendar.getInstance();
      SimpleDateFormat date = new SimpleDateFormat("dd_MM_yy");
      String formattedDate = date.format(c.getTime());

      formattedDate = formattedDate + "_";
      formattedDate = formattedDate + callId;
      formattedDate = formattedDate + "_";
      formattedDate = formattedDate + info.calledPartyString;

      formattedDate = formattedDate + ".wav";

      // Files go under the appdata folder of the app's external files directory; see
      // getRecordingStorageDir.
      String recordFile = getRecordingStorageDir("appdata").getAbsolutePath() + "/" + formattedDate;

      StartRecording(recordFile, callId, conversationManager_);

      info.mp3FileName = recordFile;
      // mp3File stays false while recording runs; CloseRecordAudio sets it true once the file is
      // finished, and AddToCallLog copies that flag into the log entry.
      info.mp3File = false;
      info.recordBtnActive = true;
      info.recording = true;

    }
  }

  /**
   * Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
   */
  public boolean isExternalStorageWritable() {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      return true;
    }
    return false;
  }

  /**
   * File.mkdirs also returns false when the folder already exists, so this error is logged on
   * every call after the first, yet the returned File is still usable.
   */
  public File getRecordingStorageDir(String dirName) {
    // Get the directory under the app's external files directory.
    File file = new File(SessionTalkApp.getContext().getExternalFilesDir(""), dirName);

    if (!file.mkdirs()) {
      Log.e("", "Directory not created");
    }
    return file;
  }

  /**
   * Marks recording as over and, if a file was started, flags it as finished and tells native code
   * to close it; calls that never recorded only get recording set to false.
   */
  public void CloseRecordAudio(int callId) {

    CallDisplayInfo info = CallDisplayList().get(callId);

    if (info != null) {

      info.recording = false;

      if (info.mp3FileName != null) {

        info.mp3File = true;

        EndCallRecording(callId);
      }
    }

  }

  /**
   * Acts only while the record button is active and leaves info.recording unchanged, which is what
   * lets ResumeCallRecording continue into the same file.
   */
  public void StopCallRecording(int callId, boolean endCall) {

    CallDisplayInfo info = CallDisplayList().get(callId);

    if (info != null) {

      if (info.recordBtnActive) {

        RecordCallTimerStop(callId);
        Log.v("", "RecordCallTimerStop callId = " + callId);


        // endCall goes to native code as its onHold parameter.
        StopRecording(callId, endCall, conversationManager_);

        info.recordBtnActive = false;
      }
    }
  }

  public void EndCallRecording(int callId) {


    NativeEndRecording(callId, conversationManager_);
  }

  public void TargetRefreshCall(int callId) {
    TargetRefreshNative(callId, conversationManager_);
  }

  /**
   * Skipped while the native handle is still 0, since no manager exists yet.
   */
  public void AdjustSendVideoCodecs(boolean on){

    if (conversationManager_!=0) {
      NativeAdjustSendVideoCodecs(on, conversationManager_);
    }
  }

  ////////Video/////////////////////////////////

  public void SetVideoEnable(boolean on){

    SetNativeVideoEnable(on);
  }

  public void SetVideoQuality(int quality){

    SetNativeVideoQuality(quality);
  }

  public void CheckVideoPermissions(){
  }

  /**
   * Turns local and remote rendering on or off separately in native code.
   */
  public void EnableRendering(boolean loc, boolean rem){

    NativeEnableRendering(loc,rem, conversationManager_);
  }

  public void CheckRenderRate(int callId){
    CheckVideoRenderRate(callId, conversationManager_);
  }

  /**
   * Both arguments go straight to native code, which decides what to send for the call.
   */
  public void SendVideoForCall(boolean onhold, int callId){

    NativeSendVideoForCall(onhold,callId, conversationManager_);
  }

  public void RemoveVideo(int localId){

    NativeRemoveVideo(localId, conversationManager_);
  }

  public void AddVideo(int localId){

    NativeAddVideo(localId,conversationManager_);
  }

  public void SetEngineBackCamera(){
    NativeSetEngineBackCamera();
  }

  //////////////Callbacks from C++//////////////////////

  public void CallEndedBroadcast() {

    // Called from native code; any exception, such as a missing call-state handler, is swallowed
    // so it never reaches the native caller.
    try {
      Log.v(CALLCONTROL_TAG, "CallEndedBroadcast " );
      mService.CallStateHandler().EndedBroadcast();

    }catch (Exception e){

    }
  }

  /**
   * Called from native code. A profile matches when its ProfileId equals transId or its push id
   * list holds transId; the caller-id event is sent only if some profile matched.
   */
  public void UpdateCallerId(String userName,String userAddress,String stringName,int transId,int callId) {

    try {
      SharedSettings settings = SharedSettings.Instance();
      Profile stackProfile = null;
      for (Profile p : settings.SipAccounts()) {
        boolean gotPushProfId = false;
        for (int i : p.PushProfileIdList){
          if (i == transId){
            gotPushProfId = true;
          }
        }
        if (p.ProfileId == transId || gotPushProfId == true) {
          stackProfile = p;
          break;
        }
      }

      if (stackProfile !=null){

        Events.CallerIdUpdateEvent evt = new Events.CallerIdUpdateEvent(userName,userAddress,stringName,transId, callId);

        mService.SendCallEvent(evt);
      }

    }catch (Exception e){

    }
  }

  /**
   * Registers the incoming call and then posts the event, so the display info exists before any
   * state machine handles it. If no profile matches transId, stackProfile stays null, the first
   * read of it throws, and the catch drops the call without an event.
   */
  public void IncomingCall(String userName,String userAddress,String stringName,int transId,int callId, String callIdTag, boolean pushCall) {

    try {
      SharedSettings settings = SharedSettings.Instance();
      Profile stackProfile = null;
      for (Profile p : settings.SipAccounts()) {
        boolean gotPushProfId = false;
        for (int i : p.PushProfileIdList){
          if (i == transId){
            gotPushProfId = true;
          }
        }
        if (p.ProfileId == transId || gotPushProfId == true) {
          stackProfile = p;
          break;
        }
      }
      String regbarUser = stackProfile.Username;
      String stringLabel = stackProfile.AccountName;

      CallDisplayInfo info = new CallDisplayInfo();
      // profileId keeps the id the engine reported, which may be a push id, while pushOrigProfId
      // keeps the matched profile's own id.
      info.profileId = transId;
      info.pushCall = pushCall;
      info.pushOrigProfId = stackProfile.ProfileId;
      info.callIdTag = callIdTag;
      info.startDate = new Date();
      info.callId = callId;

      mService.callLevelControl().NewCallResource(callId, info);

      Events.IncomingCallEvent evt = new Events.IncomingCallEvent(userName, stringName,
          stringLabel, callId, regbarUser, transId, userAddress);

      mService.SendCallEvent(evt);
    }catch (Exception e){

    }
  }

  /**
   * Clears the whole push id list of every profile that contains profileId, not only that one
   * entry.
   */
  public void ClearPushProfiles(int profileId) {

    for (Profile p : SharedSettings.Instance().SipAccounts()) {
      boolean gotPushProfId = false;
      for (int i : p.PushProfileIdList){
        if (i == profileId){
          gotPushProfId = true;
        }
      }
      if (gotPushProfId) {
        p.PushProfileIdList.clear();
      }
    }
  }

  /**
   * Unregisters push for blocked registrations, then posts a registration init event for
   * profileId; failures are swallowed.
   */
  public void SyncBlockedRegPushAccounts(int profileId){
    try {

      mService.Control().PushUnregisterBlockedReg();

      Events.RegInitEvent evt = new Events.RegInitEvent(profileId);

      mService.SendRegistrationEvent(evt);

    }catch (Exception e) {

    }

  }

  /**
   * Forwards a refer received from native code to the event pipeline; no call map changes here.
   */
  public void ReferReceived(String userName,String userAddress,String stringName,int callId) {

    Events.ReferEvent evt = new Events.ReferEvent(userName,userAddress, stringName,callId);

    mService.SendCallEvent(evt);

  }

  /**
   * Turns the engine's codec name into a display label: PCMU becomes G711U and PCMA becomes G711A,
   * the others keep their names, and unknown or null names become UNKNOWN. The rate is stored in
   * every case where the call exists.
   */
  public void CodecsRecvObserver(String codec, int callId, int rate) {
    Log.v(CALLCONTROL_TAG, "Received codec type  " + codec);

    CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(callId);

    if ((info != null) && (codec != null)) {

      if (codec.equals("PCMU")) {
        info.codecDisplayrecv = "G711U";

      } else if (codec.equals("PCMA")) {
        info.codecDisplayrecv = "G711A";

      } else if (codec.equals("G722")) {
        info.codecDisplayrecv = "G722";
      } else if (codec.equals("ILBC")) {
        info.codecDisplayrecv = "iLBC";
      } else if (codec.equals("GSM")) {
        info.codecDisplayrecv = "GSM";
      } else if (codec.equals("G729")) {
        info.codecDisplayrecv = "G729";
      } else {
        info.codecDisplayrecv = "UNKNOWN";
      }

      info.recvrate = rate;
    }else if (info != null){
      info.codecDisplayrecv = "UNKNOWN";
      info.recvrate = rate;
    }
  }

  public void CodecsSendObserver(String codec,int callId, int encode) {

    Log.v(CALLCONTROL_TAG, "Send codec type  " + codec);

    CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(callId);

    if ((info != null) && (codec != null)) {

      // When the send codec is G729 and the config enables G729 and sessioncloud, the user is
      // reported to the cloud function addG729user in the background. The result is ignored and
      // the call goes on whatever happens.
      if (codec.equals("G729")){
        Config appConfig = SharedSettings.Instance().GetConfig();
        if (appConfig.useG729 && appConfig.sessioncloud) {
          Profile activeProfile = SharedSettings.Instance().GetProfile(
              info.profileId);
          HashMap<String, Object> params = new HashMap<String, Object>();
          params.put("username", activeProfile.Username);
          params.put("cloudid", appConfig.cloudid);

          params.put("classtype", SessionTalkApp.getContext().getApplicationContext().getString(R.string.sessioncloud_type));

          ParseCloud.callFunctionInBackground("addG729user", params,
              new FunctionCallback<ParseObject>() {
                public void done(ParseObject result, ParseException e) {

                }
              });

        }
      }

      // Same label mapping as CodecsRecvObserver, applied to the send side.
      if (codec.equals("PCMU")) {
        info.codecDisplaysend = "G711U";

      } else if (codec.equals("PCMA")) {
        info.codecDisplaysend = "G711A";

      } else if (codec.equals("G722")) {
        info.codecDisplaysend = "G722";
      } else if (codec.equals("ILBC")) {
        info.codecDisplaysend = "iLBC";
      } else if (codec.equals("GSM")) {
        info.codecDisplaysend = "GSM";
      } else if (codec.equals("G729")) {
        info.codecDisplaysend = "G729";
      } else {
        info.codecDisplaysend = "UNKNOWN";
      }
      info.sendrate = encode;
    }else if (info != null){

      info.codecDisplaysend = "UNKNOWN";
      info.sendrate = encode;
    }
  }


  /**
   * Called from native code with a raw state number. For established, hold or inactive states, a
   * forked leg that differs from its group's primary call takes over the primary's state machine
   * and display info.
   */
  public void CallStateChanged(int currentState, int callId, int code, boolean videoActive,boolean sendingVideo,boolean answeredElsewhere){

    CallDisplayState state = ConvertNativeToDisplayState(currentState);

    // Check tagging against call groups to determine primary call
    if (state == CallDisplayState.ESTABLISHED || state == CallDisplayState.REMOTEHOLD || state == CallDisplayState.LOCALHOLD || state == CallDisplayState.INACTIVE) {
      boolean tagged = false;
      Iterator<CallGroup> it = mCallGroups.iterator();
      while (it.hasNext() && !tagged) {
        Log.v(CALLCONTROL_TAG,"CallStateChanged checking call groups");
        CallGroup grp = it.next();
        if (grp.mGroup.contains(callId)) {

          // Example: group {10, 11} with primary 10; when 11 becomes established, the state
          // machine and display info move from key 10 to key 11, the group's primaryCall becomes
          // 11, and the current call id moves to 11 if it was 10.
          if (callId != grp.primaryCall) {
            Log.v(CALLCONTROL_TAG,"Tagged established call " + callId + "not sames as primary call" + grp.primaryCall);
            if (mService.callLevelControl().GetCurrentCallId() == grp.primaryCall) {
              mService.callLevelControl().SetCurrentCall(callId);
            }
            // Now rekey the state machine for the new call group primary call
            CallStateMachine.CallBase stateVal = mStateMachineList.get(grp.primaryCall);
            mStateMachineList.put(callId, stateVal);
            mStateMachineList.remove(grp.primaryCall);
            CallDisplayInfo displayInfo = CallDisplayList().get(grp.primaryCall);
            CallDisplayList().put(callId,displayInfo);
            CallDisplayList().remove(grp.primaryCall);
            grp.primaryCall = callId;
          }
          // Stops the search after the first group that holds callId, so a leg is re-keyed once
          // even if it appears in more than one group.
          tagged = true;
        }
      }
    }

    Log.v(CALLCONTROL_TAG, "CallStateChanged " + state.toString() + "for callId" + callId);
    // The event carries the id after any re-keying, so state machines find the moved entry.
    Events.CallStateChange evt = new Events.CallStateChange(state, callId, code, "", videoActive, sendingVideo, answeredElsewhere);

    mService.SendCallEvent(evt);

    CallDisplayInfo info = CallDisplayList().get(callId);

    // answeredElsewhere is saved after the event is posted; when true, the call-log direction and
    // end text are replaced with the answered-elsewhere values.
    if (info != null){
      info.answeredElsewhere = answeredElsewhere;
      if (answeredElsewhere){
        info.callDirection = CallType.ANSWERED_ELSEWHERE;
        info.endCallState = SessionTalkApp.getContext().getString(R.string.answeredElsewhere);
      }
    }

  }


  /**
   * Like CallStateChanged but carries a name, number and ring flag for alert states, with no
   * call-group handling; exceptions are swallowed.
   */
  public void CallStateChangedAlert(String name,String number,int nativeState,int callId,int code, boolean ring){

    try {
      CallDisplayState state = ConvertNativeToDisplayState(nativeState);

      Log.v(CALLCONTROL_TAG, "CallStateChangedAlert " + state.toString() + "for callId" + callId);
      Events.CallStateChangeAlert evt = new Events.CallStateChangeAlert(state, callId, code, "", name, number, ring);

      mService.SendCallEvent(evt);
    }catch (Exception e){

    }


  }

  /**
   * Adds forkCallId to the group that already holds primCallId, or starts a new group of both legs
   * with primCallId as primary.
   */
  public void ForkedCallReceived(int primCallId,int forkCallId){

    Log.v(CALLCONTROL_TAG, " Forked call received ");

    boolean found = false;
    Iterator<CallGroup> it = mCallGroups.iterator();
    while (it.hasNext() && !found) {
      CallGroup grp = it.next();
      if (grp.mGroup.contains(primCallId)) {
        Log.v(CALLCONTROL_TAG, " Add to existing forked call set ");
        grp.mGroup.add(forkCallId);
        found = true;
      }

    }
    if (!found){
      Log.v(CALLCONTROL_TAG, " Add new forked call ");
      CallGroup grp = new CallGroup(primCallId);
      grp.mGroup.add(primCallId);
      grp.mGroup.add(forkCallId);
      grp.primaryCall = primCallId;
      grp.tagged = -1;
      mCallGroups.add(grp);
    }

  }


  //////////Rendering callbacks/////////////////////

  public void SetNativeTrackSource(long nativeVideoTrack){

    // Skipped while the native handle is 0, like AdjustSendVideoCodecs.
    if (conversationManager_!=0) {
      NativeTrackSource(conversationManager_, nativeVideoTrack);
    }
  }

  /**
   * Only the handle and the screencast flag reach native code; the returned value is the native
   * source handle later passed to InitNativeVideoCapturer.
   */
  public long CreateVideoSource(EglBase.Context egl_context,boolean screencast){

    return nativeCreateVideoSource(conversationManager_, screencast);
  }

  public void InitNativeVideoCapturer(VideoCapturer videocapturer,long nativeAndroidSsource,CapturerObserver observer){

    nativeInitializeVideoCapturer(videocapturer,nativeAndroidSsource,observer);
  }


  /**
   * The capturer and render-view callbacks below are called from native code and pass straight to
   * the call-state handler, with exceptions such as a missing handler swallowed. Only
   * StopCapturerCallBack checks for null first.
   */
  public void InitCapturerCallBack(){

    try {
      mService.CallStateHandler().InitVideoCapturer();
    }catch (Exception e){

    }
  }

  public void StartCapturerCallBack(){

    try {
      mService.CallStateHandler().StartCapturer();
    }catch (Exception e){

    }
  }

  public void StopCapturerCallBack(){

    try {
      if (mService.CallStateHandler() != null) {
        mService.CallStateHandler().StopCapturer();
      }
    }catch (Exception e){

    }
  }

  public void showRenderViewCallBack(){

    try {
      mService.CallStateHandler().ShowRenderView();
    }catch (Exception e){

    }
  }
  public void hideRenderViewCallBack(){

    try {
      mService.CallStateHandler().HideRenderView();
    }catch (Exception e){

    }
  }

  public void createRenderViewCallBack(){

    try {
      mService.CallStateHandler().createRenderView();
    }catch (Exception e){

    }
  }

  public void createRemoteRenderViewCallBack(){

    try {
      mService.CallStateHandler().createRemoteRenderView();
    }catch (Exception e){

    }
  }

  public void removeRenderViewCallBack(){

    try {
      mService.CallStateHandler().RemoveLocalRenderView();
    }catch (Exception e){

    }
  }

  public void removeRemoteRenderViewCallBack(){

    try {
      mService.CallStateHandler().RemoveRemoteRenderView();
    }catch (Exception e){

    }
  }

  /**
   * Maps the engine's state numbers to display states; any number not listed, such as a negative
   * one, falls back to CALL_ENDED.
   */
  public CallDisplayState ConvertNativeToDisplayState(int currentState) {

    CallDisplayState cds = CallDisplayState.CALL_ENDED;

    switch (currentState) {

      case 0:
        cds = CallDisplayState.IDLE;
        break;

      case 1:
        cds = CallDisplayState.ALERTING;
        break;

      case 2:
        cds = CallDisplayState.RINGING;
        break;

      case 3:
        cds = CallDisplayState.ACCEPTING;
        break;

      case 4:
        cds = CallDisplayState.OTHERPROGRESS;
        break;

      case 21:
        cds = CallDisplayState.MOBILELOCALHOLD;
        break;

      case 5:
        cds = CallDisplayState.ESTABLISHED;
        break;
      case 6:
        cds = CallDisplayState.LOCALHOLD;
        break;

      case 7:
        cds = CallDisplayState.REMOTEHOLD;
        break;
      case 8:
        cds = CallDisplayState.INACTIVE;
        break;
      case 9:
        cds = CallDisplayState.INCOMINGCALL;
        break;
      case 10:
        cds = CallDisplayState.REJECTING;
        break;
      case 11:
        cds = CallDisplayState.CALL_ENDING;
        break;
      case 12:
        cds = CallDisplayState.CALL_ENDED;
        break;
      case 13:
        cds = CallDisplayState.REFERRING;
        break;
      case 14:
        cds = CallDisplayState.REFER_PROGRESSING;
        break;
      case 15:
        cds = CallDisplayState.REFERRED;
        break;
      case 16:
        cds = CallDisplayState.REFER_FAILED;
        break;
      case 17:
        cds = CallDisplayState.FORWARDING;
        break;
      case 18:
        cds = CallDisplayState.DONTCARE;
        break;
      case 19:
        cds = CallDisplayState.REPLACEDCALL;
        break;
      case 20:
        cds = CallDisplayState.CALLING;
        break;
    }

    return cds;
  }

  /**
   * Resets the shared static count; AddToCallLog starts counting from zero again after this.
   */
  public static void ClearMissedCalls() {
    mMissedCalls = 0;
  }

  public static void IncrementMissedCalls() {
    mMissedCalls++;
  }

  /**
   * Copies display info into a log entry, stamping the end date now. Second-call directions are
   * folded into plain INCOMING or OUTGOING so they group with ordinary calls.
   */
  public void AddToCallLog(CallDisplayInfo info,int callId) {

    CallDetail callDetail = new CallDetail();

    callDetail.name = info.calledPartyString;
    callDetail.number = info.dialledNumber;
    callDetail.phonetype = info.phonelabel;
    callDetail.sipAccount = info.accountName;

    info.endDate = new Date();

    callDetail.endDate = info.endDate;
    callDetail.endCallState = info.endCallState;

    callDetail.callType = info.callDirection;
    callDetail.startdate = info.startDate;
    callDetail.contactId = info.contactId;

    callDetail.profileId = info.profileId;
    callDetail.remoteUser = info.remoteUser;
    callDetail.sipAddress = info.sipAddress;
    callDetail.callId = callId;

    callDetail.recordFile = info.mp3File;
    callDetail.recordFileName = info.mp3FileName;
    callDetail.forwarded = info.forwarded;
    callDetail.forwardNumber = info.forwardNumber;

    if (callDetail.callType == CallType.SECOND_INCOMING){
      callDetail.callType = CallType.INCOMING;
    }
    if (callDetail.callType == CallType.SECOND_OUTGOING){
      callDetail.callType = CallType.OUTGOING;
    }

    // A missed call raises the shared count and refreshes the missed-call notice with the remote
    // user; any other call just refreshes the general notification.
    if (info.callDirection == CallType.MISSED) {

      mMissedCalls++;

      mService.UpdateMissedNotif(mMissedCalls,callDetail.remoteUser);
    }else{
      mService.UpdateNotification();
    }

    SharedSettings settings = SharedSettings.Instance();

    try{
      // The new entry joins the newest summary only when that summary's last entry has the same
      // non-null SIP address and call type; otherwise a new summary is appended. Example: two
      // missed calls in a row from one address form a single summary of two entries.
      if (settings.CallSummaryList().size() != 0) {

        CallSummary lastSummary = settings.CallSummaryList().get
            (settings.CallSummaryList().size() - 1);

        CallDetail lastDetail = lastSummary.callDetailList.get(lastSummary.callDetailList.size() - 1);

        if ((lastDetail.sipAddress != null) && (lastDetail.sipAddress.equals(callDetail.sipAddress)) && (lastDetail.callType == callDetail.callType) ) {

          Log.v(CALLCONTROL_TAG,"Adding detail to call group");

          lastSummary.callDetailList.add(callDetail);

        } else {

          CallSummary summary = new CallSummary();

          summary.callDetailList = new ArrayList<CallDetail>();

          summary.callDetailList.add(callDetail);

          settings.CallSummaryList().add(summary);


        }

      } else {

        CallSummary summary = new CallSummary();

        summary.callDetailList = new ArrayList<CallDetail>();

        summary.callDetailList.add(callDetail);

        settings.CallSummaryList().add(summary);

      }

      // Runs only if the summary update did not throw; any exception in this block is logged and
      // the entry may be missing from the log.
      RegistrationControl.ClearMissedCalls(info.callIdTag);
    }
    catch (Exception e){
      Log.v(CALLCONTROL_TAG, "Exception in add to call log");
    }
  }

  /**
   * Stores the state, code and matching status text, derives the state string, then notifies the
   * handler with dismiss false. When no display info exists, only DISMISS is forwarded, with null
   * info and dismiss true.
   */
  public void InformObserverOfStatus(CallDisplayState state, int callId,int code,String description) {
    Log.v(CALLCONTROL_TAG,"InformObserverOfStatus " + state.toString());
    CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(callId);

    if (info != null){
      info.state = state;
      info.code = code;
      info.statusText = CodeToText(code);
      DetermineCallState(info,callId);

      if (mService.CallStateHandler() != null) {
          mService.CallStateHandler().callStateChanged(callId, info, false);
      }
    } else{
      if (state == CallDisplayState.DISMISS){
        if (mService.CallStateHandler() != null) {
          Log.v(CALLCONTROL_TAG, "Likely dismissing");
          mService.CallStateHandler().callStateChanged(callId, info, true);
        }
      }
    }}

  /**
   * Same flow as the overload above, but leaves code and statusText untouched.
   */
  public void InformObserverOfStatus(CallDisplayState state, int callId){

    Log.v(CALLCONTROL_TAG,"InformObserverOfStatus " + state.toString());
    CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(callId);

    if (info != null){
      info.state = state;
      DetermineCallState(info,callId);
      if (mService.CallStateHandler() != null) {
        Log.v(CALLCONTROL_TAG,"mService.CallStateHandler() !=null ");
        mService.CallStateHandler().callStateChanged(callId, info, false);
      }else{
        Log.v(CALLCONTROL_TAG,"WARNING !!!!!!!!!!!!!!!!!mService.CallStateHandler() ==null ");
      }
    } else{
      if (state == CallDisplayState.DISMISS){
        if (mService.CallStateHandler() != null) {
          Log.v(CALLCONTROL_TAG, "Likely dismissing");
          mService.CallStateHandler().callStateChanged(callId, info, true);
        }
      }
    }
  }

  /**
   * Also records whether video is playing and being sent before deriving the state string.
   */
  public void InformObserverOfStatus(CallDisplayState state, int callId,boolean playVideo, boolean isSending) {
    Log.v(CALLCONTROL_TAG,"InformObserverOfStatus " + state.toString());
    CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(callId);

    if (info != null){
      info.state = state;
      info.videoActive = playVideo;
      info.sendingVideo = isSending;
      DetermineCallState(info,callId);
      if (mService.CallStateHandler() != null) {
        Log.v(CALLCONTROL_TAG,"mService.CallStateHandler() !=null ");
        mService.CallStateHandler().callStateChanged(callId, info, false);
      }else{
        Log.v(CALLCONTROL_TAG,"WARNING !!!!!!!!!!!!!!!!!mService.CallStateHandler() ==null ");
      }
    } else{
      if (state == CallDisplayState.DISMISS){
        if (mService.CallStateHandler() != null) {
          Log.v(CALLCONTROL_TAG, "Likely dismissing");
          mService.CallStateHandler().callStateChanged(callId, info, true);
        }
      }
    }
  }

  /**
   * Sets the display string for the state and keeps mOnHold in step. On ESTABLISHED a call marked
   * MISSED becomes INCOMING, so an answered call is not logged as missed, and the end text becomes
   * accepted or answered by direction.
   */
  public void DetermineCallState(CallDisplayInfo info, int transId) {
    switch (info.state){
      case RINGING:
      case OTHERPROGRESS:
        info.stateString = mService.getString(R.string.calling);
        break;

      case ESTABLISHED:
        info.stateString = mService.getString(R.string.established);
        info.establishedState = true;
        mOnHold = false;

        if (info.callDirection == CallType.MISSED){
          info.callDirection = CallType.INCOMING;
        }
        if (info.callDirection == CallType.INCOMING){
          info.endCallState = "accepted";
        }
        else if (info.callDirection == CallType.OUTGOING){
          info.endCallState = "answered";
        }
        break;

      case LOCALHOLD:
        info.stateString = mService.getString(R.string.hold);
        mOnHold = true;
        break;

      case REMOTEHOLD:
        info.stateString = mService.getString(R.string.remotehold);
        mOnHold = false;
        break;
      case INACTIVE:
        info.stateString = mService.getString(R.string.inactive);
        mOnHold = true;
        break;
      case CALL_ENDED:
        info.stateString = mService.getString(R.string.call_ended);
        break;
    }
  }

  /**
   * Turns SIP response codes into short display text; any code not listed, including 0 and -1,
   * gives an empty string.
   */
  public static String CodeToText(int code){

    String text = "";
    switch (code){
      case 400:
        text = "400 Bad request";
        break;
      case 401:
        text = "401 Unauthorized";
        break;
      case 403:
        text = "403 Forbidden";
        break;
      case 404:
        text = "404 Not found";
        break;
      case 405:
        text = "405 Method not allowed";
        break;
      case 406:
        text = "406 Not Acceptable";
        break;
      case 407:
        text = "407 Proxy auth required";
        break;
      case 408:
        text = "408 Request Timeout";
        break;
      case 480:
        text = "480 Temporarily Unavailable";
        break;
      case 482:
        text = "482 Loop detected";
        break;
      case 483:
        text = "483 Too many hops";
        break;
      case 486:
        text = "486 Busy";
        break;
      case 487:
        text = "487 Request Terminated";
        break;
      case 488:
        text = "488 Not acceptable Here";
        break;
      case 500:
        text = "500 Internal Error";
        break;
      case 503:
        text = "503 Server failure";
        break;
      case 600:
        text = "600 Busy everywhere";
        break;
      case 603:
        text = "603 Decline";
        break;
      case 423:
        text = "423 Interval too brief";
        break;
    }

    return text;
  }

  public void MakeOutgoingSecondCallByRefer(ReferInfo referInfo,int transId){
  }

  public void ProcessDtmfInfoResponse(int errorCode){
  }

  ////////////Native methods////////////////////

  public native void InitAppContext(Object appContext);

  /**
   * Native bridge: most methods take the call id first and the conversationManager_ handle last as
   * ref; the EGL, video enable, quality and back-camera calls take no handle.
   */
  public native void AnswerNativeCall(int tid,long ref);

  public native void MergeNativeCall(int tid,long ref);

  public native void SplitNativeCall(int tid,long ref);

  public native void RejectNativeCall(int tid,long ref);

  public native void CancelCall(int tid,long ref);

  public native void EndNativeCall(int tid,long ref);

  public native void HoldNativeCall(int tid,long ref);

  public native void UnholdNativeCall(int tid,long ref);

  public native boolean MakeCall(String dest,int callId,long ref);

  public native void SendProvisionalResponseNative(int transId,long ref);

  public native void MuteCall(int on,int transId,long ref);

  public native void ReferCall(String dest,int callId,boolean attended,int replaceCallId,long ref);

  public native void SetNativeRenderView(long ref,VideoSink renderer);

  public native void SetNativeLocalEglContext(EglBase.Context eglcontext);

  public native void SetNativeRemoteEglContext(EglBase.Context eglcontext);

  public native void SetNativeRemoteRenderView(long ref,int callId, VideoSink renderer);

  public native void InitVars(long ref);

  public native void SendDtmfChar(int transID,int dtmfChar,int transType,long ref);

  public native void StopSendingDtmf(int transID,long ref);

  public native void StartRecording(String filename,int cid,long ref);

  public native void StopRecording(int cid,boolean onHold,long ref);

  public native void EnableEcho(int ecOn,int noOn,long ref);

  public native void TargetRefreshNative(int callId,long ref);

  public native void NativeEnableRendering(boolean loc,boolean rem,long ref);

  public native void CheckVideoRenderRate(int transId,long ref);

  public native void NativeRemoveVideo(int transId,long ref);

  public native void NativeAddVideo(int transId,long ref);

  public native void NativeSendVideoForCall(boolean onhold,int transId,long ref);

  public native void NativeTrackSource(long ref,long track);

  public native void NativeSetEngineBackCamera();

  public native void NativeEndRecording(int cid,long ref);

  public native void InitVideoDecoderFactory(long ref,VideoDecoderFactory defaultVideoDecoderFactory);

  public native void InitVideoEncoderFactory(long ref,VideoEncoderFactory defaultVideoEncoderFactory);

  public native void SetNativeVideoEnable(boolean on);

  public native void SetNativeVideoQuality(int quality);

  public native void NativeAdjustSendVideoCodecs(boolean call,long ref);

  public native long nativeCreateVideoSource(long ref,boolean is_screencast);

  public native void nativeInitializeVideoCapturer(VideoCapturer videocapturer,long nativeAndroidSsource,CapturerObserver capturerObservers);
}
