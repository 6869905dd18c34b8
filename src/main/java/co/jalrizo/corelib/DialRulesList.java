package co.jalrizo.corelib;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Lists the dial rules of the static prof, which the caller sets before the start. A tap edits a
 * rule in DialRuleActivity, the add item starts a new one there, and the context menu deletes
 * one. The rules live in the profile, which the account screen saves.
 */
public class DialRulesList extends AppBaseActivity {

	/**
	 * Static, so the caller must set it before starting. onCreate and every handler read it
	 * without a null check.
	 */
	public static Profile prof;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialruleslist);
		Config config = SharedSettings.Instance().GetConfig();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitleTextColor(config.ThemeColor());
		Drawable d = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
		d.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setTitle(R.string.dial_r);
		getSupportActionBar().setHomeAsUpIndicator(d);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView) findViewById(R.id.dialruleslist);
		registerForContextMenu(list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// DialRuleActivity edits this same object and puts it back at its index.
				EditRule(prof.Rules.get(position), false);
			}
		});
	}

	/**
	 * Rebuilt on every resume, so a rule added or changed in DialRuleActivity shows on return.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ShowRules();
	}

	private void ShowRules() {
		// Names keep the order of prof.Rules, so a list position indexes Rules directly on click
		// and delete.
		ArrayList<String> names = new ArrayList<String>();
		for (DialRule rule : prof.Rules)
			names.add(rule.name);
		((ListView) findViewById(R.id.dialruleslist)).setAdapter(new DialRuleAdapter(this, names));
	}

	private void EditRule(DialRule rule, boolean newRule) {
		// The profile and rule go through static fields, not the intent; only the newrule flag
		// travels in the intent.
		DialRuleActivity.prof = prof;
		DialRuleActivity.mRule = rule;
		Intent i = new Intent(this, DialRuleActivity.class);
		i.putExtra("newrule", newRule);
		startActivity(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dialruleslist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_rule_menu) {
			// A new rule is only handed on, not added to prof.Rules by this screen. Its text
			// fields start empty, not null.
			DialRule rule = new DialRule();
			rule.name = "";
			rule.matchPattern = "";
			rule.prefixRemove = "";
			rule.prefixAdd = "";
			EditRule(rule, true);
			return true;
		}
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 1 is the one onContextItemSelected matches.
		menu.add(0, 1, 0, getResources().getString(R.string.delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// The rule leaves the profile at once, with no confirmation. The adapter is rebuilt so
			// positions stay aligned with Rules.
			prof.Rules.remove(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
			ShowRules();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}
