/*
 * Shows a privacy screen whose title, body, button text and colors all come from the shared
 * Config. Accepting opens SessionTalkActivity, sets config.hidePrivacyScreen and finishes this
 * screen.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class PrivacyPolicyActivity extends AppBaseActivity
{
    Button agreeButton;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacypolicy);
        // Final so the click listener can capture it and set the flag on the shared object.
        final Config config = SharedSettings.Instance().GetConfig();

        try
        {
            TextView title_text = findViewById(R.id.privacy_title_text);
            title_text.setText(config.privacyTitleText);
            TextView text = findViewById(R.id.privacy_text);
            text.setText(config.privacyText);
            text.setMovementMethod(new ScrollingMovementMethod());

            agreeButton = findViewById(R.id.privacy_accept);
            agreeButton.setText(config.privacyBtnText);
            // Color.parseColor throws on a string it cannot parse, and the catch then skips the
            // remaining steps, leaving the button without its click listener.
            agreeButton.setTextColor(Color.parseColor(config.privacyBtnTextColor));
            agreeButton.setBackgroundColor(Color.parseColor(config.privacyBtnColor));
            agreeButton.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View arg0)
                {
                    Intent myIntent = new Intent(PrivacyPolicyActivity.this,SessionTalkActivity.class);
                    PrivacyPolicyActivity.this.startActivity(myIntent);
                    // Set after the next activity has been started; finish() then removes this
                    // screen from the back stack.
                    config.hidePrivacyScreen = true;
                    finish();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
