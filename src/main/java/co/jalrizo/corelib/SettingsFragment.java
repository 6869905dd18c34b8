/*
 * Settings screen activity: it shows a list built from the toplevelsettings string array and
 * routes each tap to another screen, with the routing changed when the config's sessioncloud flag
 * is set. While started, it binds to BackgroundEngine so the toolbar menu can show a back-to-call
 * item whenever the call list is non-empty. During onCreate it also starts one background Parse
 * lookup. Outside sessioncloud this refreshes the push server list in user prefs. Inside
 * sessioncloud it loads a density-matched logo into About.imgdata, which the sessioncloud About
 * entry waits for before it opens.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends AppBaseActivity {

    /**
     * Set true once the binder arrives and false on disconnect or in onStop; the menu code checks
     * mService, not this flag.
     */
    boolean mBound = false;
    private String[] settings;
    /**
     * Stays null until onServiceConnected runs. While it is null, onPrepareOptionsMenu skips the
     * back-to-call check, so that item stays as the menu resource defines it.
     */
    private BackgroundEngine mService;
    private String SETTINGS_TAG = "SETTINGS";
    /**
     * Column names on the graphics Parse object, one per screen density bucket; onCreate picks one
     * from densityDpi to fetch the matching logo file.
     */
    static String LOGO_LDPI = "about240x320";
    static String LOGO_MDPI = "about320x480";
    static String LOGO_HDPI = "about480x800";
    static String LOGO_XHDPI = "about720x1280";
    static String LOGO_XXHDPI = "about1080x1920";
    /**
     * Release types compared against the sessioncloud_type string resource, which is also the
     * Parse class that gets queried; MULTIPLE_BRAND is the class of the parent rows that a Brand
     * query matches through.
     */
    public static String SESSIONCLOUD = "SessionCloud";
    public static String BRAND = "Brand";
    public static String MULTIPLE_BRAND = "MultipleBrand";
    public static String WHITELABEL = "Whitelabel";

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.v(SETTINGS_TAG, " SIP Detail onServiceConnected");
            // The cast holds only for the in-process binder that BackgroundEngine returns; it
            // gives direct access to the service object.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            Log.v(SETTINGS_TAG, " SIP Detail onServiceDisconnected");
            // mService keeps its last reference here; only mBound changes.
            mBound = false;
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Clearing first means the menu holds only the settingstoolbar items, whatever it held
        // before.
        menu.clear();
        getMenuInflater().inflate(R.menu.settingstoolbar, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try
        {
            // Runs on every menu refresh, including the one invalidateOptionsMenu triggers after
            // each list tap, so the theme colour and back-to-call visibility follow the current
            // state.
            Config config = SharedSettings.Instance().GetConfig();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitleTextColor(config.ThemeColor());
            toolbar.getOverflowIcon().setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

            MenuItem helpItem = menu.findItem(R.id.help_menu);
            // The default help title is replaced only in sessioncloud builds and only by a
            // non-empty helptitle; a null or empty one keeps the resource title.
            if (config.helptitle != null && !config.helptitle.equals("") && config.sessioncloud)
            {
                helpItem.setTitle(config.helptitle);
            }

            if (mService != null)
            {
                // Back-to-call shows exactly when the call control lists at least one call; for
                // example, one active call gives size 1 and the item appears.
                if (mService.callLevelControl().CallDisplayList().size() > 0)
                {
                    menu.findItem(R.id.back_to_call).setEnabled(true).setVisible(true);
                }
                else
                {
                    menu.findItem(R.id.back_to_call).setEnabled(false).setVisible(false);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, such as a missing toolbar or menu item, returns false, and Android then
            // does not show the menu.
            return false;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        try
        {
            int id = item.getItemId();

            if (id == R.id.back_to_call)
            {
                Intent i = new Intent(SettingsFragment.this, CallScreen.class);
                i.putExtra("dial", false);
                startActivity(i);
                return true;
            }

            if (id == R.id.help_menu)
            {
                Config config = SharedSettings.Instance().GetConfig();

                if (!config.sessioncloud)
                {
                    Intent i = new Intent(SettingsFragment.this, Help.class);
                    startActivity(i);
                }
                else
                {
                    Intent i = new Intent(SettingsFragment.this, Help.class);
                    startActivity(i);
                }
                return true;
            }
        }
        catch (Exception ex)
        {
        }
        // Any other id, and any exception thrown above, ends here with false, so the item is
        // reported as not handled by this activity.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            super.onCreate(savedInstanceState);

            // Result code 2 tells the calling activity that the settings screen was left. It is set
            // here, as a result set after finish (back or up) is not delivered.
            setResult(2);

            setContentView(R.layout.settingsmenu);

            // The click listener below captures cfg, so taps route by this Config object even if
            // SharedSettings later receives a new one.
            Config cfg = SharedSettings.Instance().GetConfig();

            ListView lv = (ListView) findViewById(R.id.settingslist);

            settings = getResources().getStringArray(R.array.toplevelsettings);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(cfg.ThemeColor());
            toolbar.getOverflowIcon().setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);

            // The back arrow gets the same theme tint as the title and the overflow icon, so the
            // whole toolbar uses one colour.
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            upArrow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings);

            // A growable copy is built because Arrays.asList returns a fixed-size list backed by
            // the array.
            ArrayList settingsList = new ArrayList<>(Arrays.asList(settings));

            SettingsAdapter adapter = new SettingsAdapter(this, settingsList);

            lv.setAdapter(adapter);

            lv.setTextFilterEnabled(true);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    try
                    {
                        // Positions follow the order of the toplevelsettings array. From position
                        // 2 on, the target depends on sessioncloud; for example, position 4 opens
                        // About normally but LogViewer in sessioncloud builds.
                        if (position == 0)
                        {
                            Intent i = new Intent(SettingsFragment.this, SipAccountsList.class);
                            i.putExtra("drop", false);
                            startActivity(i);
                        }
                        else if (position == 1)
                        {
                            Intent i = new Intent(SettingsFragment.this, UserPrefs.class);
                            startActivity(i);
                        }
                        else if (position == 2)
                        {

                            if (!cfg.sessioncloud)
                            {
                                Intent i = new Intent(SettingsFragment.this, Premium.class);
                                startActivity(i);
                            }
                            else
                            {
                                Intent i = new Intent(SettingsFragment.this, Help.class);
                                startActivity(i);
                            }
                        }
                        else if (position == 3)
                        {
                            if (!cfg.sessioncloud)
                            {
                                Intent i = new Intent(SettingsFragment.this, Help.class);
                                startActivity(i);
                            }
                            else
                            {
                                // In sessioncloud builds, About opens only after the logo download
                                // below has filled About.imgdata; until then the tap does nothing.
                                if (About.imgdata != null)
                                {
                                    Intent i = new Intent(SettingsFragment.this, About.class);
                                    startActivity(i);
                                }

                            }
                        }
                        else if (position == 4)
                        {
                            if (!cfg.sessioncloud)
                            {
                                Intent i = new Intent(SettingsFragment.this, About.class);
                                startActivity(i);
                            }
                            else
                            {
                                Intent i = new Intent(SettingsFragment.this, LogViewer.class);
                                startActivity(i);
                            }
                        }
                        else if (position == 5)
                        {

                            // Position 5 opens LogViewer in either mode; positions past 5 match no
                            // branch and open nothing.
                            Intent i = new Intent(SettingsFragment.this, LogViewer.class);
                            startActivity(i);
                        }

                        // Rebuilding the menu after a tap re-runs onPrepareOptionsMenu, which
                        // refreshes back-to-call for when the user returns.
                        invalidateOptionsMenu();

                    }
                    catch (Exception ex)
                    {
                    }
                }
            });

            if (!cfg.sessioncloud)
            {
                // Outside sessioncloud, the push server list is fetched asynchronously from the
                // Parse server, newest rows first.
                ParseQuery<ParseObject> query = ParseQuery.getQuery("PushServers");

                query.orderByDescending("createdAt");

                query.findInBackground(new FindCallback<ParseObject>()
                {
                    public void done(List<ParseObject> collections, ParseException e)
                    {
                        if (e == null)
                        {
                            ArrayList<PushServer> servers = new ArrayList<>();
                            // Each row becomes a PushServer built from its Region and Domain
                            // strings; an empty result still replaces the stored list with an
                            // empty one.
                            for (ParseObject coll : collections)
                            {
                                String Region = (String) coll.get("Region");

                                String PushDomain = (String) coll.get("Domain");

                                servers.add(new PushServer(Region, PushDomain));
                            }

                            // The whole list in UserPrefs is replaced, not merged; on error the
                            // branch below only logs, and the previous list stays.
                            SharedSettings.Instance().UserPrefs().pushservers = servers;
                        }
                        else
                        {
                            Log.d("DEBUG", "Error: " + e.getMessage());
                        }
                    }
                });
            }
            else
            {
                // In sessioncloud builds the release type string names the Parse class and picks
                // the filter. The lookup reads only the local datastore, so it finds rows only if
                // they were pinned there earlier.
                String releaseType = getString(R.string.sessioncloud_type);
                String opcode = SharedSettings.Instance().GetConfig().Opcode();

                ParseQuery<ParseObject> query = ParseQuery.getQuery(releaseType);
                query.fromLocalDatastore();

                // Operator releases match on operator code; a release type that matches none of
                // the three branches runs with no filter and no include.
                if (releaseType.equals(SESSIONCLOUD))
                {
                    query.whereEqualTo("operatorcode", opcode);
                    query.include("operatorandroidgraphics");
                }
                else if (releaseType.equals(WHITELABEL))
                {
                    String accountName = getString(R.string.account_name);
                    query.whereEqualTo("accountName", accountName);
                    query.include("whitelabelandroidgraphics");
                }
                else if (releaseType.equals(BRAND))
                {
                    // A Brand row must match the operator code and must point through parent to a
                    // MultipleBrand row whose accountName is this build's account name.
                    query.include("operatorandroidgraphics");
                    ParseQuery<ParseObject> multiQuery = ParseQuery.getQuery(MULTIPLE_BRAND);
                    String accountName = getString(R.string.account_name);
                    multiQuery.whereEqualTo("accountName", accountName);
                    query.whereEqualTo("operatorcode", opcode);
                    query.whereMatchesQuery("parent", multiQuery);
                }

                query.getFirstInBackground(new GetCallback<ParseObject>()
                {
                    public void done(ParseObject entity, ParseException e)
                    {
                        // A null entity, from no match or an error, leaves About.imgdata as it
                        // was.
                        if (entity != null)
                        {
                            try
                            {
                                DisplayMetrics dm = getResources().getDisplayMetrics();

                                String fileName = null;
                                int density = dm.densityDpi;

                                // Worked example: a 320 dpi screen fails the first three tests,
                                // falls in DENSITY_XHIGH's range and takes LOGO_XHDPI. Anything
                                // above DENSITY_XXHIGH reuses the largest logo, and a density
                                // below DENSITY_LOW matches no branch, so fileName stays null.
                                if (density == DisplayMetrics.DENSITY_LOW)
                                {
                                    fileName = LOGO_LDPI;
                                }
                                else if (density > DisplayMetrics.DENSITY_LOW && density <= DisplayMetrics.DENSITY_MEDIUM)
                                {
                                    fileName = LOGO_MDPI;
                                }
                                else if (density > DisplayMetrics.DENSITY_MEDIUM && density <= DisplayMetrics.DENSITY_HIGH)
                                {
                                    fileName = LOGO_HDPI;
                                }
                                else if (density > DisplayMetrics.DENSITY_HIGH && density <= DisplayMetrics.DENSITY_XHIGH)
                                {
                                    fileName = LOGO_XHDPI;
                                }
                                else if (density > DisplayMetrics.DENSITY_XHIGH && density <= DisplayMetrics.DENSITY_XXHIGH)
                                {
                                    fileName = LOGO_XXHDPI;
                                }
                                else if (density > DisplayMetrics.DENSITY_XXHIGH)
                                {
                                    fileName = LOGO_XXHDPI;
                                }

                                ParseObject object;

                                // Whitelabel rows keep their graphics under a different pointer.
                                // The matching include in the query returns the graphics object
                                // with its fields filled.
                                if (releaseType.equals(WHITELABEL))
                                {
                                    object = (ParseObject) entity.get("whitelabelandroidgraphics");
                                }
                                else
                                {
                                    object = (ParseObject) entity.get("operatorandroidgraphics");
                                }

                                // Failures here, such as a missing graphics object or file field,
                                // land in the empty catch, and no logo is fetched.
                                ParseFile imageFile = (ParseFile) object.get(fileName);

                                imageFile.getDataInBackground(new GetDataCallback()
                                {
                                    public void done(byte[] data, ParseException e)
                                    {
                                        if (e == null)
                                        {
                                            // The bytes go into a static field on About, so they
                                            // outlive this activity and are what About reads.
                                            About.imgdata = data;

                                        }
                                        else
                                        {
                                            Log.v("Preconfigured", "There was a problem downloading the data.");
                                        }
                                    }
                                });

                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }
                });

            }

        }
        catch (Exception ex)
        {ex.printStackTrace();}

    }

    @Override
    protected void onStart()
    {
        try
        {
            super.onStart();

            // Bind to the background service
            Intent i = new Intent(SettingsFragment.this, BackgroundEngine.class);
            // The application context is used for both bind and unbind so the two calls pair up on
            // the same context; BIND_AUTO_CREATE starts the service if it is not running.
            getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onStop()
    {
        try
        {
            // The service is unbound even when the connection never came up; with nothing bound
            // the unbind throws and the catch takes it.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        catch (Exception ex)
        {
        }

        // super.onStop sits outside the try, so it runs even when the unbind throws.
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

}
