/*
 * Activity that shows the app's log file line by line in a RecyclerView and lets the user email
 * the file or delete it. onResume opens the log file and starts a TextReaderThread. That thread
 * posts TextLine objects to a main-looper Handler, which appends them to the adapter. onPause
 * interrupts the thread and waits for it to end. The toolbar, the back arrow and the menu item
 * text are tinted with the configured theme color. The menu actions find the same file through
 * getLogStorageDir.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;

public class LogViewer extends AppBaseActivity
{
    /**
     * Cleared on every onResume and on delete, so restarting the reader does not show lines twice.
     */
    private TextLineAdapter textLineAdapter;
    /**
     * Bound to the main looper, so the adapter is only changed on the UI thread even though lines
     * are read on the reader thread.
     */
    private Handler textLineHandler;
    private TextReaderThread textReaderThread;
    /**
     * Set after the first inflate so invalidateOptionsMenu runs only once. Invalidating rebuilds
     * the menu through onCreateOptionsMenu again, and without the flag that would repeat forever.
     */
    boolean menuInit_ = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logviewer);
        Config config = SharedSettings.Instance().GetConfig();
        // create toolbar, change overflow button color
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable drawable = toolbar.getOverflowIcon();
        drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.siplogging);
        toolbar.setTitleTextColor(config.ThemeColor());
        // change arrow back button color of toolbar
        drawable = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(drawable);
        // show the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // create and set layout of recycler view
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        textLineAdapter=new TextLineAdapter(this);
        recyclerView.setAdapter(textLineAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        textLineHandler = new Handler(Looper.getMainLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The reader thread must put a TextLine in msg.obj; any other object makes this
                // cast throw.
                textLineAdapter.addTextLine((TextLine)msg.obj);
            }
        };
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Config config = SharedSettings.Instance().GetConfig();
        // Tints the menu item only when its view is found and is a TextView; otherwise the item
        // keeps its default color.
        View view = findViewById(R.id.siplog_menu);
        if (view != null) {
            if (view instanceof TextView)
                ((TextView)view).setTextColor(config.ThemeColor());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            getMenuInflater().inflate(R.menu.log_menu, menu);
            // Forces a second prepare pass after the first inflate, so onPrepareOptionsMenu gets
            // another chance to find and tint the item's view.
            if (!menuInit_) {
                invalidateOptionsMenu();
                menuInit_ = true;
            }
        } catch (Exception e) {
            // Any failure while inflating returns false, and the menu is then not shown.
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // process item selection
            int id = item.getItemId();
            if (id == R.id.siplog_menu) {
                Intent intentEmail = new Intent(Intent.ACTION_SEND);
                Config config = SharedSettings.Instance().GetConfig();
                // location of debug log
                String filename = getLogStorageDir("appdata").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";
                File file = new File(filename);

                // The two branches differ only in the recipient: the branded support address when
                // sessioncloud is false, and the configured contactemail when it is true.
                if (!config.sessioncloud) {
                    // create email
                    // set email address, subject, message, attachment, and launch email app
                    intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.brand_support_email)});
                    intentEmail.putExtra(Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Support Request");
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Uri uriFilePath = FileProvider.getUriForFile(this, getPackageName(), file);
                        intentEmail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentEmail.putExtra(Intent.EXTRA_STREAM, uriFilePath);
                        intentEmail.setType("plain/text");
                    } else {
                        intentEmail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intentEmail.setType("plain/text");
                    }
                    startActivity(Intent.createChooser(intentEmail, "Choose Email Client"));
                } else {
                    // create email
                    // set email address, subject, message, attachment, and launch email app
                    intentEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{config.contactemail});
                    intentEmail.putExtra(Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    intentEmail.putExtra(Intent.EXTRA_SUBJECT, "Support Request");
                    // newer Android versions require permissions
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        Uri uriFilePath = FileProvider.getUriForFile(this, getPackageName(), file);
                        intentEmail.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intentEmail.putExtra(Intent.EXTRA_STREAM, uriFilePath);
                        intentEmail.setType("plain/text");
                    } else {
                        intentEmail.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                        intentEmail.setType("plain/text");
                    }
                    startActivity(Intent.createChooser(intentEmail, "Choose Email Client"));
                }
                return true;
            }

            if (id == R.id.delete_sip) {
                String filename = getLogStorageDir("appdata").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";
                File file = new File(filename);
                // The delete result only goes to this package's Log, which discards it.
                boolean result = file.delete();
                Log.v("Prefs", "Delete result " + result);
                textLineAdapter.clear();
                return true;
            }
            if (id == android.R.id.home) {
                // Makes the toolbar's up arrow act like the back button.
                onBackPressed();
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        try {
            // clear all log data
            textLineAdapter.clear();
            // Log storage directory
            File logdir = new File(SessionTalkApp.getContext().getExternalFilesDir(""), "appdata");
            // mkdirs also returns false when the directory already exists, so this branch runs on
            // normal visits too.
            if (!logdir.mkdirs()) {
                Log.e("", "Directory not created");
            }
            String logfilename = logdir.getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";
            File file = new File(logfilename);
            // Throws when no log file exists yet. The catch below then leaves the list empty and
            // starts no new reader.
            FileInputStream fin = new FileInputStream(file);
            // A fresh thread is started on every resume and paired with the interrupt and join in
            // onPause.
            textReaderThread = new TextReaderThread(fin, textLineHandler);
            textReaderThread.start();
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        try {
            // interrupt and wait for text reader
            textReaderThread.interrupt();
            // Blocks the UI thread until the reader stops, so no lines are posted after the pause.
            // If onResume never started a thread, the null reference or an old finished thread is
            // handled by the empty catch.
            textReaderThread.join();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Returns the named folder under this activity's external files dir, e.g. "appdata" gives the
     * folder where the log file lives.
     */
    public File getLogStorageDir(String dirName) {
        // Get the named directory in the app's external files dir, creating it if needed.
        File file = new File(this.getExternalFilesDir(""), dirName);
        // Returns false both when creation fails and when the folder already exists; either way
        // the File is returned.
        if (!file.mkdirs()) {
            Log.e("", "Directory not created");
        }
        return file;
    }
}
