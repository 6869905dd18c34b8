/*
 * Runs the first-run provisioning screen. It lays out a sign-in form, or a bare placeholder,
 * according to the sessioncloud_type string resource. It accepts a code and password, typed in or
 * decoded from a scanned QR code, and asks the backend for the matching configuration object
 * through a Parse cloud function or query. SetConfiguration copies that object's settings into the
 * shared Config and a brand Profile, and UpdateGraphics downloads the logo. A delayed step then
 * builds SIP account Profiles, hands each to the bound BackgroundEngine and saves through DB
 * events before starting SessionTalkActivity. That step calls mService, which is set only after
 * the binding made in onStart has connected.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.textfield.TextInputEditText;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the lifecycle overrides, the class exposes public static helpers, SetConfiguration and
 * the JSON converters, which need no activity instance, plus instance methods that depend on views
 * looked up in onCreate.
 */
public class OperatorActivity   extends AppBaseActivity
{

    /**
     * UpdateGraphics paints this static frame's background with the configured logo background
     * color. It is used directly, so it must refer to a view before any provisioning success path
     * reaches UpdateGraphics.
     */
    static FrameLayout fl;
    /**
     * Set to true in onStart and false in onStop. Because it is static, it reflects whichever
     * instance ran those callbacks last rather than one particular screen.
     */
    static public boolean active;
    /**
     * Holds the same text as WHITELABEL. UpdateGraphics compares against this field, and onCreate
     * declares a local variable with the same name that hides it within that method.
     */
    public static String kWhitelabel = "Whitelabel";

    /**
     * Request code for the barcode scanner launch. onActivityResult handles only results that
     * carry it and passes all others to the superclass unchanged.
     */
    private static int BARCODE_READER_REQUEST_CODE = 1;

    /**
     * Assigned in onServiceConnected. The delayed provisioning runnables and CompleteSipAccounts
     * call NewAccountAdded and SendDBEvent on it, so it stays null until the binding made in
     * onStart completes.
     */
    private BackgroundEngine mService;

    /**
     * Set by the service connection callbacks and cleared in onStop after unbinding.
     */
    boolean mBound = false;
    /**
     * Spinner shown while a request is pending. It is null in the placeholder layout, where
     * onCreate never looks it up.
     */
    ProgressBar mProgress;
    ImageButton mQRButton;
    TextView mQRLabel;


    /**
     * Code and password inputs. Both stay null in the Whitelabel placeholder layout, where
     * onCreate never looks them up and the code path never reads them.
     */
    TextInputEditText mOperatorEdit = null;
    TextInputEditText mOperatorPassword = null;


    /**
     * Values compared with the sessioncloud_type string resource. They pick the layout in onCreate
     * and the provisioning route in SetupConfig and SetupLocalConfig, and they decide which code
     * formats onActivityResult accepts.
     */
    public static String WHITELABEL = "Whitelabel";
    public static String BRAND = "Brand";
    public static String MULTIPLE_BRAND = "MultipleBrand";
    public static String SESSIONCLOUD = "SessionCloud";

    /**
     * Values stored in Config.credentials_source by SetConfiguration. A miscellaneous
     * credentials_source other than exactly Profile is stored as Provisioning.
     */
    public static String CREDENTIALS_SOURCE_PROVISIONING = "Provisioning";
    public static String CREDENTIALS_SOURCE_PROFILE = "Profile";

    Button mSignin = null;
    ScrollView mScrollView = null;
    ImageView mLogoView = null;
    private static final int DIALOG_YES_NO_MESSAGE = 1;



    /**
     * This static handler is created when the class is first loaded, so it posts to that thread's
     * looper. Every provisioning success path uses it to run its final account and save step one
     * second after the server reply.
     */
    private static final Handler mHandler = new Handler();
    /**
     * UpdateGraphics fills this static image view with the downloaded logo bitmap once the file
     * data arrives.
     */
    static ImageView img;

    /**
     * Builds the screen once per creation from the sessioncloud_type resource. Whitelabel and
     * Brand read external_provisioning and use_qrcode from boolean resources; other types take
     * external provisioning from the stored Config. The whole body sits in one try, so a missing
     * view or an unparseable color resource is printed and leaves the screen partly built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // The activity is being created.
        super.onCreate(savedInstanceState);

        try {

            // The type comes from the app resources, not from Config, so the layout choice does
            // not depend on anything a server returned earlier.
            final String type = getString(R.string.sessioncloud_type);
            Config config = SharedSettings.Instance().GetConfig();
            int bkgndCol = Color.WHITE;

            final String kWhitelabel = "Whitelabel";
            
            boolean external_provisioning = false;
            boolean use_qrcode = false;

            // For any type other than Whitelabel and Brand, use_qrcode stays false. The QR label
            // and button are then never hidden or shown by code, and their visibility is left as
            // the layout defines it.
            if ((type.equals(kWhitelabel))) {
                external_provisioning = getResources().getBoolean(R.bool.external_provisioning);
                use_qrcode = getResources().getBoolean(R.bool.use_qrcode);

            } else  if ((type.equals(BRAND)))  {
                external_provisioning = getResources().getBoolean(R.bool.external_provisioning);
                use_qrcode = getResources().getBoolean(R.bool.use_qrcode);
            } else {
                external_provisioning = config.externalProvisioning;
            }

            // Falls back to the brandtext color resource in two cases: when the stored theme
            // string is treated as empty, or when Color.parseColor throws on a value it cannot
            // parse, such as a missing leading hash.
            try {
                if (config.themecolor == "")
                    bkgndCol = getResources().getColor(R.color.brandtext);
                else {
                    bkgndCol = Color.parseColor(config.themecolor);
                }
            } catch (Exception e){
                bkgndCol = getResources().getColor(R.color.brandtext);
            }

            // Keeps the soft keyboard hidden when the window first gets focus. The keyboard
            // appears only once the user taps one of the input fields.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            
            // SessionCloud form. The input text is white on the configured background. The button
            // is tinted through a SRC_IN color filter, so the drawable keeps its shape and only
            // its color changes. The QR button is looked up so SetupConfig can disable it, while
            // its visibility is left to the layout.
            if (type.equals(SESSIONCLOUD)) {
                setContentView(R.layout.operator);
                mScrollView = (ScrollView) findViewById(R.id.operator_main);
                mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color)));
                mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
                mLogoView.setImageResource(R.drawable.logo);

                mOperatorEdit = (TextInputEditText) findViewById(R.id.operator_code);
                mOperatorEdit.setTextColor(Color.WHITE);
                mOperatorEdit.setHintTextColor(Color.LTGRAY);
                mOperatorEdit.setHint(getString(R.string.username_placeholder));
                mOperatorPassword = (TextInputEditText) findViewById(R.id.operator_password);
                mOperatorPassword.setTextColor(Color.WHITE);
                mOperatorPassword.setHintTextColor(Color.LTGRAY);
                mOperatorPassword.setHint(getString(R.string.password_placeholder));
                mProgress = (ProgressBar) findViewById(R.id.progress_loader);
                mSignin = (Button) findViewById(R.id.operator_submit);
                mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
                mSignin.getBackground().setColorFilter(Color.parseColor(getString(R.string.provisioning_form_btn_color)), PorterDuff.Mode.SRC_IN);

                mQRButton = (ImageButton) findViewById(R.id.qrcode);

                // Reads both fields at click time and passes them to SetupConfig unchanged,
                // without trimming. Leading or trailing spaces are therefore sent to the server as
                // typed.
                mSignin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        mProgress.setVisibility(View.VISIBLE);
                        String code = mOperatorEdit.getText().toString();

                        String password = mOperatorPassword.getText().toString();

                        SetupConfig(code, password);

                    }
                });
            } else if (type.equals(WHITELABEL) && (external_provisioning || use_qrcode)){
                setContentView(R.layout.operator);
                mScrollView = (ScrollView) findViewById(R.id.operator_main);
                mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color )));
                mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
                mLogoView.setImageResource(R.drawable.logo);

                mOperatorEdit = (TextInputEditText) findViewById(R.id.operator_code);
                mOperatorEdit.setHint(getString(R.string.username_placeholder));
                mOperatorEdit.setTextColor(config.ThemeColor());
                mOperatorPassword = (TextInputEditText) findViewById(R.id.operator_password);
                mOperatorPassword.setHint(getString(R.string.password_placeholder));
                mOperatorPassword.setTextColor(config.ThemeColor());
                mProgress = (ProgressBar) findViewById(R.id.progress_loader);
                mSignin = (Button) findViewById(R.id.operator_submit);
                mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
                mSignin.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_btn_color)));
                mSignin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        mProgress.setVisibility(View.VISIBLE);
                        String code = mOperatorEdit.getText().toString();

                        String password = mOperatorPassword.getText().toString();

                        SetupConfig(code, password);

                    }
                });

                mQRButton = (ImageButton) findViewById(R.id.qrcode);
                mQRLabel= (TextView) findViewById(R.id.qrlabel);
                // Without external provisioning, only the QR route remains. The credential fields
                // and sign-in button are set to GONE, so they take no space in the layout.
                if (!external_provisioning) {
                    mOperatorEdit.setVisibility(View.GONE);
                    mOperatorPassword.setVisibility(View.GONE);
                    mSignin.setVisibility(View.GONE);
                }
                // use_qrcode controls the QR button and its label. When it is false, only the
                // credential form is left, because this branch is reached with use_qrcode false
                // only if external_provisioning is true.
                if (use_qrcode) {
                    mQRLabel.setText(getResources().getString(R.string.qrcode_text));
                    mQRLabel.setTextColor(Color.parseColor(getString(R.string.qrcode_text_color)));
                } else {
                    mQRLabel.setVisibility(View.GONE);
                    mQRButton.setVisibility(View.GONE);
                }
            } else if (type.equals(WHITELABEL)) {
                setContentView(R.layout.operatorholder);
                SetupConfig("", "");
            } else {
                setContentView(R.layout.operator);
                mScrollView = (ScrollView) findViewById(R.id.operator_main);
                mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color)));
                mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
                mLogoView.setImageResource(R.drawable.logo);

                mOperatorEdit = (TextInputEditText) findViewById(R.id.operator_code);
                mOperatorEdit.setHint(getString(R.string.username_placeholder));
                mOperatorPassword = (TextInputEditText) findViewById(R.id.operator_password);
                mOperatorPassword.setHint(getString(R.string.password_placeholder));
                mProgress = (ProgressBar) findViewById(R.id.progress_loader);
                mSignin = (Button) findViewById(R.id.operator_submit);
                mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
                mSignin.getBackground().setColorFilter(Color.parseColor(getString(R.string.provisioning_form_btn_color)), PorterDuff.Mode.SRC_IN);
                // SetupConfig disables the QR button while the code is checked, as in the SessionCloud form
                mQRButton = (ImageButton) findViewById(R.id.qrcode);
                mSignin.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {


                        mProgress.setVisibility(View.VISIBLE);
                        String code = mOperatorEdit.getText().toString();

                        String password = mOperatorPassword.getText().toString();

                        SetupConfig(code, password);

                    }
                });
            }

        }  catch( Exception e){
            // Any failure above only prints its stack trace. The activity stays open with whatever
            // views had been set up before the exception.
            e.printStackTrace();
        }


    }

    /**
     * Launches the QR scanner only when the camera permission is already held. Otherwise it
     * requests the permission with request code 105 and returns without scanning, so the user must
     * tap again after granting. When Android says a rationale should be shown, a centered toast
     * explains first and the request is posted one second later.
     */
    public void CheckVideoPermissions(){

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Show an explanation to the user, then request the
                // permission again after a short delay.

                Toast toast = Toast.makeText(this, getString(R.string.camera_permission), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                // The delayed request is posted on a new Handler for the calling thread. Any
                // exception thrown by the request is printed and dropped, with no retry.
                new android.os.Handler().postDelayed(new Runnable() {
                    public void run() {
                        try {
                            ActivityCompat.requestPermissions(OperatorActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    105);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 1000);


            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        105);
            }
        } else {
            Log.v("OP_ACTIVITY", "launch qr scanner");
            // The scanner activity returns its result through onActivityResult under
            // BARCODE_READER_REQUEST_CODE.
            Intent i = new Intent(this, BarcodeCaptureActivity.class);
            startActivityForResult(i, BARCODE_READER_REQUEST_CODE);
        }
    }

    /**
     * Click handler with the View-taking signature that the framework uses for onClick attributes.
     * The view argument is ignored.
     */
    public void qrScan(View view)
    {
        CheckVideoPermissions();


    }

    /**
     * Called when an activity you launched exits, giving you the requestCode you started it with,
     * the resultCode it returned, and any additional data from it.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(),
     *                    allowing you to identify who this result came from.
     * @param resultCode  The integer result code returned by the child activity through its
     *                    setResult().
     * @param data        An Intent, which can return result data to the caller (various data can be
     *                    attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Decodes a scanned code into provisioning input. The scanner returns the barcode under
        // the Barcode extra and a Type extra. External codes carry colon-separated credentials for
        // the cloud function, and any other type carries a local JSON configuration. A code that
        // does not fit the app's type plays the error beep.
        if (requestCode == BARCODE_READER_REQUEST_CODE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    try {
                        // A missing Barcode or Type extra makes the first dereference below throw
                        // inside this try, and the exception is only printed.
                        Barcode barcode = data.getParcelableExtra("Barcode");
                        String type = data.getStringExtra("Type");

                        String barcodeValue = barcode.displayValue;
                        if (type.equals("External")){
                            // Drops a fixed five-character prefix and splits on colons. Java's
                            // split also drops trailing empty parts, so alice: counts as one part.
                            // Example: alice:secret:acme after the prefix gives three parts and,
                            // on SessionCloud, calls SetupConfig with alice:acme and secret.
                            // alice:secret gives two parts, which suit Whitelabel only.
                            barcodeValue = barcodeValue.substring(5,barcodeValue.length());
                            final String[] split = barcodeValue.split(":");
                            String cloudType = getString(R.string.sessioncloud_type);
                            // One part is a bare code with no password, accepted only by
                            // SessionCloud. Other types play the error beep.
                            if (split.length == 1){
                                // brand or m brand
                                if (cloudType.equals(SESSIONCLOUD)){
                                    SetupConfig(split[0], "");
                                } else {
                                    PlayErrorBeep();
                                }
                            } else if (split.length == 2) {
                                // white label
                                if (cloudType.equals(WHITELABEL)){
                                    // Two parts are username and password for a Whitelabel build.
                                    // SetupConfig then takes the external provisioning route only
                                    // if the resource flag enables it.
                                    SetupConfig(split[0], split[1]);
                                } else {
                                    PlayErrorBeep();
                                }
                            } else if (split.length == 3){
                                // brand or m brand with :
                                if (cloudType.equals(SESSIONCLOUD)){
                                    SetupConfig(split[0] + ":"+ split[2], split[1]);
                                } else {
                                    PlayErrorBeep();
                                }
                            }

                        } else {
                            // Local codes drop a six-character prefix and split on the pipe
                            // character, which is escaped because split takes a regular
                            // expression. SessionCloud expects name|json and Whitelabel a single
                            // JSON part. A pipe inside the JSON changes the part count and leads
                            // to the error beep.
                            barcodeValue = barcodeValue.substring(6,barcodeValue.length());
                            final String[] split = barcodeValue.split("\\|");
                            String cloudType = getString(R.string.sessioncloud_type);

                            if (cloudType.equals(SESSIONCLOUD)) {
                                if (split.length == 2) {
                                    SetupLocalConfig(split[0], split[1]);
                                } else {
                                    PlayErrorBeep();
                                }
                            } else if (cloudType.equals(WHITELABEL)){
                                if (split.length == 1) {
                                    SetupLocalConfig("",split[0]);
                                } else {
                                    PlayErrorBeep();
                                }
                            } else {
                                // Types other than SessionCloud and Whitelabel cannot use local
                                // codes.
                                PlayErrorBeep();
                            }
                        }

                    } catch( Exception e){
                        e.printStackTrace();
                    }
                }
            } else {
                // The scanner was cancelled or failed. The status code's name is logged and the
                // screen stays as it was.
                Log.e("OP_ACTIVITY", String.format("Error reading barcode: %s", CommonStatusCodes.getStatusCodeString(resultCode)));
            }
        } else {
            // Other request codes, such as those from the superclass's own launches, are handed
            // back unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Plays the raw error sound once. SoundPool loads asynchronously, so playback waits for
     * onLoadComplete. The pool is released one second after play starts, which also cuts off any
     * sound longer than that. If loading throws, the pool is released at once.
     */
    private void PlayErrorBeep(){
        SoundPool soundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .build();
        try {
            final int soundId = soundPool.load(this, R.raw.error, 1);

            soundPool.setOnLoadCompleteListener(
                    new SoundPool.OnLoadCompleteListener() {
                        @Override
                        public void onLoadComplete(final SoundPool soundPool, int sampleId, int status) {

                            // Plays at full left and right volume with priority 0, no loop and
                            // normal rate.
                            soundPool.play(soundId, 1, 1, 0, 0, 1);
                            new android.os.Handler().postDelayed(
                                    new Runnable() {
                                        public void run() {
                                            if (soundPool != null)
                                                soundPool.release();
                                        }
                                    }, 1000);
                        }
                    });
        } catch( Exception e){
            if (soundPool != null)
                soundPool.release();
            e.printStackTrace();
        }

    }

    /**
     * Decides whether this screen is needed. An initialised configuration without external
     * provisioning ends the activity, and so does one with external provisioning and at least one
     * SIP account. Otherwise the BackgroundEngine is bound with BIND_AUTO_CREATE, so the
     * provisioning steps can hand accounts to it.
     */
    @Override
    protected void onStart() {
        // The activity is about to become visible.
        super.onStart();
        active = true;
        SharedSettings settings = SharedSettings.Instance();

        boolean isInit = settings.GetConfig().Initialised();
        // Marks the shared Config as a cloud configuration on every start. Initialised() was read
        // just before, so this write cannot change the decision below.
        settings.GetConfig().sessioncloud = true;
        Config config = settings.GetConfig();


        String type = getString(R.string.sessioncloud_type);

        boolean external_provisioning = false;

        // Uses the same source rules as onCreate: the resource flag for Whitelabel and Brand, and
        // the stored Config value for every other type.
        if ((type.equals(WHITELABEL))) {
            external_provisioning = getResources().getBoolean(R.bool.external_provisioning);

        } else  if ((type.equals(BRAND)))  {
            external_provisioning = getResources().getBoolean(R.bool.external_provisioning);
        } else {
            external_provisioning = config.externalProvisioning;
        }

        if (isInit && !external_provisioning) {
            finish();
        } else if (isInit && external_provisioning){

            // External provisioning that already produced accounts needs no new login. With an
            // empty account list the user must provision again.
            if(settings.SipAccounts().size() != 0){
                finish();
            } else {
                Intent intent = new Intent(this, BackgroundEngine.class);
                // Binds on the application context, so onStop unbinds on that same context. The
                // connection fills mService asynchronously, some time after this call returns.
                getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }

        } else {
            Intent intent = new Intent(this, BackgroundEngine.class);
            getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }

    }

    /**
     * Clears the active flag and unbinds. When onStart finished early without binding,
     * unbindService throws IllegalArgumentException, and the empty catch absorbs it. Result code 2
     * is set on every stop.
     */
    @Override
    protected void onStop() {
        // The activity is no longer visible (it is now "stopped")
        try {
            active = false;
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch( Exception e){
        }
        setResult(2);
        super.onStop();
    }

    /**
     * Empty and without a call to super, so Back never closes this screen. It is left only through
     * the finish calls in onStart or in the provisioning callbacks.
     */
    @Override
    public void onBackPressed()
    {
        // back is ignored on this screen
    }


    /**
     * Sends the entered or scanned credentials to the backend and, on success, applies the
     * configuration and moves on to SessionTalkActivity. There are three routes. Whitelabel with
     * external provisioning calls the autoProvisioning cloud function and needs both fields.
     * Whitelabel without it queries the Whitelabel class by this app's account name. Every other
     * type calls autoProvisioning with the code, optionally in username:accountName form.
     */
    public void SetupConfig(final String code, final String password){
        try {
            final String type = getString(R.string.sessioncloud_type);
            // Both flags are read from resources here whatever the type. Unlike in onCreate, they
            // do not affect the route for SessionCloud, Brand or other non-Whitelabel types.
            boolean external_provisioning = getResources().getBoolean(R.bool.external_provisioning);
            boolean use_qrcode = getResources().getBoolean(R.bool.use_qrcode);


            if ((type.equals(WHITELABEL)) && (external_provisioning) ) {
                // The button is disabled before validation, so a second tap cannot start a
                // parallel request. If either field is empty, the button is re-enabled and a hint
                // toast is shown instead of a request.
                mSignin.setEnabled(false);
                if (code.equals("") || password.equals("")) {
                    mSignin.setEnabled(true);
                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.dismissprofilemessage), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                // The account name here is fixed by the app resources. Between attempts only the
                // typed credentials change, together with the stored device token sent as
                // deviceId.
                HashMap<String, Object> param = new HashMap<String, Object>();

                param.put("username", code);
                param.put("password", password);
                param.put("accountName", getString(R.string.account_name));
                param.put("device", "android");
                param.put("classtype", type);

                UserPrefsSettings userprefs = SharedSettings.Instance().UserPrefs();

                param.put("reprovision", false);
                param.put("deviceId", userprefs.deviceToken);

                // The function runs in the background. done receives either the returned
                // configuration object or a ParseException.
                ParseCloud.callFunctionInBackground("autoProvisioning", param,
                        new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject data, ParseException parseException) {

                                // On success the settings are applied immediately and
                                // SetInit(true) is called before any SIP account exists. The
                                // account step is deferred one second on mHandler.
                                if (parseException == null) {
                                    final Config config = SharedSettings.Instance().GetConfig();

                                    // Fills the shared Config from the returned object, including
                                    // the externalsip list that the runnable below iterates.
                                    // UpdateGraphics then starts the logo download.
                                    OperatorActivity.SetConfiguration(data, type, code, password);
                                    UpdateGraphics(data, type);

                                    final SharedSettings ss = SharedSettings.Instance();
                                    config.SetInit(true);

                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {

                                                mProgress.setVisibility(View.INVISIBLE);
                                                mSignin.setEnabled(true);


                                                // With no provisioned SIP accounts there is nothing
                                                // to register. The user stays on the form with a
                                                // toast, and nothing is saved.
                                                if (config.externalsip.size() == 0) {
                                                    mSignin.setEnabled(true);
                                                    mProgress.setVisibility(View.INVISIBLE);
                                                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.no_provisioned_accounts), Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    toast.show();
                                                    return;
                                                }

                                                // Each externalsip entry becomes a Profile built
                                                // from the brand profile, and optional keys override
                                                // its fields only when present. The messaging, video
                                                // and recording keys set app-wide Config flags, so
                                                // with several accounts the last one carrying a key
                                                // decides.
                                                for (HashMap<String, String> pair : config.externalsip) {
                                                    Profile p = new Profile(config.brandProfile);
                                                    p.Username = pair.get("sipusername");
                                                    p.Password = pair.get("sippassword");

                                                    // An entry without a SIP username or password
                                                    // returns from the runnable at once. Accounts added
                                                    // before it stay in the shared list, but preferences
                                                    // and config are not saved and the screen stays open
                                                    // with the form enabled.
                                                    if ((p.Username != null) && (p.Password != null)) {
                                                        String s = pair.get("subdomain");
                                                        if (s != null) {
                                                            p.Subdomain = s;
                                                        }
                                                        s = pair.get("proxy");
                                                        if (s != null) {
                                                            p.Proxy = s;
                                                        }
                                                        s = pair.get("authusername");
                                                        if (s != null) {
                                                            p.Authuser = s;
                                                        }
                                                        s = pair.get("transport");
                                                        if (s != null) {
                                                            p.Transport = s;
                                                        }
                                                        s = pair.get("srtp");
                                                        if (s != null) {
                                                            // The comparison is exact and case-sensitive. Any
                                                            // srtp value other than Enabled, including lowercase
                                                            // enabled, turns audio encryption off for this
                                                            // account.
                                                            if (s.equals("Enabled")) {
                                                                p.EncryptAudio = "Always";
                                                            } else
                                                                p.EncryptAudio = "Disabled";
                                                        }

                                                        s = pair.get("messaging");
                                                        if (s != null) {
                                                            if (s.equals("Enabled")) {
                                                                config.useSMS = true;
                                                            } else
                                                                config.useSMS = false;
                                                        }
                                                        s = pair.get("video");
                                                        if (s != null) {
                                                            if (s.equals("Enabled")) {
                                                                config.allowVideo = true;
                                                            } else
                                                                config.allowVideo = false;
                                                        }

                                                        s = pair.get("callrecording");
                                                        if (s != null) {
                                                            if (s.equals("Enabled")) {
                                                                config.allowRecording = true;
                                                            } else
                                                                config.allowRecording = false;
                                                        }
                                                        // completeAor runs after all fields are set, and
                                                        // only then is the profile appended to the shared
                                                        // account list.
                                                        p.completeAor();
                                                        ss.SipAccounts().add(p);
                                                        // The list size after adding is 1 only when the list
                                                        // was empty before. That first account becomes
                                                        // active, and every later account, or any account
                                                        // added to an existing list, stays inactive.
                                                        if (ss.SipAccounts().size() == 1) {
                                                            p.active = true;
                                                        }

                                                        // Tells the engine about the new profile and asks it
                                                        // to save the profile list. This happens once per
                                                        // account, so N accounts produce N save events.
                                                        mService.NewAccountAdded(p.ProfileId);
                                                        DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
                                                        mService.SendDBEvent(event);

                                                    } else {
                                                        return;
                                                    }

                                                }

                                                // After the loop, preferences and then config are
                                                // saved. The main activity is started and this one
                                                // finished, which removes the provisioning screen
                                                // from the back stack.
                                                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
                                                mService.SendDBEvent(event);

                                                event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CONFIG);
                                                mService.SendDBEvent(event);

                                                Intent i = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                                                startActivity(i);
                                                finish();

                                            } catch (Exception e) {

                                                // Any exception here is logged and the form
                                                // re-enabled for another try. This includes a null
                                                // mService when the binding has not completed.
                                                Log.d("", "Error: " + e.getMessage());
                                                mSignin.setEnabled(true);
                                                mProgress.setVisibility(View.INVISIBLE);
                                            }

                                        }
                                    }, 1000);


                                } else {
                                    // Server or network failure. The form is re-enabled, and the
                                    // exception message is appended to the toast text.
                                    mSignin.setEnabled(true);
                                    mProgress.setVisibility(View.INVISIBLE);
                                    Log.d("", "Error: " + parseException.getMessage());
                                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + parseException.getMessage(), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });
            } else
            if ((type.equals(WHITELABEL))) {
                // Looks up the first object in the type-named class whose accountName matches this
                // app's resource. The referenced graphics object is included in the same fetch, so
                // SetConfiguration and UpdateGraphics can read it without another request.
                ParseQuery<ParseObject> query = ParseQuery.getQuery(type);
                query.whereEqualTo("accountName", getString(R.string.account_name));
                query.include("whitelabelandroidgraphics");

                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject object, ParseException e) {

                        try {
                            if (e == null) {
                                // handle ok status here


                                if (object != null) {
                                    // Empty code and password are stored, because this route takes
                                    // no user credentials.
                                    OperatorActivity.SetConfiguration(object, type, "", "");
                                    UpdateGraphics(object, type);

                                    final SharedSettings ss = SharedSettings.Instance();
                                    Config c = ss.GetConfig();
                                    c.SetInit(true);
                                    // After one second the config and preferences are saved and
                                    // the main activity is started. This route creates no SIP
                                    // accounts.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CONFIG);
                                                mService.SendDBEvent(event);

                                                event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
                                                mService.SendDBEvent(event);

                                                Intent i = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                                                startActivity(i);
                                                finish();
                                            } catch (Exception e) {

                                                Log.d("", "Error: " + e.getMessage());

                                            }

                                        }
                                    }, 1000);
                                    // Always true within this branch, so the initialising toast is
                                    // shown while the delayed step waits.
                                    if (type.equals(WHITELABEL)) {
                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }  else {
                                        // No configuration matches the account name. A toast is
                                        // shown and the activity finishes, because this layout has
                                        // no form to retry from.
                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        finish();
                                    }

                            } else {
                                // A query failure, and any exception while handling the reply such
                                // as a missing required setting, both end the activity after a
                                // toast.
                                Log.d("", "Error: " + e.getMessage());
                                Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                finish();
                            }
                        } catch (Exception e1) {
                            Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finish();
                        }
                    }


                });

            } else {

                // Both buttons are disabled while the request runs. An empty code re-enables
                // sign-in and shows a hint. The password may be empty on this route.
                mSignin.setEnabled(false);
                mQRButton.setEnabled(false);
                if (code.equals("")) {
                    mSignin.setEnabled(true);
                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.dismissprofilemessage), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                HashMap<String,Object> param = new HashMap<String,Object>();

                UserPrefsSettings userprefs = SharedSettings.Instance().UserPrefs();

                // "username:accountName" carries the account name after the last colon
                if (code.contains(":")){

                    // Splits at the last colon, so usernames may contain colons. Example:
                    // alice:ops:acme gives username alice:ops and accountName acme. A code without
                    // a colon sends no accountName parameter at all.
                    int index = code.length();
                    int lastindex = code.lastIndexOf(":");

                    if (lastindex != -1) {
                        String accountname = code.substring(lastindex + 1, index);
                        String username = code.substring(0, lastindex);
                        param.put("accountName",  accountname);
                        param.put("username",  username);
                    }
                }
                else {
                    param.put("username", code);
                }
                param.put("password", password);
                param.put("device", "android");
                param.put("classtype", type);


                param.put("reprovision", false);
                param.put("deviceId", userprefs.deviceToken);

                ParseCloud.callFunctionInBackground("autoProvisioning", param,
                        new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject data, ParseException e) {

                                try {
                                    // A null result with no error is treated as an unknown code.
                                    // Both buttons are re-enabled and a toast is shown.
                                    if (e == null) {
                                        // handle ok status here
                                        if (data !=null) {
                                            final Config config = SharedSettings.Instance().GetConfig();

                                            // For these types, SetConfiguration takes the operator
                                            // code from the returned object rather than from the
                                            // typed one. It may also split a user:account code
                                            // into the provisioning username.
                                            SetConfiguration(data, type, code, password);
                                            UpdateGraphics(data, type);

                                            final SharedSettings ss = SharedSettings.Instance();
                                            config.SetInit(true);

                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                            mProgress.setVisibility(View.INVISIBLE);

                        // Accounts are created only when the returned settings turned external
                        // provisioning on and listed accounts; otherwise the config is saved with
                        // no new accounts. Unlike the Whitelabel route, entries missing a username
                        // or password are still added, with null in those fields.
                        if ((config.externalProvisioning) && (config.externalsip.size() != 0)) {
                            for (HashMap<String, String> pair : config.externalsip) {
                                Profile p = new Profile(config.brandProfile);


                                p.Username = pair.get("sipusername");
                                p.Password = pair.get("sippassword");
                                String s = pair.get("subdomain");
                                if (s != null) {
                                    p.Subdomain = s;
                                }
                                s = pair.get("proxy");
                                if (s != null) {
                                    p.Proxy = s;
                                }
                                s = pair.get("authusername");
                                if (s != null) {
                                    p.Authuser = s;
                                }
                                s = pair.get("transport");
                                if (s != null) {
                                    p.Transport = s;
                                }

                                s = pair.get("srtp");
                                if (s != null) {
                                    if (s.equals("Enabled")) {
                                        p.EncryptAudio = "Always";
                                    } else
                                        p.EncryptAudio = "Disabled";
                                }

                                s = pair.get("messaging");
                                if (s != null) {
                                    if (s.equals("Enabled")) {
                                        config.useSMS = true;
                                    } else
                                        config.useSMS = false;
                                }

                                s = pair.get("video");
                                if (s != null) {
                                    if (s.equals("Enabled")) {
                                        config.allowVideo = true;
                                    } else
                                        config.allowVideo = false;
                                }

                                s = pair.get("callrecording");
                                if (s != null) {
                                    if (s.equals("Enabled")) {
                                        config.allowRecording = true;
                                    } else
                                        config.allowRecording = false;
                                }
                                p.completeAor();
                                ss.SipAccounts().add(p);
                                if (ss.SipAccounts().size() == 1) {
                                    p.active = true;
                                }

                                mService.NewAccountAdded(p.ProfileId);
                                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
                                mService.SendDBEvent(event);
                            }
                        }

                                                        // On this route config is saved before preferences,
                                                        // the reverse of the order in the Whitelabel
                                                        // external route.
                                                        DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CONFIG);
                                                        mService.SendDBEvent(event);

                                                        event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
                                                        mService.SendDBEvent(event);

                                                        Intent i = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                                                        startActivity(i);
                                                        finish();
                                                    } catch (Exception e){
                                                        mSignin.setEnabled(true);
                                                        mProgress.setVisibility(View.INVISIBLE);
                                                        Log.d("", "Error: " + e.getMessage());
                                                    }
                                                }
                                            }, 1000);


                                        } else {
                                            mSignin.setEnabled(true);
                                            mQRButton.setEnabled(true);
                                            mProgress.setVisibility(View.INVISIBLE);
                                            Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }



                                    } else {
                                        // A request failure re-enables both buttons, so another
                                        // code or scan can be tried. The server's message is shown
                                        // in the toast.
                                        mSignin.setEnabled(true);
                                        mQRButton.setEnabled(true);
                                        mProgress.setVisibility(View.INVISIBLE);
                                        Log.d("", "Error: " + e.getMessage());
                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } catch (Exception e1){
                                    mSignin.setEnabled(true);
                                    mQRButton.setEnabled(true);
                                    mProgress.setVisibility(View.INVISIBLE);
                                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });

                        // Shown right after the request is sent, while the callback is still
                        // pending. Brand, MultipleBrand and other non-SessionCloud types show no
                        // toast here.
                        if (type.equals(SESSIONCLOUD)){
                            Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        }
                        } catch (Exception e){
            // Catches synchronous failures while building or sending the request. Concatenating
            // the StackTraceElement array logs its default string form, not the individual frames.
            Log.v( "", ""+e.getStackTrace());
            mSignin.setEnabled(true);
            mQRButton.setEnabled(true);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Converts a JSON object into nested Java maps and lists. The JSONObject.NULL sentinel yields
     * an empty map instead of a conversion.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Walks the keys recursively. Nested objects become maps and arrays become lists through
     * toList. Strings, numbers, booleans and JSONObject.NULL are stored as get returns them.
     * Example: {"sipaccounts":[{"sipusername":"a"}]} becomes a map whose sipaccounts value is a
     * list holding one map. Key order is not kept, because the result is a HashMap.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Array counterpart of toMap that keeps element order. The two methods call each other for
     * nesting of any depth.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Applies a configuration carried in a scanned local code. The JSON text is converted to maps
     * first, so malformed JSON fails here before any request is made. Its sipaccounts list
     * supplies the accounts. Whitelabel fetches its settings by the app's account name; other
     * types call autoProvisioning with only the account name taken from the code.
     */
    public void SetupLocalConfig(final String name, final String json){
        try {
            final String type = getString(R.string.sessioncloud_type);
            boolean external_provisioning = getResources().getBoolean(R.bool.external_provisioning);
            boolean use_qrcode = getResources().getBoolean(R.bool.use_qrcode);



            final JSONObject obj = new JSONObject(json);
            final Map<String,Object> map = OperatorActivity.jsonToMap(obj);

            // An unchecked cast: toList produces ArrayList instances, so the runtime cast succeeds
            // for a JSON array. A missing sipaccounts key gives null here.
            final ArrayList<Map<String,String>> sipaccounts = (ArrayList<Map<String,String>>)map.get("sipaccounts");

            if ((type.equals(WHITELABEL))) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(type);
                query.whereEqualTo("accountName", getString(R.string.account_name));
                query.include("whitelabelandroidgraphics");

                // Same lookup as the non-external Whitelabel route of SetupConfig. Only the
                // delayed step differs, adding the scanned accounts.
                query.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(final ParseObject object, ParseException e) {

                        try {
                            if (e == null) {
                                // handle ok status here


                                if (object != null) {
                                    OperatorActivity.SetConfiguration(object, type, "", "");
                                    UpdateGraphics(object, type);

                                    final SharedSettings ss = SharedSettings.Instance();
                                    Config c = ss.GetConfig();
                                    c.SetInit(true);
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            try {
                                                // The scanned accounts are added before the config
                                                // is saved. Preferences are not saved on this route.
                                                CompleteSipAccounts(sipaccounts);

                                                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CONFIG);
                                                mService.SendDBEvent(event);

                                                Intent i = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                                                startActivity(i);
                                                finish();
                                            } catch (Exception e) {

                                                Log.d("", "Error: " + e.getMessage());

                                            }

                                        }
                                    }, 1000);
                                    if (type.equals(WHITELABEL)) {
                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                }  else {
                                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    finish();
                                }

                            } else {
                                Log.d("", "Error: " + e.getMessage());
                                Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                finish();
                            }
                        } catch (Exception e1) {
                            Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            finish();
                        }
                    }


                });

            } else {

                // The name is required and the other fields are sent empty, so the server has only
                // the account name to resolve the configuration.
                mSignin.setEnabled(false);
                mQRButton.setEnabled(false);
                if (name.equals("")) {
                    mSignin.setEnabled(true);
                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.dismissprofilemessage), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }

                HashMap<String,Object> param = new HashMap<String,Object>();

                UserPrefsSettings userprefs = SharedSettings.Instance().UserPrefs();

                param.put("accountName", name);
                param.put("username", "");
                param.put("password", "");
                param.put("device", "android");
                param.put("classtype", type);


                param.put("reprovision", false);
                param.put("deviceId", userprefs.deviceToken);

                ParseCloud.callFunctionInBackground("autoProvisioning", param,
                        new FunctionCallback<ParseObject>() {
                            @Override
                            public void done(final ParseObject data, ParseException e) {

                                try {
                                    if (e == null) {
                                        // handle ok status here
                                        if (data !=null) {
                                            final Config config = SharedSettings.Instance().GetConfig();

                                            // The name is stored as the operator code argument.
                                            // For non-Whitelabel types, SetConfiguration replaces
                                            // it with the operatorcode from the returned object.
                                            SetConfiguration(data, type, name, "");
                                            UpdateGraphics(data, type);

                                            final SharedSettings ss = SharedSettings.Instance();
                                            config.SetInit(true);

                                            mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {

                                                    try {
                                                        mProgress.setVisibility(View.INVISIBLE);

                                                        // Server-listed accounts take precedence when
                                                        // external provisioning is on. Otherwise the
                                                        // accounts from the scanned JSON are used, and the
                                                        // config is flagged as locally provisioned.
                                                        if ((config.externalProvisioning) && (config.externalsip.size() != 0)) {
                                                            for (HashMap<String, String> pair : config.externalsip) {
                                                                Profile p = new Profile(config.brandProfile);


                                                                p.Username = pair.get("sipusername");
                                                                p.Password = pair.get("sippassword");
                                                                String s = pair.get("subdomain");
                                                                if (s != null) {
                                                                    p.Subdomain = s;
                                                                }
                                                                s = pair.get("proxy");
                                                                if (s != null) {
                                                                    p.Proxy = s;
                                                                }
                                                                s = pair.get("authusername");
                                                                if (s != null) {
                                                                    p.Authuser = s;
                                                                }
                                                                s = pair.get("transport");
                                                                if (s != null) {
                                                                    p.Transport = s;
                                                                }

                                                                s = pair.get("srtp");
                                                                if (s != null) {
                                                                    if (s.equals("Enabled")) {
                                                                        p.EncryptAudio = "Always";
                                                                    } else
                                                                        p.EncryptAudio = "Disabled";
                                                                }

                                                                s = pair.get("messaging");
                                                                if (s != null) {
                                                                    if (s.equals("Enabled")) {
                                                                        config.useSMS = true;
                                                                    } else
                                                                        config.useSMS = false;
                                                                }

                                                                s = pair.get("video");
                                                                if (s != null) {
                                                                    if (s.equals("Enabled")) {
                                                                        config.allowVideo = true;
                                                                    } else
                                                                        config.allowVideo = false;
                                                                }

                                                                s = pair.get("callrecording");
                                                                if (s != null) {
                                                                    if (s.equals("Enabled")) {
                                                                        config.allowRecording = true;
                                                                    } else
                                                                        config.allowRecording = false;
                                                                }
                                                                p.completeAor();
                                                                ss.SipAccounts().add(p);
                                                                if (ss.SipAccounts().size() == 1) {
                                                                    p.active = true;
                                                                }

                                                                mService.NewAccountAdded(p.ProfileId);
                                                                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
                                                                mService.SendDBEvent(event);
                                                            }
                                                        } else {
                                                            CompleteSipAccounts(sipaccounts);

                                                            config.locallyProvisioned = true;

                                                        }

                                                        // Only the config is saved here. Profiles were
                                                        // already saved per account, and preferences are not
                                                        // saved on this route.
                                                        DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CONFIG);
                                                        mService.SendDBEvent(event);

                                                        Intent i = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                                                        startActivity(i);
                                                        finish();
                                                    } catch (Exception e){
                                                        mSignin.setEnabled(true);
                                                        mProgress.setVisibility(View.INVISIBLE);
                                                        Log.d("", "Error: " + e.getMessage());
                                                    }
                                                }
                                            }, 1000);


                                        } else {
                                            // A null result with no error counts as an unknown
                                            // account name. The form is reopened with a toast,
                                            // while the QR button stays as it was.
                                            mSignin.setEnabled(true);
                                            mProgress.setVisibility(View.INVISIBLE);
                                            Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }



                                    } else {
                                        mSignin.setEnabled(true);
                                        mProgress.setVisibility(View.INVISIBLE);
                                        Log.d("", "Error: " + e.getMessage());
                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    }
                                } catch (Exception e1){
                                    mSignin.setEnabled(true);
                                    mProgress.setVisibility(View.INVISIBLE);
                                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        });

                // Shown for SessionCloud right after the request goes out, before any reply has
                // arrived.
                if (type.equals(SESSIONCLOUD)){
                    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        } catch (Exception e){
            Log.v( "", ""+e.getStackTrace());
            mSignin.setEnabled(true);
            mProgress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns each account map into a Profile, registers it with the bound service and requests a
     * profile save. It needs mService set and a non-null list, and an empty list adds nothing.
     * Missing keys keep the brand profile's values, but username and password are always assigned
     * and may become null. With video Enabled in the first map and Disabled in the second,
     * allowVideo ends false.
     */
    public void CompleteSipAccounts(ArrayList<Map<String,String>>sip){
        final SharedSettings ss = SharedSettings.Instance();
        Config config = ss.GetConfig();

        for (Map<String, String> pair : sip) {
            Profile p = new Profile(config.brandProfile);


            p.Username = pair.get("sipusername");
            p.Password = pair.get("sippassword");
            String s = pair.get("subdomain");
            if (s != null) {
                p.Subdomain = s;
            }
            s = pair.get("proxy");
            if (s != null) {
                p.Proxy = s;
            }
            s = pair.get("authusername");
            if (s != null) {
                p.Authuser = s;
            }
            s = pair.get("transport");
            if (s != null) {
                p.Transport = s;
            }

            // srtp is per account. messaging, video and callrecording below change app-wide Config
            // flags shared by every account.
            s = pair.get("srtp");
            if (s != null) {
                if (s.equals("Enabled")) {
                    p.EncryptAudio = "Always";
                } else
                    p.EncryptAudio = "Disabled";
            }

            s = pair.get("messaging");
            if (s != null) {
                if (s.equals("Enabled")) {
                    config.useSMS = true;
                } else
                    config.useSMS = false;
            }

            s = pair.get("video");
            if (s != null) {
                if (s.equals("Enabled")) {
                    config.allowVideo = true;
                } else
                    config.allowVideo = false;
            }

            s = pair.get("callrecording");
            if (s != null) {
                if (s.equals("Enabled")) {
                    config.allowRecording = true;
                } else
                    config.allowRecording = false;
            }
            p.completeAor();
            ss.SipAccounts().add(p);
            // Only an account that lands in a previously empty list becomes active.
            if (ss.SipAccounts().size() == 1) {
                p.active = true;
            }

            // One profile save is requested per account after the engine has been told its id.
            mService.NewAccountAdded(p.ProfileId);
            DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
            mService.SendDBEvent(event);
        }
    }

    // Copies the provisioning settings of a cloud configuration object into the shared config and brand profile.
    public static void SetConfiguration(ParseObject o, String type, String opcode,String pwd){
        // Starts from a fresh Profile, which becomes Config.brandProfile at the end. Every SIP
        // account built afterwards is based on it.
        Profile p = new Profile();

        String code = opcode;
        ParseObject g =null;
        // Read through the application context, since this static method has no activity instance.
        boolean useexternalProvisioning = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);

        // Whitelabel keeps the code it was given. Other types take the code stored on the object
        // under operatorcode, replacing the typed one.
        if (type.equals(WHITELABEL)){
            g = (ParseObject) o.get("whitelabelandroidgraphics");
        } else {
            g = (ParseObject) o.get("operatorandroidgraphics");
            code = (String) o.get("operatorcode");
        }
        String brand = (String) o.get("accountName");

        // settings must hold provisioning and miscellaneous maps; if either is missing, the first
        // lookup below throws.
        HashMap<String, Object> settings = (HashMap<String, Object>) o.get("settings");
        HashMap<String, Object> provisioning = (HashMap<String, Object>) settings.get("provisioning");
        HashMap<String, Object> misc = (HashMap<String, Object>) settings.get("miscellaneous");

        SharedSettings ss = SharedSettings.Instance();
        Config c = ss.GetConfig();

        // Written before any parsing, so an exception later in this method leaves these two fields
        // updated while the rest of Config keeps its old values.
        c.operatorcode=code;
        c.provisioningpassword = pwd;

        p.AccountName = (String) provisioning.get("providerName");
        p.AccountEnabled = true;
        p.Domain = (String) provisioning.get("domain");
        p.Proxy = (String) provisioning.get("proxy");
        // Flags like this one are on only for the exact, case-sensitive value Enabled. A missing
        // key means off.
        String v = (String) provisioning.get("usenat64");
        if ((v!=null) && (v.equals("Enabled")))
            p.NAT64 = true;
        else
            p.NAT64 = false;

        v = (String) provisioning.get("pushsingleregister");
        if ((v!=null) && (v.equals("Enabled")))
            p.PushSingleRegister = true;
        else
            p.PushSingleRegister = false;

        // A missing value means Standard, and an unrecognised one means SingleRegister. Example:
        // Continuous is kept, but lowercase continuous becomes SingleRegister.
        v = (String) provisioning.get("pushRegistrationMode");
         if (v != null) {
            if (v.equals("Continuous"))
                 p.PushRegistrationMode = "Continuous";
            else if (v.equals("Standard"))
                p.PushRegistrationMode = "Standard";
            else if (v.equals("Synchronous"))
                p.PushRegistrationMode = "Synchronous";
            else
                p.PushRegistrationMode = "SingleRegister";
        } else {
            p.PushRegistrationMode = "Standard";
        }

        p.Transport = (String) provisioning.get("transport");
        // Object-to-int cast through Integer, so expiry must be present and stored as an Integer,
        // or this throws.
        p.RegExpiry = (int) provisioning.get("expiry");
        p.DTMFMode = (String) provisioning.get("dtmfmode");
        p.VoicemailNo= (String) provisioning.get("voicemail");

        // These fields may be null when their keys are absent.
        p.balance= (String) provisioning.get("balanceurl");
        p.balanceCheck= (String) provisioning.get("balancetag");

            c.pushserverIP = (String) provisioning.get("pushserverIP");

            String priv = (String) provisioning.get("privatepush");
        if (priv != null) {
            if (priv.equals("Enabled"))
                c.privatePush = true;
            else
                c.privatePush = false;
        } else
            c.privatePush = false;

        // Unlike most flags, a missing push_simulate_nat turns privateip on.
        v = (String) provisioning.get("push_simulate_nat");
        if (v != null) {
            if (v.equals("Enabled"))
                p.privateip = true;
            else
                p.privateip = false;
        } else
            p.privateip = true;

        v = (String) provisioning.get("blockregpushcall");
        if (v != null){
            if (v.equals("Enabled"))
                p.blockregpushcall=true;
            else
                p.blockregpushcall = false;
        } else
            p.blockregpushcall = false;
        boolean v2 = false;
        String s = "";

        String autoProv = (String) misc.get("autoprov");
        String autoprovURL = (String) misc.get("autoprovUrl");
        // Both autoprov and autoprovUrl must be present before externalProvisioning is touched. If
        // either is missing, the earlier Config value is kept.
        if ((autoProv != null && autoprovURL  != null)) {
            if (autoProv.equals("Enabled")) {
                c.externalProvisioning = true;
                // For SessionCloud, a code of the form user:account splits at the last colon. The
                // account part replaces the accountName read from the object. Example: alice:acme
                // gives brand acme and provisioning username alice. A code without a colon leaves
                // the provisioning username unchanged.
                if (type.equals(SESSIONCLOUD)) {
                    // "username:accountName" carries the account name after the last colon
                    if (opcode.contains(":")) {
                        int i1 = opcode.length();
                        int i2 = opcode.lastIndexOf(":");
                        if (i2 != -1) {
                            brand = opcode.substring(i2 + 1, i1);
                            c.provisioningusername = opcode.substring(0, i2);
                            c.provisioningpassword = pwd;
                        }
                    }
                } else   if (type.equals(WHITELABEL)) {
                    // Whitelabel stores the code and password as given, without splitting.
                    c.provisioningusername = opcode;
                    c.provisioningpassword = pwd;
                }
            } else
                c.externalProvisioning = false;
        }

        // A missing enablevideo allows video.
        String vid = (String) provisioning.get("enablevideo");
        if (vid != null){
            if (vid.equals("Enabled"))
                c.allowVideo = true;
            else
                c.allowVideo = false;
        } else {
            c.allowVideo = true;
        }

        // autovideo is forced to Disabled when enablevideo is Disabled. Example: enablevideo
        // Disabled with autovideo Enabled gives all four profile video flags false and turns
        // global video off.
        String auto =(String) provisioning.get("autovideo");
        if (vid != null) {
            if (vid.equals("Disabled"))
                auto = "Disabled";
        }
        if (auto != null){
            if (auto.equals("Enabled")){
                p.EnableSipVideo=true;
                p.AutoSendVideo=true;
                p.AutoSpeakerOn=true;
                p.OfferSipVideo=true;

                ss.UserPrefs().enableGlobalVideo = true;
            }else{
                p.EnableSipVideo=false;
                p.AutoSendVideo=false;
                p.AutoSpeakerOn=false;
                p.OfferSipVideo=false;
                ss.UserPrefs().enableGlobalVideo= false;
            }
        } else {
            p.EnableSipVideo=false;
            p.AutoSendVideo=false;
            p.AutoSpeakerOn=false;
            p.OfferSipVideo=false;
            ss.UserPrefs().enableGlobalVideo= false;
        }

        // Any of the six listed values turns incoming calls on, any other value turns them off,
        // and a missing key turns them on.
        s = (String) provisioning.get("incomingcalls");
        if (s != null) {
            if (s.equals("Enabled") || s.equals("Standard") || s.equals("Push") || s.equals("Push & Standard") || s.equals("RunInBackground") || s.equals("Push & RunInBackground"))
                p.IncomingCalls = true;
            else
                p.IncomingCalls = false;
        } else
            p.IncomingCalls = true;

        // Push servers and resolved push are replaced only when present, so earlier values survive
        // otherwise.
        ArrayList<String> pairs = (ArrayList<String>) provisioning.get("pushservers");
        if (pairs!=null)
            ss.UserPrefs().pushservers = PushServer.FromPairs(pairs);

        String resolved = (String) provisioning.get("resolvedpush");
        if (resolved!=null)
            ss.UserPrefs().resolvedpush = resolved;
        // Each rule must have a Type. Exactly GSM sets useGSM, and any other type clears it. Rules
        // are appended to the profile's CloudRules in list order.
        ArrayList<HashMap<String,String>> ruleslist = (ArrayList<HashMap<String, String>>) provisioning.get("ruleslist");
        if (ruleslist!=null) {
            for (HashMap<String,String> rule:ruleslist){
                DialRule dialrule = new DialRule();
                dialrule.name = rule.get("Name");
                dialrule.matchPattern = rule.get("MatchNumber");
                dialrule.prefixAdd = rule.get("PrefixAdd");
                dialrule.prefixRemove = rule.get("PrefixRemove");
                if (!rule.get("Type").equals("GSM"))
                dialrule.useGSM = false;
                else
                dialrule.useGSM = true;

                p.CloudRules.add(dialrule);
            }
        }

        // Maps the server mode onto two settings, the Config mode and the user's preference. Push
        // & Standard and Push & RunInBackground set PushAndStandard but leave the user's
        // preference as it was. Unknown values disable incoming calls, and a missing key means
        // standard only. A later usetunnel Enabled overrides all of this with PushOnly.
        s = (String) provisioning.get("incomingcallsmode");
        if (s!=null) {
            if (s.equals("Enabled") || s.equals("Standard") || s.equals("RunInBackground")) {
                c.incomingCallMode = "StandardOnly";
                ss.UserPrefs().incomingCallsMode = "Standard";
            } else {
                if (s.equals("Push")) {
                    c.incomingCallMode = "PushOnly";
                    ss.UserPrefs().incomingCallsMode = "Push";
                } else  {
                    if (s.equals("Push & Standard") || s.equals("Push & RunInBackground")) {
                        c.incomingCallMode = "PushAndStandard";
                        if (ss.UserPrefs().incomingCallsMode.equals("Standard"))
                            ss.UserPrefs().incomingCallsMode = "Standard";
                    } else {
                        c.incomingCallMode = "Disabled";
                        ss.UserPrefs().incomingCallsMode = "Off";
                    }

                }
            }
        } else {
            c.incomingCallMode = "StandardOnly";
            ss.UserPrefs().incomingCallsMode = "Standard";
        }

        // Unrecognised and missing values both fall back to Private. The same pattern below
        // defaults ipversion to IPV4Only and incomingCallerId to FromUsername.
        s =(String) provisioning.get("siptraversal");
        if (s != null) {
            if (s.equals("Global"))
                p.SipTraversal =  "Global";
            else
            if (s.equals("Static"))
                p.SipTraversal = "Static";
            else
                p.SipTraversal = "Private";
        } else {
            p.SipTraversal = "Private";
        }

        s =(String) provisioning.get("ipversion");
        if (s != null) {
            if (s.equals("Prefer IPV4"))
                p.IPVersion =  "PreferIPV4";
            else
            if (s.equals("Prefer IPV6"))
                p.IPVersion = "PreferIPV6";
            else if (s.equals("IPV6 Only"))
                p.IPVersion = "IPV6Only";
            else
                p.IPVersion = "IPV4Only";
        } else {
            p.IPVersion = "IPV4Only";
        }

        s =(String) provisioning.get("incomingCallerId");
        if (s != null) {
            if (s.equals("PAssertedIdentity"))
                p.IncomingCallerId =  "PAssertedIdentity";
            else if (s.equals("RemotePartyId"))
                p.IncomingCallerId = "RemotePartyId";
            else if (s.equals("PPreferredIdentity"))
                p.IncomingCallerId = "PPreferredIdentity";
            else
                p.IncomingCallerId = "FromUsername";
        } else {
            p.IncomingCallerId = "FromUsername";
        }

        // A missing ignoreDisplayName means true.
        s =(String) provisioning.get("ignoreDisplayName");
        if (s != null) {
            if (s.equals("Enabled"))
                p.ignoreDisplayName =  true;
            else
                p.ignoreDisplayName = false;
        } else {
            p.ignoreDisplayName = true;
        }



        // Privacy policy settings apply only to Whitelabel. The text and color fields are replaced
        // only when present, so older values otherwise remain.
        if (type.equals(WHITELABEL)) {

            s = (String) misc.get("enableprivacypolicy");
            if (s != null) {
                if (s.equals("Enabled"))
                    c.privacyEnabled = true;
                else
                    c.privacyEnabled = false;
            } else {
                c.privacyEnabled = false;
            }


            s = (String) misc.get("privacyheading");
            if (s != null) {
                c.privacyTitleText = s;
            }

            s = (String) misc.get("privacypolicy");
            if (s != null) {
                c.privacyText = s;
            }
            s = (String) misc.get("privacybtntext");
            if (s != null) {
                c.privacyBtnText = s;
            }
            s = (String) misc.get("privacybtntextcolor");
            if (s != null) {
                c.privacyBtnTextColor = s;
            }
            s = (String) misc.get("privacybtncolor");
            if (s != null) {
                c.privacyBtnColor = s;
            }
        }

        // enable external config overrides
        try {
            // Copies externalsip and its companion fields for Whitelabel when the
            // external_provisioning resource is on, and for SessionCloud when autoprov enabled
            // external provisioning above. Other combinations leave them as they were. A missing
            // updateprovisioning fails the boolean cast and lands in the catch, which clears both
            // flags but keeps any externalsip already assigned.
            if ((type.equals(WHITELABEL)) && ( useexternalProvisioning )){
                c.externalsip = (ArrayList<HashMap<String, String>>)provisioning.get("externalsip");
                v2 = (boolean)provisioning.get("updateprovisioning");
                if (v2) {
                    c.updateprovisioning = true;
                } else {
                    c.updateprovisioning = false;
                }
                s = (String)provisioning.get("provisioning_errmsg");
                if (s != null)
                    c.provisioning_errmsg = s;
            } else if ((type.equals(SESSIONCLOUD)) && ( c.externalProvisioning )){
                c.externalsip = (ArrayList<HashMap<String, String>>)provisioning.get("externalsip");
                v2 = (boolean)provisioning.get("updateprovisioning");
                if (v2) {
                    c.updateprovisioning = true;
                } else {
                    c.updateprovisioning = false;
                }
                s = (String)provisioning.get("provisioning_errmsg");
                if (s != null)
                    c.provisioning_errmsg = s;
            }
        } catch (Exception e){
            c.updateprovisioning =false;
            c.provisioning_errmsg = "";
        }

        // The following keys are read without null checks, so each must be present or the method
        // throws part way: subscribevm, stunWifi, stun3g, udpkeepalive, srtp, usetunnel, sms,
        // useencryption, useg729, usesubdomains, uselog, preconfiguredtype and all five help title
        // and link pairs. wificodecs and threeGcodecs must also be lists.
        if (((String)provisioning.get("subscribevm")).equals("Enabled")){
            p.SubscribeMWI=true;
        } else {
            p.SubscribeMWI=false;
        }


        p.StunServer = (String) provisioning.get("stun");
        p.PushProxy = (String) provisioning.get("pushproxy");

        if (((String) provisioning.get("stunWifi")).equals("Enabled")){
            p.StunEnabled = true;
        } else
            p.StunEnabled = false;
        if (((String) provisioning.get("stun3g")).equals("Enabled")){
            p.Stun3GEnabled = true;
        } else {
            p.Stun3GEnabled = false;
        }
        if (((String) provisioning.get("udpkeepalive")).equals("Enabled"))
            p.EnableUdpKeepalives=true;
        else
            p.EnableUdpKeepalives=false;

        // Sets the brand-level default. The per-account srtp key applied when accounts are built
        // can change it for a single account.
        if (((String) provisioning.get("srtp")).equals("Enabled"))
            p.EncryptAudio = "Always";
        else
            p.EncryptAudio = "Disabled";

        p.TunnelIP = (String) provisioning.get("remotetunnelip");

        // Tunnel mode forces push-only incoming calls, overriding incomingcallsmode above. Without
        // the tunnel, outbound proxy settings are reset to off, an empty domain and UDP.
        if (((String) provisioning.get("usetunnel")).equals("Enabled")){
            p.EnableTunnel = true;
            c.useTunnel = true;
            c.incomingCallMode = "PushOnly";
            ss.UserPrefs().incomingCallsMode = "Push";
        } else {
            p.EnableTunnel=false;
            p.OutboundEnabled = false;
            p.OutboundDomain = "";
            p.OutboundTransport = "UDP";
            c.useTunnel = false;
        }


        // Each codec entry is a single-entry map, and only the value of its first entry names the
        // codec. Known names are appended as enabled, in server order, and unknown names are
        // skipped. Example: a list naming Opus then G722 gives those two, in that order.
        ArrayList<HashMap<String, String>> codecs = (ArrayList<HashMap<String, String>>) provisioning.get("wificodecs");
        for (HashMap<String, String> codec: codecs) {
            Map.Entry<String,String> entry = codec.entrySet().iterator().next();

            String code1 = entry.getValue();

            if (code1.equals("G729A"))
                p.CodecsWifiArray.add(new SerializablePair("G729A", true));
            else if (code1.equals("iLBC"))
                p.CodecsWifiArray.add(new SerializablePair("iLBC", true));
            else if (code1.equals("G711U"))
                p.CodecsWifiArray.add(new SerializablePair("G711U", true));
            else if (code1.equals("G711A"))
                p.CodecsWifiArray.add(new SerializablePair("G711A", true));
            else if (code1.equals("GSM"))
                p.CodecsWifiArray.add(new SerializablePair("GSM", true));
            else if (code1.equals("G722"))
                p.CodecsWifiArray.add(new SerializablePair("G722", true));
            else if (code1.equals("Opus"))
                p.CodecsWifiArray.add(new SerializablePair("Opus", true));

        }

        // Video codec lists are optional. Only H264 and VP8 are recognised, and anything else is
        // skipped.
        ArrayList<HashMap<String, String>> videocodecs = (ArrayList<HashMap<String, String>>) provisioning.get("videowificodecs");
        if (videocodecs != null) {
            for (HashMap<String, String> codec : videocodecs) {
                Map.Entry<String, String> entry = codec.entrySet().iterator().next();

                String code1 = entry.getValue();

                if (code1.equals("H264"))
                    p.VideoCodecsWifiArray.add(new SerializablePair("H264", true));
                else if (code1.equals("VP8"))
                    p.VideoCodecsWifiArray.add(new SerializablePair("VP8", true));
            }
        }


        // Mobile-data codecs follow the same rules as the Wi-Fi list, and this list is required.
        codecs = (ArrayList<HashMap<String, String>>) provisioning.get("threeGcodecs");
        for (HashMap<String, String> codec: codecs) {
            Map.Entry<String,String> entry = codec.entrySet().iterator().next();

            String code1 = entry.getValue();
            if (code1.equals("G729A"))
                p.Codecs3GArray.add(new SerializablePair("G729A", true));
            else if (code1.equals("iLBC"))
                p.Codecs3GArray.add(new SerializablePair("iLBC", true));
            else if (code1.equals("G711U"))
                p.Codecs3GArray.add(new SerializablePair("G711U", true));
            else if (code1.equals("G711A"))
                p.Codecs3GArray.add(new SerializablePair("G711A", true));
            else if (code1.equals("GSM"))
                p.Codecs3GArray.add(new SerializablePair("GSM", true));
            else if (code1.equals("G722"))
                p.Codecs3GArray.add(new SerializablePair("G722", true));
            else if (code1.equals("Opus"))
                p.Codecs3GArray.add(new SerializablePair("Opus", true));
        }

        ArrayList<HashMap<String, String>> videoCodecs = (ArrayList<HashMap<String, String>>) provisioning.get("videothreegcodecs");
        if (videoCodecs != null) {
            for (HashMap<String, String> codec : videoCodecs) {
                Map.Entry<String, String> entry = codec.entrySet().iterator().next();

                String code1 = entry.getValue();

                if (code1.equals("H264"))
                    p.VideoCodecs3GArray.add(new SerializablePair("H264", true));
                else if (code1.equals("VP8"))
                    p.VideoCodecs3GArray.add(new SerializablePair("VP8", true));
            }
        }

        // The finished profile becomes the brand profile that account creation builds on.
        c.brandProfile = p;
        c.accountName = brand;
        c.themecolor = (String) misc.get("themeColor");
        c.callbtncolor = (String) misc.get("callBtnColor");
        // g is the graphics object chosen at the start, so the returned object must include it.
        c.logotextcolor = (String) g.get("logoTextColor");
        c.logobackgroundcolor = (String) g.get("logoBackgroundColor");
        c.contactemail = (String) misc.get("contactEmail");
        // version must be stored as an Integer for this cast to succeed.
        c.version = (int) o.get("version");
        c.cloudid = o.getObjectId();
        UserPrefsSettings userprefs = ss.UserPrefs();

        // Sets both the Config flag and the user's global SMS preference. Per-account messaging
        // keys applied later can change the Config flag again.
        if (((String)provisioning.get("sms")).equals("Enabled")){
            c.useSMS=true;
            userprefs.enableGlobalSMS=true;
        }
        else {
            c.useSMS = false;
            userprefs.enableGlobalSMS=false;
        }

        if (((String)provisioning.get("useencryption")).equals("Enabled"))
            c.useEncryption = true;
        else
            c.useEncryption=false;

        String remotebook = (String)provisioning.get("remotephonebookenabled");
        if (remotebook!=null) {
            if (remotebook.equals("Enabled"))
                c.remotePhoneBookEnabled = true;
            else
                c.remotePhoneBookEnabled = false;
        } else {
            c.remotePhoneBookEnabled = false;
        }

        s = (String)provisioning.get("showlocalphonebook");
        if (s!=null) {
            if (s.equals("Enabled"))
                c.showLocalPhoneBook = true;
            else
                c.showLocalPhoneBook = false;
        } else {
            c.showLocalPhoneBook = true;
        }

        s = (String)provisioning.get("remotephonebookdisplayname");
        if (s!=null) {
            c.remotePhoneBookDisplayName = s;
        }

        // A missing allowRecording allows recording.
        v = (String) provisioning.get("allowRecording");
        if (v != null) {
            if (v.equals("Enabled"))
                c.allowRecording = true;
            else
                c.allowRecording = false;
        } else
            c.allowRecording = true;

        // Sets useTunnel again from the same key as the tunnel block above, with the same result.
        if (((String)provisioning.get("usetunnel")).equals("Enabled")){
            c.useTunnel=true;
        } else
            c.useTunnel = false;

        if (((String)provisioning.get("useg729")).equals("Enabled")){
            c.useG729 = true;
        }
        else
            c.useG729 = false;

        // tlsverify changes only when the key is present.
        s = (String)provisioning.get("tlsverify");
        if (s != null) {
            if (s.equals("Enabled"))
                c.tlsverify = true;
            else
                c.tlsverify = false;
        }

        s = (String)provisioning.get("customDns");
        if (s != null) {
            if (s.equals("Enabled"))
                ss.UserPrefs().customdns = true;
            else
                ss.UserPrefs().customdns = false;
        } else {
            ss.UserPrefs().customdns = false;
        }

        // An empty or missing name server falls back to a fixed default address. Each of the two
        // slots is handled separately.
        s = (String)provisioning.get("dns1");
        if (s != null && !s.equals("")) {
            ss.UserPrefs().nameserver1 = s;
        } else {
            ss.UserPrefs().nameserver1 = "8.8.8.8";
        }

        s = (String)provisioning.get("dns2");
        if (s != null && !s.equals("")) {
            ss.UserPrefs().nameserver2 = s;
        } else {
            ss.UserPrefs().nameserver2 = "8.8.4.4";
        }


        if (((String)provisioning.get("usesubdomains")).equals("Enabled")){
            c.usesubdomains = true;
        } else
            c.usesubdomains = false;

        if (((String)provisioning.get("uselog")).equals("Enabled")){
            c.useLog = true;
        } else
            c.useLog = false;

        // Only the strings 0 to 3 are accepted. Any other value leaves preconfiguredType
        // unchanged.
        String l1 = (String)provisioning.get("preconfiguredtype");
        if (l1.equals("0")) {
            c.preconfiguredType = 0;
        } else if (l1.equals("1")) {
            c.preconfiguredType = 1;
        } else if (l1.equals("2")) {
            c.preconfiguredType = 2;
        } else if (l1.equals("3")) {
            c.preconfiguredType = 3;
        }

        // A missing or empty help title keeps the previous one.
        l1 = (String)misc.get("helptitle");
        if (l1!=null) {
            if (!l1.equals(""))
                c.helptitle = l1;
        }

        l1 = (String)misc.get("credentials_source");
        if (l1!=null) {
            if (l1.equals(CREDENTIALS_SOURCE_PROFILE))
                c.credentials_source = CREDENTIALS_SOURCE_PROFILE;
            else
                c.credentials_source = CREDENTIALS_SOURCE_PROVISIONING;
        }

        c.brandedConfig= (int)provisioning.get("brandedconfig");

        // Help links are rebuilt from scratch each time. Each title and link pair with both values
        // non-empty becomes a single-entry map, in order 1 to 5. Example: an empty title2 skips
        // pair 2, so pair 3 becomes the second link.
        c.helplinks.clear();
        String l2 = (String)misc.get("title1");
        String l3 = (String)misc.get("link1");

        if (!l2.equals("") && !l3.equals("")) {
            HashMap<String,String> link1 = new HashMap<>();
            link1.put(l2, l3);
            c.helplinks.add(link1);
        }

        l2 = (String)misc.get("title2");
        l3 = (String)misc.get("link2");
        if (!l2.equals("") && !l3.equals("")) {
            HashMap<String,String> link2 = new HashMap<>();
            link2.put(l2, l3);
            c.helplinks.add(link2);
        }

        l2 = (String)misc.get("title3");
        l3 = (String)misc.get("link3");
        if (!l2.equals("") && !l3.equals("")) {
            HashMap<String,String> link3 = new HashMap<>();
            link3.put(l2, l3);
            c.helplinks.add(link3);
        }

        l2 = (String)misc.get("title4");
        l3 = (String)misc.get("link4");
        if (!l2.equals("") && !l3.equals("")) {
            HashMap<String,String> link4 = new HashMap<>();
            link4.put(l2, l3);
            c.helplinks.add(link4);
        }

        l2 = (String)misc.get("title5");
        l3 = (String)misc.get("link5");

        if (!l2.equals("") && !l3.equals("")) {
            HashMap<String,String> link5 = new HashMap<>();
            link5.put(l2, l3);
            c.helplinks.add(link5);
        }

        // Reached only when every required key above has been read without an exception.
        c.initialised = true;
    }


    /**
     * Pins the object to the Parse local datastore, paints the logo frame background and downloads
     * the density-matched logo into img. The file is fetched in the background, so the bitmap may
     * arrive after SessionTalkActivity has started.
     */
    void UpdateGraphics(ParseObject o, String type){
        o.pinInBackground();

        String logoResolution = null;
        // Examples: a densityDpi of 320 falls in the XHIGH bucket and picks LOGO_XHDPI. 640 is
        // above XXHIGH and still gets the XXHDPI logo. A value below DENSITY_LOW matches no bucket
        // and leaves logoResolution null.
        int density = getResources().getDisplayMetrics().densityDpi;

        // pick the logo variant for the screen density bucket
        if (density == DisplayMetrics.DENSITY_LOW)
            logoResolution = SessionTalkActivity.LOGO_LDPI;
        else if (density > DisplayMetrics.DENSITY_LOW && density <= DisplayMetrics.DENSITY_MEDIUM)
            logoResolution = SessionTalkActivity.LOGO_MDPI;
        else if (density > DisplayMetrics.DENSITY_MEDIUM && density <= DisplayMetrics.DENSITY_HIGH)
            logoResolution = SessionTalkActivity.LOGO_HDPI;
        else if (density > DisplayMetrics.DENSITY_HIGH && density <= DisplayMetrics.DENSITY_XHIGH)
            logoResolution = SessionTalkActivity.LOGO_XHDPI;
        else if (density > DisplayMetrics.DENSITY_XHIGH && density <= DisplayMetrics.DENSITY_XXHIGH)
            logoResolution = SessionTalkActivity.LOGO_XXHDPI;
        else if (density > DisplayMetrics.DENSITY_XXHIGH)
            logoResolution = SessionTalkActivity.LOGO_XXHDPI;


        ParseObject g;
        SharedSettings ss = SharedSettings.Instance();
        Config c = ss.GetConfig();

        // persist the background color of the logo
        fl.setBackgroundColor(c.LogoBackgroundColor());

        UserPrefsSettings userprefs = ss.UserPrefs();

        // Whitelabel reads its graphics and stores the licensed flag. Other types read the
        // operator graphics and leave licensed unchanged.
        if (type.equals(OperatorActivity.kWhitelabel)) {
            g = (ParseObject) o.get("whitelabelandroidgraphics");

            userprefs.licensed = o.getBoolean("licensed");

        }
        else
            g = (ParseObject) o.get("operatorandroidgraphics");


        // The graphics object must hold a file under the chosen resolution key.
        final ParseFile logoFile = (ParseFile) g.get(logoResolution);

        logoFile.getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] bytes, ParseException e) {
                // Decode and display failures are swallowed, and download errors are only logged.
                // In both cases the image view keeps whatever it showed before.
                if (e == null) {
                    try {
                        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        img.setImageBitmap(bm);
                    } catch (Exception e2) {

                    }
                }
                else
                    Log.v("Preconfigured", "There was a problem downloading the data.");
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {


        // The binder is the engine's local binder, so the service runs in this process and its
        // instance is called directly.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the BackgroundEngine, cast the IBinder and get its instance
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the connection is lost. mService keeps its old reference here.
            mBound = false;
        }
    };


}
