package co.jalrizo.corelib;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

/**
 * Shows one help page in a WebView. The "anchor" extra is either a topic of the built-in help
 * page (R.string.help_url) or, from an operator's help links, a full address loaded as it is.
 */
public class WebHelp extends AppBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webhelp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Config cfg = SharedSettings.Instance().GetConfig();
        toolbar.setTitleTextColor(cfg.ThemeColor());
        // The back arrow is tinted to the theme color, like the title.
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The operator's help title is used only in cloud sessions, and only when it is not empty.
        if (!cfg.helptitle.equals("") && cfg.sessioncloud)
            getSupportActionBar().setTitle(cfg.helptitle);
        else
            getSupportActionBar().setTitle(R.string.help_rules_title);

        String anchor = getIntent().getStringExtra("anchor");
        WebView web = (WebView) findViewById(R.id.webhelp);
        // Links open inside this view rather than in a browser.
        web.setWebViewClient(new WebViewClient());
        // An anchor with a scheme separator is a full address; any other becomes a fragment, so
        // "calls" loads help_url + "#calls".
        if (anchor.contains("://"))
            web.loadUrl(anchor);
        else
            web.loadUrl(getString(R.string.help_url) + "#" + anchor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just closes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
