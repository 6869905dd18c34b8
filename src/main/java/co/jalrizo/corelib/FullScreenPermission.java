/*
 * Shows a screen with a theme-tinted toolbar and back arrow, plus a button that opens the
 * platform's overlay-permission settings for this app's package. Setup reads the theme color once
 * from the shared Config, and the button hands off to the system settings screen through an
 * Intent.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

public class FullScreenPermission extends AppBaseActivity {

    /**
     * Same string as the platform's Settings.ACTION_MANAGE_OVERLAY_PERMISSION action.
     */
    public static final String ACTION_MANAGE_OVERLAY_PERMISSION = "android.settings.action.MANAGE_OVERLAY_PERMISSION";

    @Override
    protected void onCreate(Bundle savedInstanceState){

        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.fullscreen);
            Config config = SharedSettings.Instance().GetConfig();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setTitleTextColor(config.ThemeColor());

            // Turn back arrow to theme color
            Drawable drawable = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            // SRC_IN keeps the arrow's shape and alpha while replacing its color with the theme
            // color.
            drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(drawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.showfullscreen));

            Button b = (Button) findViewById(R.id.enablefullscreen);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The package URI points the settings screen at this app rather than at the
                    // list of all apps.
                    Intent intent = new Intent(ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getApplicationContext().getPackageName()));

                    startActivity(intent);
                }

            });
        }
        catch(Exception e){
        }

    }

    @Override
    public void onPause()  {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
