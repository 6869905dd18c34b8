/*
 * Shows a themed list of help topics and opens each one in WebHelp. Without a cloud session, the
 * list comes from the tutorials string array, and the clicked position picks one of five fixed
 * anchors. With a cloud session, cfg.helplinks supplies both the title and the URL, and the URL
 * has credentials filled in before it is passed on. The tut_menu option sends a support email with
 * the app log file attached, addressed either to a brand string or to cfg.contactemail.
 * BackgroundEngine is bound in onResume and unbound in onPause, both through the application
 * context.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Help extends AppBaseActivity {
    private static final String HELP_TAG = "Help";
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause clears it.
     */
    boolean mBound =false;
    /**
     * Lets onCreateOptionsMenu call invalidateOptionsMenu only once. That call makes the framework
     * run onCreateOptionsMenu again, so without the flag it would repeat on every pass.
     */
    boolean menuInit_ =false;
    /**
     * In the non-cloud list, the order of these titles must match the anchor positions 0 to 4 in
     * the click handler.
     */
    private String[] writtentutorials;
    /**
     * Set by onServiceConnected and used by onServiceDisconnected to clear the accounts handler.
     */
    private BackgroundEngine mService;
    /**
     * Binds to BackgroundEngine only while the activity is resumed; mBound tracks whether the
     * service is connected.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.v(HELP_TAG," TopLevelAccounts onServiceConnected");
            // The cast holds only for the LocalBinder of BackgroundEngine in this process; a
            // binder of any other type throws ClassCastException here.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(HELP_TAG," TopLevelAccounts onServiceDisconnected");
            // Relies on mService from an earlier onServiceConnected, since a disconnect is
            // reported only after a connection.
            mService.SetAccountsHandler(null);
            mBound = false;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            setContentView(R.layout.tutoriallist);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // Final so that the adapter's getView and the click listener below can capture the
            // same Config.
            final Config cfg = SharedSettings.Instance().GetConfig();
            toolbar.setTitleTextColor(cfg.ThemeColor());

            Drawable overflow = toolbar.getOverflowIcon();
            // SRC_IN keeps the icon's shape from its alpha and paints it in the theme color; the
            // back arrow below gets the same tint.
            overflow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);

            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            upArrow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ListView listView = (ListView) findViewById(R.id.tutorialslist);

            // The config title is used only when it is non-empty and a cloud session is on;
            // otherwise the string resource is used.
            if (!cfg.helptitle.equals("") && cfg.sessioncloud)
                getSupportActionBar().setTitle(cfg.helptitle);
            else
                getSupportActionBar().setTitle(R.string.help_rules_title);


            // Defined Array values to show in ListView
            writtentutorials = this.getResources().getStringArray(R.array.tutorials);

            List<String> strlinks;

            // Arrays.asList is fixed-size, so copying it into an ArrayList keeps the adapter's
            // list resizable.
            if (!cfg.sessioncloud)
                strlinks= new ArrayList<String>(Arrays.asList(writtentutorials));
            else {
                strlinks = new ArrayList<String>();
                for (HashMap<String, String> entry: cfg.helplinks) {
                    String name;
                    // The title is the key of the first entry the map's iterator returns, so a
                    // one-entry map reads as title to URL. An empty map throws
                    // NoSuchElementException, which the outer catch takes, and the list is never
                    // set.
                    name=(String)((Map.Entry)entry.entrySet().iterator().next()).getKey();

                    strlinks.add(name);
                }
            }

            ArrayAdapter adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, strlinks) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    // super.getView inflates or reuses the row and only the text color is changed,
                    // so recycled rows also keep the theme color.
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById (android.R.id.text1);
                    tv.setTextColor(cfg.ThemeColor());
                    return view;
                }
            };

            // Assign adapter to ListView
            listView.setAdapter(adapter);

            listView.setTextFilterEnabled(true);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long id) {
                    // Position 0 opens setupsip, 1 userprefs, 2 sipsettings, 3 diallingrules and 4
                    // troubleshooting; any higher position does nothing.
                    if (!cfg.sessioncloud) {
                        if (position  == 0) {
                            Intent intent = new Intent(Help.this, WebHelp.class);
                            intent.putExtra("anchor","setupsip");

                            startActivity(intent);
                        } else if (position==1) {
                            Intent intent = new Intent(Help.this, WebHelp.class);
                            intent.putExtra("anchor","userprefs");

                            startActivity(intent);
                        } else if (position==2) {
                            Intent intent = new Intent(Help.this, WebHelp.class);
                            intent.putExtra("anchor","sipsettings");

                            startActivity(intent);
                        } else if (position==3) {
                            Intent intent = new Intent(Help.this, WebHelp.class);
                            intent.putExtra("anchor","diallingrules");

                            startActivity(intent);
                        } else if (position==4) {
                            Intent intent = new Intent(Help.this, WebHelp.class);
                            intent.putExtra("anchor","troubleshooting");

                            startActivity(intent);
                        }
                    } else {

                        // strlinks was built from helplinks in the same order, so position indexes
                        // the matching map here, and its first entry's value is the URL.
                        String url=(String)((Map.Entry)cfg.helplinks.get(position).entrySet().iterator().next()).getValue();

                        SharedSettings settings=SharedSettings.Instance();
                        Profile p=settings.ActiveProfile();
                        // Fills %user% and %pwd% from the active profile or from provisioning
                        // credentials, whichever the config names, as plain text.
                        if (cfg.credentials_source.equals(OperatorActivity.CREDENTIALS_SOURCE_PROFILE))
                            url=url.replace("%user%", p.Username).replace("%pwd%", p.Password);
                        else
                            url=url.replace("%user%",cfg.provisioningusername).replace("%pwd%", cfg.provisioningpassword);


                        // The full URL travels in the same anchor extra that the fixed anchors
                        // use, so WebHelp receives either form under one key.
                        Intent intent = new Intent(Help.this, WebHelp.class);
                        intent.putExtra("anchor",url);
                        startActivity(intent);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure during setup is only printed, and the activity stays open with whatever
            // was set before it.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Config cfg=SharedSettings.Instance().GetConfig();
        // The item's view is looked up in the activity layout and may not be there yet, hence the
        // null and type check.
        View v = findViewById(R.id.tut_menu);
        if (v!=null && v instanceof TextView) {
            TextView tv = (TextView) v;
            tv.setTextColor(cfg.ThemeColor());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = new Intent(this, BackgroundEngine.class);
            // Because the bind goes through the application context, onPause must unbind through
            // that same context, which it does.
            getApplicationContext().bindService(intent, mConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception e) {

        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.tutorials_menu, menu);

            if (!menuInit_) {
                invalidateOptionsMenu();
                menuInit_=true;
            }

        } catch (Exception e) {

            return false;
        }

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Handle item selection
            int itemId = item.getItemId();
            if (itemId == R.id.tut_menu) {

                // Both branches below build the same send intent with the log attached; they
                // differ only in the recipient.
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                Config cfg = SharedSettings.Instance().GetConfig();
                // The log path is <external files>/appdata/<package>.log, for example
                // .../appdata/co.jalrizo.corelib.log if the package has that name.
                String logfilename = getLogStorageDir("appdata").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";

                File logfile = new File(logfilename);
                if (!cfg.sessioncloud) {
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.brand_support_email)});
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request");
                    // From API 24 on, a file URI in an intent throws FileUriExposedException. The
                    // log is therefore shared as a FileProvider content URI with a read grant,
                    // using the package name as the authority.
                    if (Build.VERSION.SDK_INT > 23) {
                        Uri logfileUri = FileProvider.getUriForFile(this, getPackageName(), logfile);
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, logfileUri);
                        emailIntent.setType("plain/text");
                    } else {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile));
                        emailIntent.setType("plain/text");
                    }

                    startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                } else {

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{cfg.contactemail});
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request");

                    if (Build.VERSION.SDK_INT > 23) {
                        Uri logfileUri = FileProvider.getUriForFile(this, getPackageName(), logfile);
                        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        emailIntent.putExtra(Intent.EXTRA_STREAM, logfileUri);
                        emailIntent.setType("plain/text");
                    } else {
                        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile));
                        emailIntent.setType("plain/text");
                    }

                    startActivity(Intent.createChooser(emailIntent, "Choose Email Client"));
                }
                return true;
            }

            // The toolbar up arrow acts as back.
            if (itemId == android.R.id.home) {
                onBackPressed();
                return true;
            }

            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            // Any failure, such as FileProvider rejecting the path, reports the item as not
            // handled.
            return false;
        }
    }


    public File getLogStorageDir(String dirName) {
        // Get the log directory inside the app's external files directory.
        File file = new File(this.getExternalFilesDir(""), dirName);
        // mkdirs also returns false when the directory already exists, so this error is logged on
        // every call after the first; the File is returned either way.
        if (!file.mkdirs()) {
            Log.e("", "Directory not created");
        }
        return file;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unbinds whether or not onServiceConnected has come yet; with nothing bound the
            // catch takes the exception.
            getApplicationContext().unbindService(mConnection);
            mBound=false;
        } catch (Exception e) {
            Log.v(HELP_TAG,"Exception thrown unbinding service");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.v(HELP_TAG," TopLevelAccounts start Activity");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
