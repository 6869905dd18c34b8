/*
 * Binding BackgroundEngine in onCreate leads to onServiceConnected, which registers this activity
 * as the engine's call-state observer together with its three main-thread handlers, and only then
 * handles the starting intent. From that point the engine reports on its own thread, and each
 * callback moves to the UI thread. Button presses become Events passed to SendCallEvent or direct
 * CallControl calls, each followed by UpdateDisplay. UpdateDisplay redraws from the
 * CallDisplayInfo of mCallId and falls back to the current call when that entry is gone. Video
 * capturers and render views are created and removed when the engine asks, sharing the engine's
 * root EGL context.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

/**
 * The in-call screen. It is also the observer the engine reports call states, timers, audio
 * routes and video views to (BackgroundEngine.SetCallStateHandler), and the sender of the call
 * events its buttons stand for.
 */
public class CallScreen extends AppBaseActivity implements View.OnClickListener, AttendedTransferDialogFragment.AttendedListener {
    private static final String CALLSCREEN_TAG = "CallScreen";

    /**
     * True while the screen is in front; a second incoming call then shows here and raises no
     * notification.
     */
    public static boolean VISIBLE = false;
    /**
     * Set by AttendedTransfer when it is left; cleared here on resume.
     */
    public static boolean transferBack = false;

    /**
     * Twelve keys in keypad order; the touch listener turns each character into the digit code the
     * engine expects.
     */
    private static final String DTMF_KEYS = "123456789*0#";

    /**
     * Null until onServiceConnected; the methods reached from the UI check mBound first.
     */
    private BackgroundEngine mService;
    boolean mBound = false;
    /**
     * The call on screen: -1 until HandleIntent runs, and replaced by the current call when its
     * entry disappears.
     */
    private int mCallId = -1;
    private TextView mName, mNumber, mState, mTimer, mRecordTimer, mSecondCall;
    private ImageView mPhoto;
    private View mIncomingButtons, mIncallButtons, mKeypad, mVideoFrame;
    private ToggleButton mHold, mMute, mSpeaker, mRecord, mVideo;
    private Button mMerge, mHangup;
    private FrameLayout mLocalFrame, mRemoteFrame;
    private IncallSurfaceView mLocalRender, mRemoteRender;
    private VideoCapturer mCapturer;

    /**
     * The engine posts the call timer with the call's CallDisplayInfo as obj; the main looper
     * keeps the view update on the UI thread.
     */
    private final Handler mIncallHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CallDisplayInfo info = (CallDisplayInfo) msg.obj;
            mTimer.setText(Duration(info.hours, info.minutes, info.seconds));
        }
    };

    private final Handler mRecordHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CallDisplayInfo info = (CallDisplayInfo) msg.obj;
            // Same message form as the call timer, but using the recording counters.
            mRecordTimer.setText(Duration(info.recordHours, info.recordMinutes, info.recordSeconds));
        }
    };

    /**
     * Every 10 s of full-screen video the controls are hidden; a tap on the video shows them.
     */
    private final Handler mFullScreenHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Only hides the controls; a tap on the video frame makes them visible again through
            // onClick.
            mIncallButtons.setVisibility(View.GONE);
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Log.v(CALLSCREEN_TAG, "onServiceConnected");
            mService = ((BackgroundEngine.LocalBinder) binder).getService();
            mBound = true;
            // Registered before HandleIntent, so the first state changes of a call started there
            // already reach this screen.
            mService.SetCallStateHandler(CallScreen.this);
            mService.SetIncallHandler(mIncallHandler);
            mService.SetRecordCallHandler(mRecordHandler);
            mService.SetFullScreenHandler(mFullScreenHandler);
            // HandleIntent needs the engine, so the starting intent waits for the binding; later
            // intents come through onNewIntent.
            HandleIntent(getIntent());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is kept, but with mBound false the click and display paths do nothing.
            mBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started as a full-screen intent, so it shows over the lock screen and wakes it.
        if (Build.VERSION.SDK_INT >= 27) {
            // From API 27 these activity methods replace the window flags used below.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        setContentView(R.layout.callscreen);
        mName = (TextView) findViewById(R.id.call_name);
        mNumber = (TextView) findViewById(R.id.call_number);
        mState = (TextView) findViewById(R.id.call_state);
        mTimer = (TextView) findViewById(R.id.call_timer);
        mRecordTimer = (TextView) findViewById(R.id.record_timer);
        mSecondCall = (TextView) findViewById(R.id.second_call);
        mPhoto = (ImageView) findViewById(R.id.call_photo);
        mIncomingButtons = findViewById(R.id.incoming_buttons);
        mIncallButtons = findViewById(R.id.incall_buttons);
        mKeypad = findViewById(R.id.keypad);
        mVideoFrame = findViewById(R.id.video_frame);
        mLocalFrame = (FrameLayout) findViewById(R.id.local_video);
        mRemoteFrame = (FrameLayout) findViewById(R.id.remote_video);
        mHold = (ToggleButton) findViewById(R.id.hold);
        mMute = (ToggleButton) findViewById(R.id.mute);
        mSpeaker = (ToggleButton) findViewById(R.id.speaker);
        mRecord = (ToggleButton) findViewById(R.id.record);
        mVideo = (ToggleButton) findViewById(R.id.video);
        mMerge = (Button) findViewById(R.id.merge);
        mHangup = (Button) findViewById(R.id.hangup);
        // The call background chosen in Preferences (UserPrefs saves it as largebitmap.png); none chosen, none shown.
        try (FileInputStream background = openFileInput("largebitmap.png")) {
            getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), BitmapFactory.decodeStream(background)));
        } catch (IOException e) {
        }

        // Every id here must exist in the callscreen layout; otherwise findViewById returns null
        // and setting the listener throws.
        int[] ids = {R.id.answer, R.id.reject, R.id.hangup, R.id.hold, R.id.mute, R.id.speaker, R.id.keypad_button,
                R.id.transfer, R.id.add_call, R.id.merge, R.id.record, R.id.video, R.id.camera, R.id.second_call, R.id.video_frame};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        // Long press on transfer offers the other call in a dialog instead of the picker screen.
        findViewById(R.id.transfer).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // -1 means there is no second call; returning false leaves the long press
                // unconsumed.
                int alt = mService.callLevelControl().GetAlternateCall(mCallId);
                if (alt == -1) {
                    return false;
                }
                // The dialog reads these static fields when it is shown, so they are set before
                // show().
                AttendedTransferDialogFragment.number = mService.callLevelControl().CallDisplayList().get(alt).dialledNumber;
                AttendedTransferDialogFragment.alternate = alt;
                AttendedTransferDialogFragment.callId = mCallId;
                AttendedTransferDialogFragment.title = getString(R.string.transfertype);
                AttendedTransferDialogFragment.listener = CallScreen.this;
                new AttendedTransferDialogFragment().show(getSupportFragmentManager(), "attended");
                return true;
            }
        });

        // DTMF keys: the digit is sent on press and stopped on release; * is 10 and # is 11.
        ViewGroup keypad = (ViewGroup) mKeypad;
        for (int i = 0; i < DTMF_KEYS.length(); i++) {
            final char key = DTMF_KEYS.charAt(i);
            Button b = new Button(this);
            b.setText(String.valueOf(key));
            b.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Digits come from character arithmetic: '7' minus '0' gives 7.
                        int digit = key == '*' ? 10 : key == '#' ? 11 : key - '0';
                        mService.SendCallEvent(new Events.DTMFDigit(digit, mCallId));
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mService.SendCallEvent(new Events.DTMFStop(mCallId));
                    }
                    // Returning false lets the button handle the touch too, so it still shows as
                    // pressed.
                    return false;
                }
            });
            keypad.addView(b);
        }

        Intent intent = new Intent(this, BackgroundEngine.class);
        // Bound through the application context, which onDestroy must also use to unbind;
        // BIND_AUTO_CREATE starts the engine if it is not running.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so that a binding that is still pending picks up this intent through getIntent().
        setIntent(intent);
        // When not yet bound, onServiceConnected handles the intent instead.
        if (mBound) {
            HandleIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        VISIBLE = true;
        if (transferBack) {
            transferBack = false;
            // On return from AttendedTransfer, the screen is redrawn from the engine's current
            // state.
            UpdateDisplay();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VISIBLE = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBound) {
            // Another call screen may have taken over as observer; only this one's are cleared.
            if (mService.CallStateHandler() == this) {
                mService.SetCallStateHandler(null);
                mService.SetIncallHandler(null);
                mService.SetRecordCallHandler(null);
                mService.SetFullScreenHandler(null);
            }
            // Unbound even when another screen is the observer, since this binding belongs to this
            // activity.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * "dial" true: a new outgoing call resource exists; in the "Disabled" telecom mode the call
     * is started here. "transfer" true: the dialled "number" is the blind-transfer target of the
     * current call. Otherwise the calls in progress are shown. Each extra is acted on once.
     */
    void HandleIntent(Intent intent) {
        CallControl control = mService.callLevelControl();
        // The current call is the default for every branch; a dial intent's callId replaces it
        // when present.
        mCallId = control.GetCurrentCallId();
        if (intent.getBooleanExtra("dial", false)) {
            // Cleared on the stored intent, which getIntent() returns to any later HandleIntent.
            intent.putExtra("dial", false);
            mCallId = intent.getIntExtra("callId", mCallId);
            String mode = SharedSettings.Instance().UserPrefs().telecomMode;
            // In "Default" and "System UI", telecom places the call and CallConnectionService
            // sends OutgoingCall, so sending it here as well would start the call twice.
            if (!mode.equals("Default") && !mode.equals("System UI")) {
                mService.SendCallEvent(new Events.OutgoingCall(intent.getStringExtra("number"), mCallId));
            }
        } else if (intent.getBooleanExtra("transfer", false)) {
            intent.putExtra("transfer", false);
            // false and -1 mark a blind transfer with no alternate call.
            mService.SendCallEvent(new Events.TransferCall(intent.getStringExtra("number"), mCallId, false, -1));
        }
        // There is nothing to show for the chosen id, so the screen closes.
        if (control.CallDisplayList().get(mCallId) == null) {
            finish();
            return;
        }
        UpdateDisplay();
    }

    /**
     * Hours appear only when non-zero: (1, 5, 9) gives 1:05:09, and (0, 3, 7) gives 03:07.
     */
    static String Duration(int hours, int minutes, int seconds) {
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%02d:%02d", minutes, seconds);
    }

    void UpdateDisplay() {
        if (!mBound) {
            return;
        }
        CallControl control = mService.callLevelControl();
        CallDisplayInfo info = control.CallDisplayList().get(mCallId);
        if (info == null) {
            // The call on screen is gone, so the screen moves to whatever call is current.
            mCallId = control.GetCurrentCallId();
            info = control.CallDisplayList().get(mCallId);
        }
        if (info == null) {
            // With no call at all, the views keep their last content.
            return;
        }
        Config cfg = SharedSettings.Instance().GetConfig();
        mName.setText(info.calledPartyString);
        mNumber.setText(info.answeredElsewhere ? getString(R.string.answeredElsewhere) : info.dialledNumber);
        String state = info.stateString != null ? info.stateString : "";
        // A status text, when present, follows the state after one space, so "A" and "B" give "A
        // B".
        if (info.statusText != null && !info.statusText.equals("")) {
            state = state + " " + info.statusText;
        }
        mState.setText(state);
        mTimer.setText(Duration(info.hours, info.minutes, info.seconds));
        if (info.contactId > 0) {
            Bitmap photo = Favorites.loadContactPhoto(getContentResolver(), info.contactId);
            // A missing photo leaves whatever image was shown before.
            if (photo != null) {
                mPhoto.setImageBitmap(photo);
            }
        }

        // An incoming call shows only answer and reject; every other state shows hangup and the
        // in-call controls.
        boolean incoming = info.state == CallDisplayState.INCOMINGCALL;
        mIncomingButtons.setVisibility(incoming ? View.VISIBLE : View.GONE);
        mHangup.setVisibility(incoming ? View.GONE : View.VISIBLE);
        mIncallButtons.setVisibility(incoming ? View.GONE : View.VISIBLE);

        mHold.setChecked(control.HoldState());
        mMute.setChecked(control.CallMuted());
        // Checked when the stored route is 1, the same value onClick tests to choose between
        // earpiece and speaker.
        mSpeaker.setChecked(SharedSettings.Instance().getCurrentAudioRoute() == 1);
        mRecord.setVisibility(cfg.allowRecording ? View.VISIBLE : View.GONE);
        mRecord.setChecked(info.recordBtnActive);
        mRecordTimer.setVisibility(info.recording ? View.VISIBLE : View.GONE);
        mVideo.setVisibility(cfg.VideoAllowed() ? View.VISIBLE : View.GONE);
        mVideo.setChecked(info.videoActive);
        findViewById(R.id.camera).setVisibility(info.videoActive ? View.VISIBLE : View.GONE);

        int alt = control.GetAlternateCall(mCallId);
        // With no second call the id is -1, so the lookup gives null and merge is disabled.
        CallDisplayInfo altInfo = control.CallDisplayList().get(alt);
        mMerge.setEnabled(altInfo != null);
        // One button both merges and splits, depending on the conference flag.
        mMerge.setText(control.Conferencing() ? R.string.callscreen_split : R.string.callscreen_merge);
        if (altInfo != null) {
            mSecondCall.setVisibility(View.VISIBLE);
            mSecondCall.setText(altInfo.calledPartyString + "  " + (altInfo.stateString != null ? altInfo.stateString : ""));
        } else {
            mSecondCall.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before the engine is bound are ignored.
        if (!mBound) {
            return;
        }
        int id = v.getId();
        CallControl control = mService.callLevelControl();
        // Read before any event is sent, so the record and video branches decide from the state
        // last shown.
        CallDisplayInfo info = control.CallDisplayList().get(mCallId);
        SharedSettings settings = SharedSettings.Instance();
        if (id == R.id.answer) {
            mService.SendCallEvent(new Events.AcceptCallEvent(mCallId));
        } else if (id == R.id.reject) {
            mService.SendCallEvent(new Events.DeclineCallEvent(mCallId));
        } else if (id == R.id.hangup) {
            mService.SendCallEvent(new Events.EndCallEvent(mCallId));
        } else if (id == R.id.hold) {
            // Hold, mute and speaker act as toggles, each choosing the opposite of the engine's
            // current state.
            mService.SendCallEvent(control.HoldState() ? new Events.UnHoldEvent(mCallId) : new Events.HoldEvent(mCallId));
        } else if (id == R.id.mute) {
            mService.SendCallEvent(control.CallMuted() ? new Events.UnMuteEvent(mCallId) : new Events.MuteEvent(mCallId));
        } else if (id == R.id.speaker) {
            mService.SwitchAudioRoute(settings.getCurrentAudioRoute() == 1 ?
                    AppRTCAudioManager.AudioDevice.EARPIECE : AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        } else if (id == R.id.keypad_button) {
            mKeypad.setVisibility(mKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (id == R.id.transfer) {
            int alt = control.GetAlternateCall(mCallId);
            if (alt == -1) {
                // Blind transfer: the dialler shows the transfer button, and MakeCall brings the
                // number back here with "transfer" set.
                settings.transferring = true;
                startActivity(new Intent(this, SessionTalkActivity.class));
            } else {
                // These values reach AttendedTransfer through static fields set before it starts.
                AttendedTransfer.alternate = alt;
                AttendedTransfer.number = control.CallDisplayList().get(alt).dialledNumber;
                AttendedTransfer.callId = mCallId;
                startActivity(new Intent(this, AttendedTransfer.class));
            }
        } else if (id == R.id.add_call) {
            // false makes the dialler place a new call rather than transfer this one.
            settings.transferring = false;
            startActivity(new Intent(this, SessionTalkActivity.class));
        } else if (id == R.id.merge) {
            if (control.Conferencing()) {
                // The conference flag is flipped locally before the engine is told, so
                // UpdateDisplay at the end already shows the new label.
                control.SetConferencing(false);
                mService.SendCallEvent(new Events.SplitCallEvent(mCallId));
            } else {
                control.SetConferencing(true);
                mService.SendCallEvent(new Events.MergeCallEvent(mCallId));
            }
        } else if (id == R.id.second_call) {
            // Swaps to the other call; mCallId then follows whatever the engine reports as
            // current.
            control.SetCurrentCall(control.GetAlternateCall(mCallId));
            mCallId = control.GetCurrentCallId();
        } else if (id == R.id.record) {
            // recordBtnActive means recording now, and recording without it means a paused
            // recording, so a press stops, resumes or starts.
            if (info.recordBtnActive) {
                control.StopCallRecording(mCallId, false);
            } else if (info.recording) {
                control.ResumeCallRecording(mCallId);
            } else {
                control.StartCallRecording(mCallId);
            }
        } else if (id == R.id.video) {
            mService.SendCallEvent(info.videoActive ? new Events.RemoveVideoEvent(mCallId) : new Events.AddVideoEvent(mCallId));
        } else if (id == R.id.camera) {
            mService.SendCallEvent(new Events.ToggleCameraEvent(mCallId));
        } else if (id == R.id.video_frame) {
            // A tap on the full-screen video brings back the controls that the full-screen handler
            // hid.
            mIncallButtons.setVisibility(View.VISIBLE);
        }
        // Every click, including those whose effect has not arrived yet, redraws from the engine's
        // state.
        UpdateDisplay();
    }

    @Override
    public void onAttendedTransfer() {
        // Uses the values the long press stored in the dialog's static fields; true marks an
        // attended transfer with the alternate call.
        mService.SendCallEvent(new Events.TransferCall(AttendedTransferDialogFragment.number,
                AttendedTransferDialogFragment.callId, true, AttendedTransferDialogFragment.alternate));
    }

    //////////// Called by the engine (CallControl, BackgroundEngine) ////////////

    /**
     * Runs on the engine thread. dismiss is set once the last call is gone.
     */
    public void callStateChanged(final int callId, final CallDisplayInfo info, final boolean dismiss) {
        // The engine calls this off the UI thread, so all view work is posted.
        runOnUiThread(new Runnable() {
            public void run() {
                if (dismiss) {
                    finish();
                } else {
                    // Only the engine's current call takes over the screen; updates for another
                    // call just refresh it.
                    if (info != null && callId == mService.callLevelControl().GetCurrentCallId()) {
                        mCallId = callId;
                    }
                    UpdateDisplay();
                }
            }
        });
    }

    /**
     * Tells Dialler, Favorites and RemoteContacts that the last call has ended.
     */
    public void EndedBroadcast() {
        // The action is the package name with END_CALL appended, and setPackage keeps the
        // broadcast inside this app.
        Intent intent = new Intent(getPackageName() + "END_CALL");
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void UpdateAudioDeviceChanged(final AppRTCAudioManager.AudioDevice selected, Set<AppRTCAudioManager.AudioDevice> available) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Only the speaker state is shown; the set of available devices is not used here.
                mSpeaker.setChecked(selected == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
            }
        });
    }

    /**
     * The front camera (or the first one) feeds a native video source made for it.
     */
    public void InitVideoCapturer() {
        try {
            EglBase.Context egl = mService.GetRootEglBase().getEglBaseContext();
            // Uses Camera2 where the device supports it, otherwise Camera1.
            CameraEnumerator enumerator = Camera2Enumerator.isSupported(this) ?
                    new Camera2Enumerator(this) : new Camera1Enumerator(false);
            for (String name : enumerator.getDeviceNames()) {
                // The first camera is taken and then replaced by each front-facing one, so the
                // last front-facing camera wins, or the first camera when none faces front.
                if (mCapturer == null || enumerator.isFrontFacing(name)) {
                    mCapturer = enumerator.createCapturer(name, null);
                }
            }
            CallControl control = mService.callLevelControl();
            // The returned native handle feeds both the capturer observer and the call's track
            // source.
            long source = control.CreateVideoSource(egl, false);
            control.InitNativeVideoCapturer(mCapturer, source, new VideoSource(source).getCapturerObserver());
            control.SetNativeTrackSource(source);
        } catch (Exception e) {
            // Any failure, such as a missing camera, leaves video without a working capturer.
            Log.v(CALLSCREEN_TAG, "InitVideoCapturer failed");
        }
    }

    public void StartCapturer() {
        if (mCapturer != null) {
            // Capture is requested at 640x480 and 30 frames per second; without a capturer nothing
            // starts.
            mCapturer.startCapture(640, 480, 30);
        }
    }

    public void StopCapturer() {
        try {
            if (mCapturer != null) {
                mCapturer.stopCapture();
            }
        } catch (InterruptedException e) {
        }
    }

    public void createRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                EglBase.Context egl = mService.GetRootEglBase().getEglBaseContext();
                // true marks this as the local view.
                mLocalRender = new IncallSurfaceView(CallScreen.this, true);
                mLocalRender.init(egl, null);
                // Placed over the remote view's surface.
                mLocalRender.setZOrderMediaOverlay(true);
                mLocalFrame.addView(mLocalRender);
                mService.callLevelControl().SetLocalEglContext(egl);
                // The engine renders into these views; both use the engine's root EGL context.
                mService.callLevelControl().SetRenderView(mLocalRender);
            }
        });
    }

    public void createRemoteRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                EglBase.Context egl = mService.GetRootEglBase().getEglBaseContext();
                mRemoteRender = new IncallSurfaceView(CallScreen.this, false);
                mRemoteRender.init(egl, null);
                mRemoteFrame.addView(mRemoteRender);
                mService.callLevelControl().SetRemoteEglContext(egl);
                mService.callLevelControl().SetRenderRemoteView(mRemoteRender);
            }
        });
    }

    public void ShowRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                mVideoFrame.setVisibility(View.VISIBLE);
                // Rendering is enabled and the full-screen timer started together, so the controls
                // hide after a stretch of video.
                mService.callLevelControl().EnableRendering(true, true);
                mService.callLevelControl().FullScreenTimerStart();
            }
        });
    }

    public void HideRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The timer stops first so it cannot hide the controls after video has ended; they
                // are made visible below.
                mService.callLevelControl().FullScreenTimerStop();
                mService.callLevelControl().EnableRendering(false, false);
                mVideoFrame.setVisibility(View.GONE);
                mIncallButtons.setVisibility(View.VISIBLE);
            }
        });
    }

    public void RemoveLocalRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                // May run more than once or before any view exists; the null check makes a repeat
                // do nothing.
                if (mLocalRender != null) {
                    mLocalFrame.removeView(mLocalRender);
                    // Frees the view's rendering resources; the field is cleared so
                    // createRenderView can make a new one.
                    mLocalRender.release();
                    mLocalRender = null;
                }
            }
        });
    }

    public void RemoveRemoteRenderView() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (mRemoteRender != null) {
                    mRemoteFrame.removeView(mRemoteRender);
                    mRemoteRender.release();
                    mRemoteRender = null;
                }
            }
        });
    }
}
