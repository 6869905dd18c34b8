/*
 * Shows up to twelve favorite slots, numbered 0 to 11, that are kept in the shared favorites map
 * of SharedSettings, and lets the user dial, transfer to, edit or remove them. On resume and on a
 * reload broadcast, HandleContactsPermissions walks that map and redraws each slot in one of three
 * ways: as a contact with its photo, as a quick-dial entry with a placeholder image, or as an
 * empty slot. Busy-lamp state colors the image view and the first text label beside it. A tap on
 * an empty slot hands data to QuickDialActivity through its static fields; a tap on a filled slot
 * dials through MakeCall and the BackgroundEngine service bound in onStart, or opens the context
 * menu while calls are active. mService is set only once the binding in onStart completes, so
 * dialing and the context menus rely on onServiceConnected having run first.
 */
package co.jalrizo.corelib;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.jalrizo.corelib.ImageViewWithContextMenuInfo.ImageViewContextMenuInfo;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class Favorites extends Fragment implements View.OnClickListener {

    private final static String FAVORITES_TAG = "Favorites";
    /**
     * Number of the filled slot most recently tapped while a profile was active; onClick passes it
     * to DialNumber. It is static, so every instance shares it.
     */
    public static String mNum;
    /**
     * Set to "Call" each time a filled slot is tapped while a profile is active; static and shared
     * like mNum.
     */
    public static String mCallType;

    /**
     * Debounce flag for taps on filled slots: onClick sets it and a handler clears it 3000 ms
     * later, and taps in between are ignored. Being static, the window covers every instance.
     */
    public static boolean callprogress;

    public static boolean mRetrieve = false;
    /**
     * Slot index (0 to 11) of the last slot tapped or chosen for removal, as worked out by
     * ViewIdToObj.
     */
    private Integer mFavorite;
    private Dialog dlg;
    private ListView modeList;
    private ImageInfo mInfo;

    static final int EDIT_CONTACT = 3013;

    /**
     * Set in onServiceConnected and null before that; callers read the active call list through
     * it.
     */
    private BackgroundEngine mService;
    /**
     * Set true when the service connects and false on disconnect or in onStop.
     */
    boolean mBound = false;
    /**
     * Built with no Looper argument, so delayed work runs on the looper of the thread that created
     * the fragment: deferred permission requests, the end of the tap debounce and the redraw after
     * a removal.
     */
    private final Handler mHandler = new Handler();

    /**
     * Checks READ_CONTACTS and WRITE_CONTACTS one after the other. For each that is missing, it
     * either shows a toast and requests both permissions 1000 ms later (when the platform says a
     * rationale should be shown) or requests them at once. Only a missing WRITE_CONTACTS makes it
     * return false. For example, with read denied and write granted, a request is fired and the
     * result is still true.
     */
    public boolean requestContactPermission() {
        boolean retval = true;

        int contactread = PERMISSION_GRANTED;
        int contactwrite = PERMISSION_GRANTED;

        contactread = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS);

        if (contactread != PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS)) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                // The toast is shown first, and the system permission prompt follows a second
                // later. The try guards against the fragment having lost its activity by then.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 103);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }, 1000);

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 102);
            }

        }

        // Write is checked on its own, so when both are missing two requests can be issued in one
        // call.
        contactwrite = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CONTACTS);
        if (contactwrite != PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS)) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, 103);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    }
                }, 1000);

            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS}, 103);
            }
            // Only this branch clears the result, so a missing READ_CONTACTS alone does not change
            // the return value.
            retval = false;
        }

        return retval;
    }

    /**
     * Redraws every slot that has a key in the favorites map, and does so only when READ_CONTACTS
     * is granted; otherwise no slot is touched. A null entry resets the slot, an entry with a
     * contactId gets the contact treatment, and any other entry is drawn as a quick dial. One
     * catch surrounds the whole loop, so an exception in one slot leaves the later slots undrawn.
     */
    public void HandleContactsPermissions() {
        try {
            int id;

            SharedSettings shared = SharedSettings.Instance();
            HashMap<Integer, ImageInfo> favorites = shared.FavoritesList();
            Iterator<Integer> keys = favorites.keySet().iterator();

            int contactperm = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS);

            if (contactperm == PERMISSION_GRANTED) {
                while (keys.hasNext()) {
                    Integer obj = keys.next();

                    // Turns the map key into the view id of that slot's image; keys outside 0 to
                    // 11 land on the first slot.
                    id = MapToViewId(obj);
                    ImageInfo info = favorites.get(obj);
                    if (info != null) {
                        if (info.contactId != null) {
                            // HandleContactFavorite may call put(obj, null) on this same map.
                            // Replacing the value of an existing HashMap key is not a structural
                            // change, so the key iterator stays valid.
                            HandleContactFavorite(obj, info, id);
                        } else {
                            HandleQuickDial(obj, info, id);
                        }
                    } else {
                        ResetViews(obj, info, id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a slot to its empty look: placeholder image, busy lamp off, and empty text in
     * children 1, 2 and 3 of the image's parent. These are the same positions that the other draw
     * methods fill with lamp state, call type and name.
     */
    private void ResetViews(Integer obj, ImageInfo info, int id) {

        ImageViewWithContextMenuInfo button = (ImageViewWithContextMenuInfo) getView().findViewById(id);
        button.setImageResource(R.drawable.favorite_add1);
        button.setScaleType(ScaleType.FIT_XY);
        button.useBlf = false;

        ViewGroup vg = (ViewGroup) button.getParent();
        for (int y = 0; y < vg.getChildCount(); y++) {
            View v = vg.getChildAt(y);
            if ((v instanceof TextView)) {
                switch (y) {
                    case (1): {
                        TextView tv = (TextView) v;
                        tv.setText("");
                        break;
                    }
                    case (2): {
                        TextView tv = (TextView) v;
                        tv.setText("");
                        break;
                    }
                    case (3): {
                        TextView tv = (TextView) v;
                        tv.setText("");
                        break;
                    }
                }

            }
        }
    }

    /**
     * Draws a quick-dial entry with the placeholder image. Child 1 of the parent gets the lamp
     * label, child 2 the call type and child 3 the display name.
     */
    private void HandleQuickDial(Integer pos, ImageInfo info, int id) {
        ImageViewWithContextMenuInfo button = (ImageViewWithContextMenuInfo) getView().findViewById(id);
        button.setImageResource(R.drawable.favorite_add1);
        button.setScaleType(ScaleType.FIT_XY);
        if (info.BusyLamp) {
            button.useBlf = true;
        } else {
            button.useBlf = false;
        }
        // Runs before the label loop because it replaces a null state with "offcall", which
        // SetBlfState then compares with equals.
        SetBlfVars(info, button);

        ViewGroup vg = (ViewGroup) button.getParent();
        for (int y = 0; y < vg.getChildCount(); y++) {
            View v = vg.getChildAt(y);
            if ((v instanceof TextView)) {
                switch (y) {
                    case (1): {
                        TextView tv = (TextView) v;
                        SetBlfState(info, tv);
                        break;
                    }
                    case (2): {
                        TextView tv = (TextView) v;
                        tv.setText(info.callType);
                        break;
                    }
                    case (3): {
                        TextView tv = (TextView) v;
                        tv.setText(info.displayName);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Decides whether a contact-based favorite still has something to dial. It queries phone rows
     * for the contact id and, separately, Data rows with that contact id and the SIP address MIME
     * type. If neither returns a row, the slot's map entry is cleared and the slot is drawn this
     * once from the old info. Otherwise the contact photo is loaded, falling back to the
     * placeholder, and the labels are filled.
     */
    private void HandleContactFavorite(Integer pos, ImageInfo info, int id) {
        Bitmap bitmap;
        HashMap<Integer, ImageInfo> favorites = SharedSettings.Instance().FavoritesList();

        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String selection = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
        // Selection arguments bind info.contactId to the "?" placeholder, so the id is passed as a
        // value and not spliced into the SQL text.
        Cursor cphone = cr.query(uri, null, selection, new String[]{info.contactId}, null);

        String voip = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
        String[] voipArguments = {info.contactId, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};

        Cursor contacts = getActivity()
                .getContentResolver()
                .query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        voip,
                        voipArguments,
                        null);

        // No phone number and no SIP address left for this contact
        if ((cphone.getCount() <= 0) && (contacts.getCount() <= 0)) {
            // The key stays in the map with a null value, so the next HandleContactsPermissions
            // pass routes this slot to ResetViews. No SAVE_FAVORITES event is sent here.
            favorites.put(pos, null);

            ImageViewWithContextMenuInfo button = (ImageViewWithContextMenuInfo) getView().findViewById(id);
            button.setImageResource(R.drawable.favorite_add1);
            button.setScaleType(ScaleType.FIT_XY);
            if (info.BusyLamp) {
                button.useBlf = true;
            } else {
                button.useBlf = false;
            }
            SetBlfVars(info, button);
            ViewGroup vg = (ViewGroup) button.getParent();
            for (int y = 0; y < vg.getChildCount(); y++) {
                View v = vg.getChildAt(y);
                if ((v instanceof TextView)) {
                    switch (y) {
                        case (1): {
                            TextView tv = (TextView) v;
                            SetBlfState(info, tv);
                            break;
                        }
                        case (2): {
                            TextView tv = (TextView) v;
                            tv.setText(info.callType);
                            break;
                        }
                        case (3): {
                            TextView tv = (TextView) v;
                            tv.setText(info.displayName);
                            break;
                        }
                    }
                }
            }
        } else {

            // Integer.parseInt throws NumberFormatException for a non-numeric contactId; the
            // exception reaches the catch in HandleContactsPermissions and stops the loop there.
            bitmap = loadContactPhoto(getActivity()
                    .getContentResolver(), Integer.parseInt(info.contactId)
            );

            ImageViewWithContextMenuInfo button = (ImageViewWithContextMenuInfo) getView().findViewById(id);

            // A contact with no photo, or one that fails to decode, keeps the placeholder image,
            // but its labels are still filled below.
            if(bitmap != null)
            {
                Rect rect = button.getDrawable().getBounds();
                button.setImageBitmap(bitmap);
                button.setScaleType(ScaleType.FIT_XY);
            }
            else
            {
                Rect rect = button.getDrawable().getBounds();
                button.setImageResource(R.drawable.favorite_add1);
                button.setScaleType(ScaleType.FIT_XY);
            }
            SetBlfVars(info, button);
            if (info.BusyLamp) {
                button.useBlf = true;
            } else {
                button.useBlf = false;
            }
            ViewGroup vg = (ViewGroup) button.getParent();
            int count = vg.getChildCount();
            for (int y = 0; y < count; y++) {
                View v = vg.getChildAt(y);
                if ((v instanceof TextView)) {
                    switch (y) {
                        case (1): {
                            TextView tv = (TextView) v;
                            SetBlfState(info, tv);
                            break;
                        }
                        case (2): {
                            TextView tv = (TextView) v;
                            tv.setText(info.callType);
                            break;
                        }
                        case (3): {
                            TextView tv = (TextView) v;
                            tv.setText(info.displayName);
                            break;
                        }
                    }
                }
            }
        }

        // Both cursors are closed after drawing, whichever branch ran.
        if (cphone != null) {
            cphone.close();
        }
        if (contacts != null) {
            contacts.close();
        }

    }

    /**
     * Turns the presence state into the text and color of the label under the image. Unknown
     * states show as "Off Call" in gray. For example, state "error" with error "404" shows "404
     * Error" in red. Slots without a busy lamp get empty, fully transparent text.
     */
    private void SetBlfState(ImageInfo info, TextView tv) {
        if (info.BusyLamp) {
            if (info.state.equals("offcall")) {
                tv.setText("Off Call");
                tv.setTextColor(Color.GRAY);
            } else if (info.state.equals("early")) {
                tv.setText("Ringing");
                // #FFA500 is an opaque orange, used for the ringing ("early") state here and in
                // SetBlfVars.
                tv.setTextColor(Color.parseColor("#FFA500"));
            } else if (info.state.equals("confirmed")) {
                tv.setText("On Call");
                tv.setTextColor(Color.GREEN);
            } else if (info.state.equals("error")) {
                tv.setText(String.format("%s Error", info.error));
                tv.setTextColor(Color.RED);
            } else {
                tv.setText("Off Call");
                tv.setTextColor(Color.GRAY);
            }
        } else {
            tv.setText("");
            // Alpha 00 makes the text color fully transparent.
            tv.setTextColor(Color.parseColor("#00000000"));
        }
    }

    /**
     * Stores the lamp color on the image view's blfColor. A null state is replaced with "offcall"
     * on the ImageInfo itself, so the change stays in the shared favorites map. "terminated" has a
     * case only here; SetBlfState sends it to its default "Off Call" branch, which shows the same
     * gray.
     */
    private void SetBlfVars(ImageInfo info, ImageViewWithContextMenuInfo button) {
        if (info.state == null) {
            info.state = new String("offcall");
        }
        if (info.BusyLamp) {
            if (info.state.equals("offcall")) {
                button.blfColor = Color.GRAY;
            } else if (info.state.equals("early")) {
                button.blfColor = Color.parseColor("#FFA500");
            } else if (info.state.equals("confirmed")) {
                button.blfColor = Color.GREEN;
            } else if (info.state.equals("terminated")) {
                button.blfColor = Color.GRAY;
            } else if (info.state.equals("error")) {
                button.blfColor = Color.RED;
            } else {
                button.blfColor = Color.GRAY;
            }
        } else {
            button.blfColor = Color.parseColor("#00000000");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.v("Favorites", " Favorites onResume");

        Config config = SharedSettings.Instance().GetConfig();

        // In session-cloud mode the redraw waits for config.initialised; in any other mode it runs
        // on every resume.
        if (config.sessioncloud) {
            if (config.initialised) {
                HandleContactsPermissions();
            }
        } else {
            HandleContactsPermissions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorites, container, false);
        // Declares that this fragment contributes to the options menu, so the activity calls its
        // menu callbacks.
        setHasOptionsMenu(true);

        return v;
    }

    /**
     * Registers both broadcast receivers and wires up the slot views. Slots 1 to 9 always get the
     * placeholder image, this fragment as click listener and context-menu registration; slots 10
     * to 12 get the same only when the screen is not small. An exception anywhere in here is
     * swallowed, and any wiring not yet done is skipped.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            IntentFilter intentFilter = new IntentFilter();
            // The action is the package name followed directly by "END_CALL" with no separator, so
            // a sender must build exactly the same string.
            intentFilter.addAction(getContext().getPackageName()+ "END_CALL");
            // Registered on the activity, which receives system-wide broadcasts; onDestroy
            // unregisters it.
            getActivity().registerReceiver(mEndCallReceiver, intentFilter);

            intentFilter = new IntentFilter();
            // Reload actions likewise join the package name and ReloadBroadcast with no separator.
            intentFilter.addAction(getContext().getPackageName()+ ReloadBroadcast);
            // LocalBroadcastManager delivers only broadcasts sent in this process through the same
            // manager.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReload, intentFilter);

            getView().setBackgroundColor(Color.WHITE);

            ImageViewWithContextMenuInfo i1 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo1);
            i1.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i2 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo2);
            i2.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i3 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo3);
            i3.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i4 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo4);
            i4.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i5 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo5);
            i5.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i6 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo6);
            i6.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i7 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo7);
            i7.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i8 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo8);
            i8.setImageResource(R.drawable.favorite_add1);

            ImageViewWithContextMenuInfo i9 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo9);
            i9.setImageResource(R.drawable.favorite_add1);

            i1.setOnClickListener(this);
            i2.setOnClickListener(this);
            i3.setOnClickListener(this);
            i4.setOnClickListener(this);
            i5.setOnClickListener(this);
            i6.setOnClickListener(this);
            i7.setOnClickListener(this);
            i8.setOnClickListener(this);
            i9.setOnClickListener(this);

            registerForContextMenu(i1);
            registerForContextMenu(i2);
            registerForContextMenu(i3);
            registerForContextMenu(i4);
            registerForContextMenu(i5);
            registerForContextMenu(i6);
            registerForContextMenu(i7);
            registerForContextMenu(i8);
            registerForContextMenu(i9);

            // Masking screenLayout keeps only the size class bits (small, normal, large or
            // xlarge), without the aspect and direction bits.
            int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

            // Small screens only show the first nine favorites
            if (size != Configuration.SCREENLAYOUT_SIZE_SMALL) {
                ImageViewWithContextMenuInfo i10 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo10);
                i10.setImageResource(R.drawable.favorite_add1);

                ImageViewWithContextMenuInfo i11 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo11);
                i11.setImageResource(R.drawable.favorite_add1);

                ImageViewWithContextMenuInfo i12 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo12);
                i12.setImageResource(R.drawable.favorite_add1);

                i10.setOnClickListener(this);
                i11.setOnClickListener(this);
                i12.setOnClickListener(this);

                registerForContextMenu(i10);
                registerForContextMenu(i11);
                registerForContextMenu(i12);
            }

            i1 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo1);
            i2 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo2);
            i3 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo3);
            i4 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo4);
            i5 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo5);
            i6 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo6);
            i7 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo7);
            i8 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo8);
            i9 = (ImageViewWithContextMenuInfo) getView().findViewById(R.id.contacts_photo9);

            i1.setOnClickListener(this);
            i2.setOnClickListener(this);
            i3.setOnClickListener(this);
            i4.setOnClickListener(this);
            i5.setOnClickListener(this);
            i6.setOnClickListener(this);
            i7.setOnClickListener(this);
            i8.setOnClickListener(this);
            i9.setOnClickListener(this);

            registerForContextMenu(i1);
            registerForContextMenu(i2);
            registerForContextMenu(i3);
            registerForContextMenu(i4);
            registerForContextMenu(i5);
            registerForContextMenu(i6);
            registerForContextMenu(i7);
            registerForContextMenu(i8);
            registerForContextMenu(i9);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Builds the long-press menu for a slot. While any call is active, a filled slot offers call
     * (id 0) and transfer (id 1), both labelled with its display name. With no call, a filled slot
     * that has a number offers edit (id 0) and remove (id 1). An empty slot gets no items. The ids
     * overlap, so onContextSelected checks the active call count again to tell the two menus
     * apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        try {
            SharedSettings shared = SharedSettings.Instance();

            Integer imageId = ViewIdToObj(v.getId());
            ImageInfo imageInfo = shared.FavoritesList().get(imageId);

            // Reads the call list through mService, so this step needs the service binding to have
            // completed.
            int activeCalls = mService.callLevelControl().CallDisplayList().size();
            if (activeCalls > 0) {
                if (imageInfo != null) {
                    String dialmsg = imageInfo.displayName;

                    String calltype = getResources().getString(R.string.calltype) + "    " + dialmsg;
                    String transfertype = getResources().getString(R.string.transfertype) + "    " + dialmsg;

                    menu.add(Menu.NONE, 0, Menu.NONE, calltype);

                    menu.add(Menu.NONE, 1, Menu.NONE, transfertype);
                }
            } else {
                if (imageInfo != null) {
                    if (imageInfo.number != null) {
                        menu.add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.editfavorite));
                        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.removefavorite));
                    }
                }
            }

            // Each item gets this listener, which routes the click straight to onContextSelected.
            MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onContextSelected(item);

                    return true;
                }
            };

            for (int i = 0, n = menu.size(); i < n; i++) {
                menu.getItem(i).setOnMenuItemClickListener(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on a context item. While calls are active, id 0 dials the slot with transferring
     * cleared and id 1 dials it with transferring set. With no call, id 0 opens QuickDialActivity
     * to edit the slot and id 1 removes it. The meaning depends on the call count at selection
     * time, not at the time the menu was built. Unmatched ids and any exception fall back to the
     * fragment's default handling.
     */
    public boolean onContextSelected(MenuItem item) {
        try {


            SharedSettings shared = SharedSettings.Instance();

            int activeCalls = mService.callLevelControl().CallDisplayList().size();
            if (activeCalls > 0) {
                // The menu info is cast to ImageViewContextMenuInfo to reach the image view that
                // was long-pressed, and its id is mapped back to a slot.
                Integer position = ViewIdToObj(((ImageViewContextMenuInfo) item.getMenuInfo()).targetView.getId());
                ImageInfo info = shared.FavoritesList().get(position);

                if (info != null) {
                    MakeCall makecall = new MakeCall();

                    // -1 is what DialNumber receives for a quick dial that has no contact.
                    int contactId = info.contactId != null ? Integer.parseInt(info.contactId) : -1;

                    switch (item.getItemId()) {
                        case 0: {
                            // This flag in SharedSettings is the only difference between the call
                            // and transfer items; both then make the same DialNumber call.
                            shared.transferring = false;

                            makecall.DialNumber(info.displayName, info.callType, contactId, info.number, mService, getActivity());
                            return true;
                        }
                        case 1: {
                            shared.transferring = true;
                            makecall.DialNumber(info.displayName, info.callType, contactId, info.number, mService, getActivity());
                            return true;
                        }
                    }
                }
            } else {
                switch (item.getItemId()) {
                    case 0: {
                        Integer position = ViewIdToObj(((ImageViewContextMenuInfo) item.getMenuInfo()).targetView.getId());

                        HashMap<Integer, ImageInfo> favorites = shared.FavoritesList();

                        Intent i = new Intent(getActivity(), QuickDialActivity.class);

                        // Data reaches QuickDialActivity through its static fields, so they are
                        // set before startActivity. mNewQuickDial false marks an edit of an
                        // existing slot.
                        QuickDialActivity.mQuickDialInfo = favorites.get(position);
                        QuickDialActivity.mQuickDialid = position;
                        QuickDialActivity.mNewQuickDial = false;

                        startActivity(i);

                        Log.v("Favorites", "favorites Start Contacts picker");
                        return true;
                    }

                    case 1: {
                        ImageViewContextMenuInfo info = (ImageViewContextMenuInfo) item.getMenuInfo();

                        ImageViewWithContextMenuInfo button = (ImageViewWithContextMenuInfo) info.targetView;

                        Integer position = ViewIdToObj(info.targetView.getId());
                        mFavorite = position;
                        HashMap<Integer, ImageInfo> favorites = shared.FavoritesList();
                        ImageInfo favorite = favorites.get(position);

                        // The three checks all come down to the slot holding a non-null entry; an
                        // empty slot falls through and still returns true.
                        if (favorites.containsKey(position)) {
                            if (favorites.get(position) != null) {
                                if (favorite != null) {
                                    button.setImageResource(R.drawable.favorite_add1);
                                    button.setScaleType(ScaleType.FIT_XY);

                                    ViewGroup vg = (ViewGroup) button.getParent();
                                    // Only children 1 and 2 are cleared here; the delayed redraw
                                    // below runs ResetViews on the now-null entry, which also
                                    // clears child 3, provided READ_CONTACTS is granted.
                                    for (int y = 0; y < vg.getChildCount(); y++) {
                                        View v = vg.getChildAt(y);
                                        if ((v instanceof TextView)) {
                                            switch (y) {
                                                case (1): {
                                                    TextView tv = (TextView) v;
                                                    tv.setText("");
                                                    break;
                                                }
                                                case (2): {
                                                    TextView tv = (TextView) v;
                                                    tv.setText("");
                                                    break;
                                                }
                                            }

                                        }
                                    }

                                    // The key is kept with a null value, which onClick and
                                    // HandleContactsPermissions both treat as an empty slot.
                                    favorites.put(position, null);

                                    // Asks the service to save the favorites map after the entry
                                    // was cleared.
                                    DBEvent E = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES);
                                    mService.SendDBEvent(E);

                                    // Redraws the whole grid a second later from the updated map.
                                    mHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {

                                            HandleContactsPermissions();
                                        }
                                    }, 1000);

                                }
                            }
                        }

                        return true;
                    }
                }
            }
            return super.onContextItemSelected(item);
        }
        catch (Exception ex){
            return  super.onContextItemSelected(item);
        }
    }

    /**
     * When an END_CALL broadcast arrives and the service reports no remaining calls, the
     * activity's options menu is invalidated so it is rebuilt. Any exception, including one from
     * mService not being set yet, is dropped.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (mService.callLevelControl().CallDisplayList().size() == 0) {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
            catch (Exception e){
            }
        }
    };

    /**
     * Maps a slot index to its image view id. Slots 0 to 11 map to contacts_photo1 to
     * contacts_photo12, and any other value gives contacts_photo1; for example 11 gives
     * contacts_photo12 and 12 gives contacts_photo1.
     */
    public static int MapToViewId(int pos) {

        switch (pos) {
            case 0:
                return R.id.contacts_photo1;

            case 1:
                return R.id.contacts_photo2;

            case 2:
                return R.id.contacts_photo3;

            case 3:
                return R.id.contacts_photo4;

            case 4:
                return R.id.contacts_photo5;

            case 5:
                return R.id.contacts_photo6;

            case 6:
                return R.id.contacts_photo7;

            case 7:
                return R.id.contacts_photo8;

            case 8:
                return R.id.contacts_photo9;

            case 9:
                return R.id.contacts_photo10;

            case 10:
                return R.id.contacts_photo11;

            case 11:
                return R.id.contacts_photo12;
        }
        return R.id.contacts_photo1;
    }

    /**
     * Inverse of MapToViewId for the twelve slot views, so ids round-trip for slots 0 to 11. Any
     * other view id gives slot 0, the same slot as contacts_photo1.
     */
    public Integer ViewIdToObj(int id) {

        if (id == R.id.contacts_photo1) {
            return new Integer(0);
        } else if (id == R.id.contacts_photo2) {
            return new Integer(1);
        } else if (id == R.id.contacts_photo3) {
            return new Integer(2);
        } else if (id == R.id.contacts_photo4) {
            return new Integer(3);
        } else if (id == R.id.contacts_photo5) {
            return new Integer(4);
        } else if (id == R.id.contacts_photo6) {
            return new Integer(5);
        } else if (id == R.id.contacts_photo7) {
            return new Integer(6);
        } else if (id == R.id.contacts_photo8) {
            return new Integer(7);
        } else if (id == R.id.contacts_photo9) {
            return new Integer(8);
        } else if (id == R.id.contacts_photo10) {
            return new Integer(9);
        } else if (id == R.id.contacts_photo11) {
            return new Integer(10);
        } else if (id == R.id.contacts_photo12) {
            return new Integer(11);
        }
        return new Integer(0);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // BIND_AUTO_CREATE starts BackgroundEngine if it is not running. Binding through the
            // application context ties the connection to the application and not to this activity.
            Intent intent = new Intent(getActivity(), BackgroundEngine.class);

            getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {

            // Removes both receivers registered in onActivityCreated; if the first call throws,
            // the second is skipped along with the rest of the block.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReload);

            getActivity().unregisterReceiver(mEndCallReceiver);

            mEndCallReceiver = null;
        }
        catch (Exception ex){}

    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            Log.v("Favorites", "Favorites onStop");
            // Unbinds also a connection that never completed; with nothing bound it throws, caught below.
            getActivity().getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        catch (Exception e){
        }
    }

    /**
     * Handles a tap on a slot image. An empty slot opens QuickDialActivity to create a quick dial.
     * A filled slot with an active profile either opens the call/transfer context menu while calls
     * are active, or dials the stored number. A filled slot without a profile shows a toast asking
     * for a SIP account.
     */
    public void onClick(View v) {
        try {
            Log.v("Favorites", "favorites onCLick");
            mFavorite = ViewIdToObj(v.getId());

            SharedSettings shared = SharedSettings.Instance();
            Profile profile = shared.ActiveProfile();

            HashMap<Integer, ImageInfo> favorites = shared.FavoritesList();

            // Covers both forms of an empty slot: a key that was never added, and a key whose
            // value was set to null by removal or by the contact check.
            if (!(favorites.containsKey(mFavorite))
                    || (favorites.get(mFavorite) == null)) {
                Intent i = new Intent(getActivity(), QuickDialActivity.class);

                // In this branch the lookup always yields null, so a blank ImageInfo with empty
                // name and number and no busy lamp is always built.
                ImageInfo info = favorites.get(mFavorite);

                if (info == null) {
                    info = new ImageInfo();
                    info.displayName = new String("");
                    info.number = new String("");
                    info.BusyLamp = false;
                }

                QuickDialActivity.mQuickDialInfo = info;
                QuickDialActivity.mQuickDialid = mFavorite;
                // True marks a new entry for QuickDialActivity, unlike the edit path, which sets
                // it false.
                QuickDialActivity.mNewQuickDial = true;

                startActivity(i);

                Log.v("Favorites", "favorites Start Contacts picker");

            }
            else if (profile != null) {
                // Debounce: a tap at 0 ms sets the flag and posts its reset for 3000 ms, so a
                // second tap at 1000 ms does nothing and a tap at 3500 ms is handled again.
                if (callprogress != true) {
                    callprogress = true;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v("Favorites", "call progress = false");
                            callprogress = false;

                        }
                    }, 3000);

                    ImageInfo info = favorites.get(mFavorite);

                    String num = info.number;
                    mNum = num;
                    mCallType = "Call";

                    // With calls in progress the tap does not dial directly; opening the context
                    // menu runs onCreateContextMenu, which offers call and transfer for this slot.
                    if (mService.callLevelControl().CallDisplayList().size() > 0) {
                        getActivity().openContextMenu(v);
                    } else {
                        // An empty number does nothing after the debounce has started.
                        if (num.length() != 0) {
                            MakeCall makecall = new MakeCall();

                            int contactId = -1;
                            if (info.contactId != null)
                                contactId = Integer.parseInt(info.contactId);

                            makecall.DialNumber(info.displayName, info.callType, contactId, mNum, mService, getActivity());
                            makecall = null;
                        }
                    }
                }
            } else {
                Toast toast = Toast.makeText(getActivity(), "SIP Account required to make calls. " +
                        "Please ensure you have at least one active SIP account", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Receives the BackgroundEngine binding. The binder is cast to BackgroundEngine.LocalBinder,
     * the local-binder pattern that works only within the same process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                Log.v("Favorites", "Favorites ServiceConnection");
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                // From here on the call-list reads in onClick, the context menus and
                // mEndCallReceiver can reach the service.
                mService = binder.getService();
                mBound = true;

                // Invalidates the options menu so the activity rebuilds it now that the service is
                // connected.
                ActivityCompat.invalidateOptionsMenu(getActivity());

                getActivity().invalidateOptionsMenu();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its reference.
            mBound = false;
        }
    };

    /**
     * Opens the contact's photo through ContactsContract. The two-argument
     * openContactPhotoInputStream returns the thumbnail photo, or null when the contact has none.
     * Returns null when there is no photo, when BitmapFactory cannot decode the stream, or on any
     * exception.
     */
    public static Bitmap loadContactPhoto(ContentResolver cr, long id) {
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            if (input == null) {
                return null;
            }
            Bitmap photo = BitmapFactory.decodeStream(input);
            input.close();
            return photo;
        }
        catch (Exception ex){
            return  null;
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of bmp with its corners rounded to a 4 px radius. It
     * first paints an opaque rounded rectangle on a transparent canvas. The source is then drawn
     * in SRC_IN mode, which keeps source pixels only where that shape is opaque. For example, a
     * 96x96 input gives a 96x96 output with the four corner pixels outside the arc left
     * transparent.
     */
    public static Bitmap getRoundedCornerImage(Bitmap bmp) {

        Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this color matters, because SRC_IN takes its color from the source
        // bitmap and uses the destination only as a mask.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 4;

        paint.setAntiAlias(true);
        // Clears the canvas to fully transparent, so everything outside the rounded rectangle
        // stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bmp, rect, rect, paint);

        return output;
    }

    /**
     * Suffix that onActivityCreated appends to the package name to form the local reload action;
     * senders must build the same string.
     */
    public static String ReloadBroadcast = "RELOAD_FAVORITES";

    /**
     * Redraws the whole grid from the favorites map whenever the reload action is broadcast
     * locally; any exception is dropped.
     */
    private BroadcastReceiver mReload = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                android.util.Log.v("Favorites", "Favorites BroadcastReceiver ");

                HandleContactsPermissions();
            } catch (Exception ex) {
            }
        }
    };


}
