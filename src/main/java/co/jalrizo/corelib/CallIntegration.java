/*
 * A screen that sends the user to the system setting for enabling phone accounts. onCreate sets up
 * a toolbar whose title and up arrow use the configured theme color, then wires one button to
 * start the telecom service's account-enable activity by explicit component name. The static
 * strings and byte array are process-wide values kept on the class.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

public class CallIntegration extends AppBaseActivity
{
    public static String SESSIONCLOUD = "SessionCloud";
    public static String WHITELABEL = "Whitelabel";
    public static String MULTIPLE_BRAND = "MultipleBrand";
    public static String BRAND = "Brand";
    /**
     * Shared across the process because it is static; starts null.
     */
    public static byte[] imgdata = null;

    /**
     * Logo name bases, one per density bucket, each naming a screen resolution.
     */
    static String LOGO_LDPI = "about240x320";
    static String LOGO_MDPI = "about320x480";
    static String LOGO_XHDPI = "about720x1280";
    static String LOGO_XXHDPI = "about1080x1920";
    static String LOGO_HDPI = "about480x800";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Any exception during setup, for example a missing view or action bar, is caught here and
        // leaves the screen partly built.
        try
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.callintegration);

            Config config = SharedSettings.Instance().GetConfig();

            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(config.ThemeColor());
            Drawable back = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            // SRC_IN keeps the arrow's shape and replaces its color with the theme color.
            back.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(back);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.system_account_title));

            final Button enable = (Button)findViewById(R.id.enablesystem);
            enable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    final Intent intent = new Intent();
                    // Targets the telecom package's account-enable screen directly instead of
                    // resolving an action.
                    intent.setComponent(new ComponentName("com.android.server.telecom",
                            "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                    // If that activity is already in the task, the activities above it are closed
                    // rather than stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });
        }
        catch (Exception ex) { }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
