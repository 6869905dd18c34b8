/*
 * Shows the remote phone book from SharedSettings as a list split into letter sections. The
 * action-bar search narrows it by first name, a menu icon is tinted by registration state, and
 * tapping a contact opens a detail screen. Contacts flow from the phone book's remoteContacts into
 * RemoteContactsAdapter, which flattens them into the shared mRemoteContacts list with a null slot
 * for each section header; row drawing and click handling both read that list by position. The
 * query listener, the collapse listener and onResume all go through mCurFilter and rebuild the
 * adapter, either filtered or over the whole book. onStart binds BackgroundEngine and registers
 * the end-call receiver, and onStop undoes both, so the two must stay paired.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

public class RemoteContacts extends ListFragment implements View.OnClickListener
{
private static final String REMOTE_CONTACTS_TAG = "RemoteContacts";
public static String mNum;
public static String mCallType;

/**
 * True from onServiceConnected until onServiceDisconnected or onStop.
 */
boolean mBound = false;
/**
 * Set once the first search setup has asked for a menu rebuild, so later setups don't ask again.
 */
boolean                 searchInit_ = false;
/**
 * Created with the fragment, so it posts to the looper of the thread that built it; used for the
 * delayed permission requests and for clearing callprogress.
 */
private final Handler mHandler = new Handler();
private RemoteContactsAdapter mContactsAdapter;
private SearchView mSearchView;
/**
 * Static tap guard shared by every instance: set when a contact is tapped and cleared two seconds
 * later, so taps in between are ignored.
 */
public static boolean callprogress = false;
/**
 * Flattened rows of the current adapter: each header slot is null and is followed by that letter's
 * contacts. SetupAdapter rebuilds it in place, so the click handler's position lookup matches what
 * is drawn.
 */
private ArrayList<Object> mRemoteContacts =
       new ArrayList<Object>();

private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {
       @Override
       public void onReceive(Context context, Intent intent) {
       }
};

/**
 * Drops the MakeCall helper; onResume creates a new one before the fragment is shown again.
 */
@Override
public void onPause()
{
   super.onPause();
   Log.v(REMOTE_CONTACTS_TAG,"onPause");
   makeCall_ = null;
}

/**
 * Builds the adapter only when the phone book has a remoteContacts list; otherwise no adapter is
 * set here. Enables the options menu so the search and source items get created.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   try
   {
      SharedSettings settings = SharedSettings.Instance();
      if (makeCall_ == null)
         makeCall_ = new MakeCall();

      if (settings.GetPhoneBook().remoteContacts != null) {
         mContactsAdapter = new RemoteContactsAdapter(settings.GetPhoneBook()
                                                             .remoteContacts);
         setListAdapter(mContactsAdapter);
      }
      setHasOptionsMenu(true);

      Config config = SharedSettings.Instance().GetConfig();


      return inflater.inflate(R.layout.empty_contacts, null, false);
   } catch (Exception e) {}
   // The list is still needed (onActivityCreated reads it) when the adapter setup throws.
   return inflater.inflate(R.layout.empty_contacts, null, false);
}

/**
 * Checks READ_CONTACTS, then WRITE_CONTACTS, and asks for both whenever one is missing. When the
 * system says a rationale is due, a centred toast is shown and the request waits one second on
 * mHandler, so the toast appears before the system dialog; otherwise the request is made at once.
 * Requests are asynchronous, so the result only reports the state at call time, and it turns false
 * only when WRITE_CONTACTS is missing; answers reach the activity's permission callback under code
 * 102 or 103.
 */
public boolean requestContactPermission()
{
   boolean granted = true;

   if (ContextCompat.checkSelfPermission(getActivity(),
                                         Manifest.permission.READ_CONTACTS) !=
       PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.READ_CONTACTS))
      {

         Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
         toast.setGravity(Gravity.CENTER, 0, 0);
         toast.show();
         mHandler.postDelayed(new Runnable() {
            public void run() {
               try
               {
                  ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},
                                                    103);

               } catch (Exception e) { e.printStackTrace(); }
            }
         }, 1000);
      }
      else
         ActivityCompat.requestPermissions(getActivity(),
                                           new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS},
                                           102);
   }
   if (ContextCompat.checkSelfPermission(getActivity(),
                                         Manifest.permission.WRITE_CONTACTS) !=
       PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_CONTACTS))
      {

         Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.contacts_permission), Toast.LENGTH_LONG);
         toast.setGravity(Gravity.CENTER, 0, 0);
         toast.show();
         mHandler.postDelayed(new Runnable() {
            public void run() {
               try
               {
                  ActivityCompat.requestPermissions(getActivity(),
                                                    new String[]{Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_CONTACTS},
                                                    103);

               } catch (Exception e) { e.printStackTrace(); }
            }
         }, 1000);
      }
      else
         ActivityCompat.requestPermissions(getActivity(),
                                           new String[]{Manifest.permission.WRITE_CONTACTS,Manifest.permission.READ_CONTACTS},
                                           103);

      granted = false;
   }
   return granted;
}


/**
 * With a search term, keeps each non-null contact whose FirstName starts with the term, ignoring
 * case, and feeds the matches to the current adapter, which rebuilds its sections. For example,
 * "an" keeps "Anna" and "andrew" but not "Joan". With no term, a fresh adapter over the whole book
 * replaces the current one.
 */
private void FilterRemoteContacts(String searchterm)
{
   SharedSettings settings = SharedSettings.Instance();
   HashMap<String, Object> searchresult;

   if (searchterm != null && searchterm != "")
   {
      ArrayList<Object> searchresults = new ArrayList<>();


      for (Object map : settings.GetPhoneBook().remoteContacts)
      {
         if (map != null)
         {
            searchresult = (HashMap<String, Object>) map;

            if (((String)searchresult.get("FirstName"))
                .toLowerCase().startsWith(searchterm.toLowerCase()))
               searchresults.add(map);
         }
      }
      mContactsAdapter.filterList(searchresults);
      setListAdapter(mContactsAdapter);
   }
   else
   {
      mContactsAdapter = new RemoteContactsAdapter(settings.GetPhoneBook()
                                                          .remoteContacts);
      setListAdapter(mContactsAdapter);
   }
}


/**
 * Filters on every text change. Empty text is turned into null, which FilterRemoteContacts treats
 * as showing the whole book. Exceptions from filtering are logged, and the event is still reported
 * as handled.
 */
private SearchView.OnQueryTextListener mListener = new SearchView.OnQueryTextListener() {
       public boolean onQueryTextChange(String s) {
          try
          {
             String newFilter = !TextUtils.isEmpty(s) ? s : null;
             // Don't do anything if the filter hasn't actually changed.
             if (mCurFilter == null && newFilter == null)
                return true;

             if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                return true;
             }
             mCurFilter = newFilter;

             FilterRemoteContacts(mCurFilter);

             return true;
          }
          catch (Exception e)
          {
             Log.v("","onQueryTextChange exception");
          }
          return true;
       }
       // Submitting is consumed with no extra work, since the list already follows each keystroke.
       @Override
       public boolean onQueryTextSubmit(String query) {
          return true;
       }
};

/**
 * Closing the search clears mCurFilter and shows the whole book again; returning true lets the
 * action view collapse.
 */
private MenuItemCompat.OnActionExpandListener mExpandListener = new MenuItemCompat
       .OnActionExpandListener() {
       @Override
       public boolean onMenuItemActionCollapse(MenuItem menuItem) {

          SharedSettings settings = SharedSettings.Instance();
          mCurFilter = null;
          if (settings.GetPhoneBook().remoteContacts != null) {
             mContactsAdapter = new RemoteContactsAdapter(settings.GetPhoneBook().remoteContacts);
             setListAdapter(mContactsAdapter);
          }

          return true;
       }

       @Override
       public boolean onMenuItemActionExpand(MenuItem menuItem) {
          // Return true to allow the action view to expand
          return true;
       }
};
/**
 * Last filter applied to the list, null meaning none; shared by the query listener, the collapse
 * listener and onResume.
 */
String mCurFilter;

/**
 * Needs mSearchView to be set already, as onCreateOptionsMenu does just before calling this.
 * Colours the query text, hint and search icon with the theme colour, and keeps the item always
 * shown and collapsible. Any exception leaves the search view partly set up.
 */
public void SetupSearchView(MenuItem searchItem)
{
   try
   {
      mSearchView.setOnQueryTextListener(mListener);
      Config config = SharedSettings.Instance().GetConfig();

      MenuItemCompat.setShowAsAction(searchItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

      EditText searchEditText = (EditText) mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);

      searchEditText.setTextColor(config.ThemeColor());
      searchEditText.setHintTextColor(config.ThemeColor());


      ImageView searchButton = (ImageView) mSearchView.findViewById(androidx.appcompat.R.id.search_button);
      searchButton.setColorFilter(config.ThemeColor(),
                                  PorterDuff.Mode.SRC_ATOP);


      MenuItemCompat.setOnActionExpandListener(searchItem,
                                               mExpandListener);




      // The first setup asks for a menu rebuild, which runs onCreateOptionsMenu and so this method
      // again. The flag stops that second pass from asking once more, which would otherwise keep
      // rebuilding the menu.
      if (!searchInit_)
      {
         getActivity().invalidateOptionsMenu();
         searchInit_ = true;
      }
   }
   catch (Exception e)
   {

   }
}

/**
 * Clears the menu first so repeated calls don't stack duplicate items. Then it inflates the
 * contacts menu and attaches a new SearchView built from the action bar's themed context, so its
 * look matches the bar. The activity must be an AppCompatActivity with a support action bar, or
 * the catch skips the whole setup.
 */
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

	try
	{
	   menu.clear();

		Context menuContext = ((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext();

		inflater.inflate(R.menu.contactsmenu, menu);
		MenuItem searchItem = menu.findItem(R.id.search_menu);

		Config config = SharedSettings.Instance().GetConfig();

		Drawable icon_search = getResources().getDrawable(R.drawable.menu_search);
		icon_search.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

		Drawable icon_src = getResources().getDrawable(R.drawable.menu_sources);
		icon_src.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

		mSearchView = new SearchView(((AppCompatActivity) getActivity()).getSupportActionBar().getThemedContext());

		MenuItemCompat.setActionView(searchItem, mSearchView);
		SetupSearchView(searchItem);
	} catch (Exception e) {}
}

/**
 * Shows the sources item only when Config enables both the remote and the local phone book. Then
 * tints the select item's icon by the active profile's display state: registered with forwarding
 * gives dark blue, registered without it gives dark green, and any other state gives red.
 */
@Override
public void onPrepareOptionsMenu(Menu menu) {
   try
   {
      Config config = SharedSettings.Instance().GetConfig();

      try {
         // Either setting off hides the sources item. An exception here is caught locally, so the
         // icon tinting below still runs.
         if (!config.remotePhoneBookEnabled)
            menu.findItem(R.id.sources_menu).setVisible(false);
            // first check if the call/remote book option is
            // enabled
            else
         if (!config.showLocalPhoneBook)
            menu.findItem(R.id.sources_menu).setVisible(false);

         String color;
         if (config.themecolor == "")
            color = getResources().getColor(R.color.brandtext) + "";
         else
            color = Color.parseColor(config.themecolor) + "";
      } catch (Exception e) {
         String color = getResources().getColor(R.color.brandtext) + "";
      }

      MenuItem selectmenu = menu.findItem(R.id.select_menu);
      Drawable menuicon = selectmenu.getIcon();

      SharedSettings ss = SharedSettings.Instance();
      Profile profile = ss.ActiveProfile();
      // With no active profile, or no display state for it, a null dereference below throws and
      // the icon keeps its previous tint.
      AccountInfo accountInfo = ss.DisplayState().get(profile.ProfileId);


      if (accountInfo.state == RegistrationDisplayState.REGISTERED)
      {
         if (ss.UserPrefs().enableForwarding)
         {
            // mutate() gives this icon its own drawable state, so the tint doesn't spread to other
            // users of the same resource.
            menuicon.mutate().setColorFilter(
                   getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
            selectmenu.setIcon(menuicon);

         }
         else
         {
            menuicon.mutate().setColorFilter(
                   getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
            selectmenu.setIcon(menuicon);

         }
      }
      else
      {
         menuicon.mutate().setColorFilter(
                Color.RED, PorterDuff.Mode.SRC_IN);
         selectmenu.setIcon(menuicon);
      }

   } catch (Exception e) {}
}



/**
 * Only the sources item is consumed, by showing the SelectContactSource dialog titled and tagged
 * with the same string. Every other item, including the three with empty branches, returns false
 * so the activity or other fragments can handle it.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
	try
	{
		int itemId = item.getItemId();
		if (itemId == R.id.sources_menu) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			SelectContactSource.newInstance(getString(R.string.choose_contacts_source)).show(fm,
                                                                              getString(R.string.choose_contacts_source));
			return true;
		}
		else if (itemId == R.id.back_to_call) {
		}
		else if (itemId == R.id.help_menu) {
		}
		else if (itemId == R.id.exit_menu) {
		}

	} catch (Exception e) {}
	return false;
}

/**
 * Styles the list white with a one-pixel divider and attaches the tap handler. It runs after
 * onCreateView, whose returned layout supplies the ListView.
 */
@Override
public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	Drawable drawable = new ColorDrawable(getResources().getColor(R.color.white));

	getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
	getListView().setDividerHeight(1);

	getListView().setBackgroundColor(Color.WHITE);
	getListView().setCacheColorHint(Color.WHITE);
	getListView().setTextFilterEnabled(true);


	registerForContextMenu(getListView());


		// A tap needs an active profile; without one, a toast says that an account is needed. The
		// tap guard is set before the row is read, so even a header tap blocks contact taps for
		// two seconds.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)  {
				try
				{
					ListView lv = getListView();

				   SharedSettings ss = SharedSettings.Instance();
				   PhoneBook phoneBook = SharedSettings.Instance().GetPhoneBook();
				   Profile profile = ss.ActiveProfile();

				   if (profile != null)
				   {
                  if (callprogress == false)
                  {
                     callprogress = true;
                     mHandler.postDelayed(new Runnable()
                     {
                        public void run()
                        {
                           Log.v(REMOTE_CONTACTS_TAG, "call progress = false");
                           callprogress = false;
                        }
                     }, 2000);
                     try
                     {
                        // Extract callee's phone number
                        HashMap<String, Object> contact;
                        // num and num_type stay parallel: home numbers come first, then mobile
                        // ones, each with its label. A contact with one home and two mobile
                        // numbers gives [h, m1, m2] with home, mobile, mobile labels.
                        ArrayList<String> num = new ArrayList<String>();
                        ArrayList<String> num_type = new ArrayList<String>();

                        // position indexes the same flattened list the adapter draws, so a header
                        // row yields null and nothing opens.
                        contact = (HashMap<String, Object>) mRemoteContacts.get(position);
                        if (contact != null) {
                           String name = (String) contact.get("FirstName") + " " + (String) contact.get(
                                  "LastName");

                           ArrayList<String> homenums = (ArrayList<String>) contact.get("HomeNumber");
                           if (homenums != null) {
                              for (String homenum : homenums) {
                                 num.add(homenum);
                                 num_type.add(getString(R.string.type_home));
                              }
                           }

                           ArrayList<String> cellnums = (ArrayList<String>) contact.get("MobileNumber");
                           if (cellnums != null) {
                              for (String cellnum : cellnums) {
                                 num.add(cellnum);
                                 num_type.add(getString(R.string.type_mobile));
                              }
                           }

                           InputMethodManager inputManager =
                             (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                           // Hides the keyboard from the search field before leaving, so it isn't
                           // left open over the detail screen.
                           if (mSearchView != null)
                              inputManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);

                           Intent contactDetailInt = new Intent(getActivity(), ContactDetailActivity.class);
                           // The name goes through a static field on ContactDetailActivity, set
                           // before startActivity; the numbers and labels travel as intent extras
                           // under "number" and "type".
                           ContactDetailActivity.mCalledParty = name;
                           contactDetailInt.putExtra("number",num);
                           contactDetailInt.putExtra("type",num_type);


                           contactDetailInt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                           startActivity(contactDetailInt);

                           getListView().invalidateViews();

                        }
                     }
                     catch (Exception e)
                     {
                        Log.v(REMOTE_CONTACTS_TAG, "Unknown exception");
                     }
                  }
				   }
				   else
				   {
				   	  Toast toast = Toast.makeText(getActivity(),"SIP Account required to make calls. Please ensure you have at least one active SIP account", Toast.LENGTH_LONG);
					  toast.setGravity(Gravity.CENTER, 0, 0);
					  toast.show();
				   }
				} catch (Exception e) {}
			}
		});
}

@Override
public void onDestroy()
{
	super.onDestroy();
}

/**
 * Refreshes the options menu so onPrepareOptionsMenu recolours the status icon, and hides the
 * activity's floating action button while this list shows.
 */
@Override
public void onResume()
{
   super.onResume();
   try {
      Log.v(REMOTE_CONTACTS_TAG, " History onResume");

      if (makeCall_ == null)
         makeCall_ = new MakeCall();

      SharedSettings settings = SharedSettings.Instance();
      Config config = SharedSettings.Instance().GetConfig();

      getActivity().invalidateOptionsMenu();

      FloatingActionButton fab =
            (FloatingActionButton) getActivity().findViewById(R.id.fab);

      if (fab != null)
         fab.setVisibility(View.INVISIBLE);

      if (mCurFilter != null && mCurFilter != "")
      {
         // The whole book shows again, so the filter is cleared as on collapsing the search.
         mCurFilter = null;
         if (settings.GetPhoneBook().remoteContacts != null)
         {
            mContactsAdapter = new RemoteContactsAdapter(
                   settings.GetPhoneBook().remoteContacts);
            setListAdapter(mContactsAdapter);
         }
      }

   } catch (Exception e) { e.printStackTrace(); }
}


/**
 * On connect, keeps the BackgroundEngine, calls CallControl.ClearMissedCalls, refreshes the
 * service notification and cancels the missed-call one, then rebuilds the menu. On disconnect only
 * mBound is cleared, and mService keeps the old reference.
 */
private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
       try
       {
          BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
          mService = binder.getService();
          mBound = true;

          CallControl.ClearMissedCalls();
          mService.UpdateNotification();
          mService.CancelMissedNotif();

          ActivityCompat.invalidateOptionsMenu(getActivity());
          getActivity().invalidateOptionsMenu();
       } catch (Exception e) {}
    }
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
       try
       {
          mBound = false;
       } catch (Exception e) {}
    }
};

/**
 * Binds through the application context, the same one onStop unbinds with, since an unbind must
 * use the context that bound. BIND_AUTO_CREATE starts the service if it isn't running. The
 * receiver listens for the package name followed by "END_CALL", and the list is then redrawn.
 */
@Override
public void onStart() {
	super.onStart();
	try {
		// Bind to BackgroundEngine
		Intent intent = new Intent(getActivity(), BackgroundEngine.class);
		getActivity().getApplicationContext().bindService(intent, mConnection,
				Context.BIND_AUTO_CREATE);

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(getContext().getPackageName()+"END_CALL");

    getActivity().registerReceiver(mEndCallReceiver,intentFilter);

    RemoteContactsAdapter adapter = (RemoteContactsAdapter)getListView().getAdapter();
    adapter.notifyDataSetChanged();
    getListView().invalidateViews();


	} catch (Exception e) {}
}

/**
 * When an end-call broadcast arrives and the service lists no more calls, rebuilds the menu.
 * Before the service connects, mService is null and the catch swallows the broadcast.
 */
private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver()
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      try {
         if (mService.callLevelControl().CallDisplayList().size() == 0)
            getActivity().invalidateOptionsMenu();

      } catch (Exception e) {}
   }
};



/**
 * Undoes both registrations made in onStart. An exception in one step skips the steps after it,
 * since all share one catch.
 */
@Override
public void onStop() {
	super.onStop();


	try
	{
		// mService is null until the bind completes; the call log is then not saved here. The
		// binding made in onStart is undone even before it connected.
		DBEvent event = new DBEvent(EventId.DB_EVENT_ID,DBEvent.Operation.SAVE_CALL_LOG);
		if (mService != null)
			mService.SendDBEvent(event);
		getActivity().getApplicationContext().unbindService(mConnection);
		mBound = false;
      getActivity().unregisterReceiver(mEndCallReceiver);
	}catch (Exception e){}
}


@Override
public void onClick(View v)
{
}

/**
 * Set in onServiceConnected; null until the first connection.
 */
private BackgroundEngine mService;

private void EndActivity()
{
}

        /**
         * Created in onCreateView or onResume when absent, and dropped in onPause.
         */
        private MakeCall makeCall_;

/**
 * Adapter over the flattened list that also tells the ListView which letter sections exist,
 * through SectionIndexer. Its state lives in sections, the two indexers and the outer
 * mRemoteContacts.
 */
class RemoteContactsAdapter extends BaseAdapter implements SectionIndexer
   {

      /**
       * sections holds the header letters in sorted order; alphaIndexer maps each letter to its
       * header row, and positionIndexer maps that row back to the letter.
       */
      String[] sections;
      HashMap<String, Integer> alphaIndexer;
      HashMap<Integer, String> positionIndexer;

      /**
       * Rebuilds rows and sections from the given list and tells the ListView the data changed.
       */
      public void filterList(ArrayList<Object> filteredList) {
         SetupAdapter(filteredList);
         notifyDataSetChanged();
      }

      /**
       * Replaces the shared mRemoteContacts list and both indexers. A contact with an empty
       * FirstName goes under a blank header.
       */
      public void SetupAdapter(ArrayList<Object> filteredList)
      {
         // offset counts the rows added so far, header slots included, so it is the row number the
         // next header takes.
         int offset = 0;
         HashMap<String, Object> contact;
         // Clears the outer list in place rather than replacing it, so every adapter instance
         // shares it. Headers assume the input is grouped by first letter: each letter gets one
         // header, at its first occurrence. For "Amy", "Al", "Bob" the rows are [null, Amy, Al,
         // null, Bob], with alphaIndexer {A:0, B:3} and positionIndexer {0:A, 3:B}.
         mRemoteContacts.clear();

         alphaIndexer = new HashMap<String, Integer>();
         positionIndexer = new HashMap<Integer, String>();

         int listCount = filteredList.size();
         for (int i = 0; i < listCount; i++)
         {
            contact = (HashMap<String, Object>)filteredList.get(i);
            // The added space keeps substring(0, 1) from throwing on an empty name, and
            // upper-casing puts "amy" and "Al" under the same "A".
            String alphavalue = ((String) contact.get("FirstName") + " ").substring(0, 1).toUpperCase();
            if (!alphaIndexer.containsKey(alphavalue))
            {
               // Found a new section
               alphaIndexer.put(alphavalue, offset);
               positionIndexer.put(offset,alphavalue);
               offset++;
               mRemoteContacts.add(null);
            }
            mRemoteContacts.add(contact);
            offset++;
         }
         // Sort the indexer by keys so we can recall positions when mapping section->pos
         Set<String> sectionLetters = alphaIndexer.keySet();
         ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
         // String order puts a blank header before any letter.
         Collections.sort(sectionList);
         sections = new String[sectionList.size()];
         sectionList.toArray(sections);
      }


      RemoteContactsAdapter(ArrayList<Object> params)
      {
         SetupAdapter(params);
      }

      /**
       * Row kinds for getItemViewType; TYPE_COUNT covers both, so the ListView recycles headers
       * and contacts separately.
       */
      private static final int TYPE_NORMAL = 0;
      private static final int TYPE_HEADER = 1;
      private static final int TYPE_COUNT = 2;

      // Two row types: section headers and contacts
      @Override
      public int getViewTypeCount() {
         return TYPE_COUNT;
      }

      @Override
      public int getCount() {
         // Headers plus contacts, which equals mRemoteContacts.size(); that is five in the
         // Amy/Al/Bob example.
         return alphaIndexer.size() + (mRemoteContacts.size() - alphaIndexer.size());
      }

      /**
       * getItem and getItemId carry no data; the tap handler reads mRemoteContacts directly.
       */
      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return 0;
      }

      @Override
      public Object[] getSections()
      {
         return sections;
      }

      /**
       * The argument is looked up among header row positions. A header row gives its letter, and
       * alphaIndexer turns that letter back into the same row; any other value gives null, whose
       * unboxing throws NullPointerException.
       */
      @Override
      public int getPositionForSection(int section)
      {
         return alphaIndexer.get(positionIndexer.get(section));
      }

      @Override
      public int getSectionForPosition(int i) {
         return 1;
      }

      /**
       * Relies on that lookup. In the Amy/Al/Bob example, position 3 maps to "B" and back to 3, so
       * it is a header, while position 4 throws inside the try and falls back to a normal row.
       */
      @Override
      public int getItemViewType(int position) {
         try
         {
            if (position == getPositionForSection(position))
               return TYPE_HEADER;
         }
         catch (Exception e) {}
         return TYPE_NORMAL;
      }

      /**
       * Caches a contact row's views in the row's tag, so recycled rows skip findViewById.
       */
      private class ViewHolder
      {
         public ImageView photo;
         public TextView name;
      }


      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         try
         {
            int rowType = getItemViewType(position);

            // With two view types, a recycled view reaching this point was built for the same row
            // kind, so the header text view or the ViewHolder tag is present.
            if (rowType == TYPE_HEADER) {
               if (convertView == null) {
                  convertView = getActivity().getLayoutInflater().inflate(R.layout.header, parent, false);
               }
               ((TextView) convertView.findViewById(R.id.header)).setText(positionIndexer.get(position));
               return convertView;
            }
            else
            {

               Config config = SharedSettings.Instance().GetConfig();
               PhoneBook phoneBook = SharedSettings.Instance().GetPhoneBook();

               ViewHolder holder;
               if (convertView == null) {
                  convertView = getActivity().getLayoutInflater()
                                             .inflate(R.layout.remote_contacts_row,
                                                      parent, false);

                  holder = new ViewHolder();
                  holder.photo =
                        (ImageView) convertView.findViewById(R.id.remote_contact_photo);
                  holder.name =
                        (TextView) convertView.findViewById(R.id.remote_contact_name);

                  convertView.setTag(holder);
               } else {
                  holder = (ViewHolder) convertView.getTag();
               }

               HashMap<String, Object> contact =
                     (HashMap<String, Object>) mRemoteContacts.get(position);

               // Extract relevant contact details
               String firstname = (String) contact.get("FirstName");
               String lastname = (String) contact.get("LastName");

               holder.name.setText(firstname + " " + lastname);
            }
         } catch (Exception e) {}
         return convertView;
      }
   }
}
