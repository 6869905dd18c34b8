/*
 * Shows the top-level settings menu. Row titles come from the toplevelsettings string array,
 * SettingsAdapter draws them with icons, and a click opens the matching screen by position. The
 * row meanings depend on Config.sessioncloud, which both this click handler and SettingsAdapter
 * read, so the two position mappings must stay in step.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class Settings extends AppCompatActivity {
    private String[] settings;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settingsmenu);

        ListView listView = (ListView)findViewById(R.id.settingslist);
        settings  = getResources().getStringArray(R.array.toplevelsettings);
        // getSupportActionBar needs a theme with an action bar. Under a theme without one it
        // returns null and this line throws.
        this.getSupportActionBar().setTitle(R.string.settings);


        // Copied into a modifiable ArrayList, which the adapter keeps as its backing list.
        ArrayList<String> items = new ArrayList<String>(Arrays.asList(settings));

        SettingsAdapter arrayAdapter = new SettingsAdapter(this, items);


        listView.setAdapter(arrayAdapter);

        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // Positions 0 to 3 open screens, or 0 to 4 without sessioncloud, where row 2 is
                // the shopping row and help and about move down one place, as SettingsAdapter
                // shows them; any further rows in the array do nothing when clicked.
                int shift = SharedSettings.Instance().GetConfig().sessioncloud ? 0 : 1;
                if(position == 0) // accounts
                {
                    Intent intent = new Intent(Settings.this, SipAccountsList.class);

                    // From this menu, SipAccountsList is always opened with "drop" set to false.
                    intent.putExtra("drop", false);

                    startActivity(intent);
                }
                else
                if(position == 1)  // preferences
                {
                    Intent intent = new Intent(Settings.this, UserPrefs.class);
                    startActivity(intent);
                }
                else
                if(position == 2 && shift == 1)  // shopping
                {
                    // The shopping test sits before the help test, so with shift 1 position 2
                    // reaches Premium. With shift 0 it falls through to help at 2 + 0.
                    Intent intent = new Intent(Settings.this, Premium.class);
                    startActivity(intent);
                }
                else
                if(position == 2 + shift)  // help
                {
                    Intent intent = new Intent(Settings.this, Help.class);
                    startActivity(intent);
                }
                else
                if(position == 3 + shift) {

                    Intent intent = new Intent(Settings.this, About.class);
                    startActivity(intent);
                }


            }
        });



    }

    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onPause() {

        super.onPause();


    }

        
}
