/*
 * Shows the helprule layout and gives its help_rules text view a ScrollingMovementMethod, so long
 * text scrolls inside the view itself.
 */
package co.jalrizo.corelib;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

public class HelpRuleActivity extends AppBaseActivity {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helprule);
        TextView tv = (TextView)findViewById(R.id.help_rules);
        tv.setMovementMethod(new ScrollingMovementMethod());
    }


}
