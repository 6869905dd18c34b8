/*
 * Shows a themed list of actions for the call recording held in the static detail. Row 0 plays the
 * file, row 1 shares it and row 2 asks to delete it. Play and share build ACTION_VIEW or
 * ACTION_SEND intents, using a FileProvider content Uri on Android 7 and later and a plain file
 * Uri before that. Delete shows DeleteDialogFragment, and this activity is its listener through
 * onFinishDeleteDialog, which removes the file, clears the detail's recording fields and closes
 * the screen. The BackgroundEngine service is bound in onResume and unbound in onPause, with
 * mConnection tracking the binding.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Recording extends AppBaseActivity implements DeleteDialogFragment.DeleteDialogListener {
    private static final String RECORD_TAG = "Record";

    /**
     * Static and shared; it must be non-null with a recordFileName before a row is clicked or
     * deletion is confirmed, since both paths dereference it.
     */
    public static CallDetail detail;
    /**
     * Set only in onServiceConnected and left unchanged on unbind, so it can still point at an old
     * service after onPause.
     */
    private BackgroundEngine mService;
    boolean mBound = false;

    /**
     * Binding is tracked in mBound, which is true only after onServiceConnected has run.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.v(RECORD_TAG, " TopLevelAccounts onServiceDisconnected");
            // Clears the accounts handler on the service when the connection is lost.
            mService.SetAccountsHandler(null);
            mBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.v(RECORD_TAG, " TopLevelAccounts onServiceConnected");
            // The cast only works because the service runs in this process and returns its
            // LocalBinder.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
    };
    /**
     * Loaded from R.array.recoptions; its order must match the click handler, which treats
     * positions 0, 1 and 2 as play, share and delete.
     */
    private String[] options;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recordingoptions);
        final Config cfg = SharedSettings.Instance().GetConfig();

        ListView listV = (ListView) findViewById(R.id.recordinglist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(cfg.ThemeColor());
        // SRC_IN tints the overflow icon, and below the back arrow, to the theme colour while
        // keeping their shapes.
        toolbar.getOverflowIcon().setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);

        final Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.recording_title);

        final Resources res = getResources();
        options = res.getStringArray(R.array.recoptions);

        ArrayList<String> list = new ArrayList<String>(Arrays.asList(options));
        // getView sets the theme colour on every call, recycled convertView rows included, so no
        // row keeps the default text colour.
        ArrayAdapter<String> modes = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_list_item_1,
                list) {
            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view
                        .findViewById(android.R.id.text1);
                tv.setTextColor(cfg.ThemeColor());
                return view;
            }
        };
        listV.setAdapter(modes);

        listV.setTextFilterEnabled(true);

        listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // If detail or its file name is null, this throws, the catch below logs it and
                    // the click does nothing.
                    File f = new File(detail.recordFileName);


                    if (position == 0) {
                        // play the recording
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        // SDK_INT above 23 means Android 7 or later, where handing a file Uri to
                        // another app throws. The FileProvider authority used here is the package
                        // name, so it must match the provider declared in the manifest.
                        if (Build.VERSION.SDK_INT > 23) {
                            Uri contentUri =
                                    FileProvider.getUriForFile(Recording.this,
                                            getPackageName(),
                                            f);
                            // Lets whichever app is picked in the chooser read the content Uri.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.setDataAndType(contentUri, "audio/*");

                        } else {
                            intent.setDataAndType(Uri.fromFile(f), "audio/*");

                        }
                        startActivity(Intent.createChooser(intent, null));

                    } else if (position == 1) {


                        Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "Call Recording");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Recording");
                        if (Build.VERSION.SDK_INT > 23){
                            Uri contentUri =
                                    FileProvider.getUriForFile(Recording.this,
                                            getPackageName(),
                                             f);
                            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            // The type "plain/text" is set in both branches, so the chooser lists
                            // apps that accept that type.
                            sendIntent.setType("plain/text");
                        }else {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                            sendIntent.setType("plain/text");
                        }
                        startActivity(Intent.createChooser(sendIntent, "Choose Email Client"));

                    } else if (position == 2) {


                        FragmentManager fm = getSupportFragmentManager();
                        // Nothing is deleted here; the file is removed only in
                        // onFinishDeleteDialog.
                        DeleteDialogFragment deleteFragment = new DeleteDialogFragment();
                        deleteFragment.mDetails = res.getString(R.string.delete_recording);
                        deleteFragment.show(fm, "");


                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true with no inflated items shows an empty options menu.
        return true;

    }

    public boolean onOptionsItemSelected(MenuItem item) {

        int itemid = item.getItemId();
        switch (itemid) {

// handle clicks on the Home/Up button
            case android.R.id.home:
                // Goes to the parent activity declared in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;

        }
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onFinishDeleteDialog() {
        File f = new File(detail.recordFileName);
        boolean deleted = f.delete();
        Log.v("", "file deleted = " + deleted);
        if (deleted) {
            // Clearing these fields stops the shared detail from pointing at a file that no longer
            // exists.
            detail.recordFileName = null;
            detail.recordFile = false;
            Toast toast = Toast.makeText(this, getString(R.string.file_deleted), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            // Closes this screen, since every row acts on the deleted file.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent(this, BackgroundEngine.class);
        // The binding uses the application context, so onPause must unbind through that same
        // context. Each resume adds one binding and each pause releases it.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    protected void onPause() {
        super.onPause();

        // Unbinding a connection that is not bound throws, and the exception is caught; the unbind
        // is made even before onServiceConnected, so the binding from onResume is released.
        try {
            getApplicationContext().unbindService(mConnection);
            mBound = false;

        } catch (Exception e)
        {
            Log.v(RECORD_TAG, "Exception thrown unbinding service");
            e.printStackTrace();
        }
    }

    protected void onStart() {
        super.onStart();
        Log.v(RECORD_TAG, " TopLevelAccounts start Activity");
    }

    protected void onStop() {
        super.onStop();
    }
}
