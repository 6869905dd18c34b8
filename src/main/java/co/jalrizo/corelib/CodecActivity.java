/*
 * Lets the user drag codec rows into a new order and tick or untick them, working directly on a
 * codec list of SIPAccount.tmpProfile. onCreate first fills in missing Wi-Fi entries. It then
 * passes the list from Codecs to DragNDropAdapter and wires the drop, remove and drag listeners,
 * which forward row positions to the adapter and redraw the list. Subclasses swap in another list
 * by overriding Codecs and Title. Any exception in onCreate is caught and ignored, so setup simply
 * ends at the step that threw.
 */
package co.jalrizo.corelib;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * Screen for reordering and enabling the Wi-Fi codec list of the profile held in
 * SIPAccount.tmpProfile; the list is edited in place, so changes live in that profile object.
 * Its subclasses pick another codec list of the same profile.
 */
public class CodecActivity extends AppBaseActivity {

    DragNDropListView listView;
    /**
     * Set in onCreate and read by the listeners when an event fires; their instanceof tests are
     * false for null, so an event before the adapter exists does nothing.
     */
    DragNDropAdapter dragadapter;

    /**
     * Gets the source and target row positions when a drag ends; the adapter moves the entry in
     * its backing list, and invalidateViews redraws every visible row in the new order.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            DragNDropAdapter adapter = dragadapter;
            if (adapter instanceof DragNDropAdapter) {
                adapter.onDrop(from, to);
                listView.invalidateViews();
            }
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
        public void onRemove(int which) {
            DragNDropAdapter adapter = dragadapter;
            if (adapter instanceof DragNDropAdapter) {
                adapter.onRemove(which);
                listView.invalidateViews();
            }
        }
    };

    /**
     * Keeps state across one drag: onStartDrag saves the row's colour in defaultBackgroundColor
     * and onStopDrag puts it back, so the two calls must pair up for each drag.
     */
    private DragListener mDragListener = new DragListener() {

        int backgroundColor =0xe0103010;
        int defaultBackgroundColor;

        @Override
        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Saved before the drag colour is applied, so onStopDrag restores the earlier value
            // and not the drag colour.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            // The null check lets rows whose layout has no such image still be dragged.
            ImageView iv = itemView.findViewById(R.id.ImageView01);
            if (iv != null) {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = itemView.findViewById(R.id.ImageView01);
            if (iv != null) {
                iv.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDrag(int x, int y, ListView listView) {
        }



    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.codeclist);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            // The up arrow this shows reaches onOptionsItemSelected as android.R.id.home and is
            // turned into a back press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(Title());

            // Read Profile
            Profile pr = SIPAccount.tmpProfile;
            SharedSettings Settings = SharedSettings.Instance();
            Config config = Settings.GetConfig();
            // Only the Wi-Fi list, which this class edits itself, gets these defaults and the G729A
            // and Opus rules below; the subclasses' Codecs fill in their own defaults.
            boolean wifi = getClass() == CodecActivity.class;
            // Initial Data
            if (wifi && pr.CodecsWifiArray == null) {
                // Six codecs, all enabled, in this order; G729A is appended only when sessioncloud
                // is false, ticked only if the user's lowbitrate preference is set. Example:
                // sessioncloud false and lowbitrate false give seven entries, with G729A last and
                // unticked.
                pr.CodecsWifiArray = new ArrayList<SerializablePair>();
                pr.CodecsWifiArray.add(new SerializablePair("G722", true));
                pr.CodecsWifiArray.add(new SerializablePair("G711U", true));
                pr.CodecsWifiArray.add(new SerializablePair("G711A", true));
                pr.CodecsWifiArray.add(new SerializablePair("GSM", true));
                pr.CodecsWifiArray.add(new SerializablePair("iLBC", true));
                pr.CodecsWifiArray.add(new SerializablePair("Opus", true));
                if (config.sessioncloud == false) {
                    if (Settings.UserPrefs().lowbitrate == false)
                        pr.CodecsWifiArray.add(new SerializablePair("G729A", false));
                    else
                        pr.CodecsWifiArray.add(new SerializablePair("G729A", true));
                }
            }

            // Also adds G729A to stored lists that lack it, and to a fresh list built while
            // sessioncloud is true, so after this step the Wi-Fi list holds G729A, with its tick
            // again following lowbitrate.
            if (wifi && containsG729(pr.CodecsWifiArray) == false) {
                if (Settings.UserPrefs().lowbitrate == false)
                    pr.CodecsWifiArray.add(new SerializablePair("G729A", false));
                else
                    pr.CodecsWifiArray.add(new SerializablePair("G729A", true));
            }

            // Fresh lists already hold Opus, so this only adds it, ticked and at the end, to a
            // stored list without it, and only when sessioncloud is false.
            if (wifi && config.sessioncloud == false) {
                if (containsOpus(pr.CodecsWifiArray) == false)
                    pr.CodecsWifiArray.add(new SerializablePair("Opus", true));
            }

            listView = findViewById(R.id.draglist);
            // The adapter gets the profile's own list, so drops and removals change
            // that list (pr.CodecsWifiArray here) directly.
            dragadapter = new DragNDropAdapter(this, new int[]{R.layout.dragitem}, new int[]{R.id.TextView01}
                    , new int[]{R.id.chkbox}, Codecs(pr));

            listView.setAdapter(dragadapter);
            if (listView instanceof DragNDropListView) {
                listView.setDropListener(mDropListener);
                listView.setRemoveListener(mRemoveListener);
                listView.setDragListener(mDragListener);
            }

            // Every row tap shows the same notice whatever position was tapped; video lists,
            // which hold no G729A, show none.
            if (containsG729(Codecs(pr)))
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                    Toast toast = Toast.makeText(CodecActivity.this, getString(R.string.g729premiumonly), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The profile's list this screen edits, and its title; Codec3GActivity, VideoCodecActivity
     * and VideoCodec3GActivity override both to edit another list of the same profile.
     */
    ArrayList<SerializablePair> Codecs(Profile pr) {
        // Hands back the profile's own list object, which is why edits made through the adapter
        // stay in the profile.
        return pr.CodecsWifiArray;
    }

    int Title() {
        return R.string.wifi_codecs;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    /**
     * Exact, case-sensitive match on each entry's first field; an empty list gives false, and a
     * null list or null name throws NullPointerException.
     */
    public static boolean containsG729(ArrayList<SerializablePair> list) {
        for (SerializablePair item : list) {
            if (item.first.equals("G729A")) {
                return true;
            }
        }
        return false;
    }

    // Return true if Opus codec found
    public static boolean containsOpus(ArrayList<SerializablePair> list) {
        // Same exact, case-sensitive test as containsG729, so an entry named "opus" would not
        // count.
        for (SerializablePair item : list) {
            if (item.first.equals("Opus")) {
                return true;
            }
        }
        return false;
    }
}
