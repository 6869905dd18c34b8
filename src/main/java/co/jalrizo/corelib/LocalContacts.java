/*
 * Builds a list of device contacts from the contacts provider's Data rows, keeping two parallel
 * lists: contact ids and display names. Load refills both lists and sets a fresh adapter; it runs
 * on every resume and again once the permission request is answered. A tap runs a second query for
 * the chosen contact's numbers. The numbers and their labels go to ContactListActivity as extras,
 * while the contact id and name go through its static fields. The options menu hides search and
 * offers the contact source picker only when the configuration allows it.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

/**
 * Shows the device's contacts that have a phone number or a SIP address, by display name. A tap
 * opens ContactListActivity with the contact's numbers.
 */
public class LocalContacts extends ListFragment
{
// The data rows a contact is dialled on: phone numbers and SIP addresses
private static final String NUMBERS = ContactsContract.Data.MIMETYPE + " IN (?, ?)";

/**
 * Parallel to mNames: index i of both lists is the same contact. Load always adds to both
 * together.
 */
private final ArrayList<Long> mIds = new ArrayList<Long>();
private final ArrayList<String> mNames = new ArrayList<String>();

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
   setHasOptionsMenu(true);
   return inflater.inflate(R.layout.empty_contacts, null, false);
}

/**
 * Asks for READ_CONTACTS with request code 103; SessionTalkActivity hands the answer to Load.
 */
public void requestContactPermission()
{
   // Nothing is requested when the permission is already granted.
   if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) !=
       PackageManager.PERMISSION_GRANTED)
      ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 103);
}

/**
 * Lists each contact once, however many numbers it has, while the contacts permission is granted.
 * Runs on resume and on the permission's answer.
 */
public void Load()
{
   // Cleared first, so without the permission the list comes up empty instead of stale.
   mIds.clear();
   mNames.clear();
   if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) ==
       PackageManager.PERMISSION_GRANTED)
   {
      // The two mime types fill the two placeholders in NUMBERS, and ordering by display name
      // sorts the list.
      Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
            new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME}, NUMBERS,
            new String[]{Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE}, ContactsContract.Data.DISPLAY_NAME);
      // A contact with several numbers yields one row per number, and the contains check keeps
      // only its first; contact ids 5, 5, 7 give [5, 7]. The check is a linear search on each row.
      while (c.moveToNext())
      {
         if (!mIds.contains(c.getLong(0)))
         {
            mIds.add(c.getLong(0));
            mNames.add(c.getString(1));
         }
      }
      c.close();
   }
   // A new adapter on each Load, because ArrayAdapter wraps mNames directly.
   setListAdapter(new LocalContactsAdapter());
}

@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
   // Clears items already in the menu before inflating this fragment's own.
   menu.clear();
   inflater.inflate(R.menu.contactsmenu, menu);
   menu.findItem(R.id.search_menu).setVisible(false);

   // The sources are offered only when both the remote phone book and the device's contacts are shown
   Config config = SharedSettings.Instance().GetConfig();
   menu.findItem(R.id.sources_menu).setVisible(config.remotePhoneBookEnabled && config.showLocalPhoneBook);
}

@Override
public boolean onOptionsItemSelected(MenuItem item) {
   if (item.getItemId() == R.id.sources_menu) {
      SelectContactSource.newInstance(getString(R.string.choose_contacts_source)).show(getActivity().getSupportFragmentManager(),
                                                                               getString(R.string.choose_contacts_source));
      return true;
   }
   return false;
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
   super.onActivityCreated(savedInstanceState);

   getListView().setDivider(getResources().getDrawable(R.drawable.list_divider));
   getListView().setDividerHeight(1);
   getListView().setBackgroundColor(Color.WHITE);

   getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
   {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
         // Entry 0 stands for the account header row ContactListActivity draws at position 0
         ArrayList<String> num = new ArrayList<String>();
         // Stays the same length as num, so each number lines up with its label.
         ArrayList<String> num_type = new ArrayList<String>();
         num.add("");
         num_type.add("");

         // The selection arguments follow the order of the placeholders: the contact id first,
         // then the two mime types of NUMBERS.
         Cursor c = getActivity().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
               new String[]{ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1, Phone.TYPE, Phone.LABEL},
               ContactsContract.Data.CONTACT_ID + " = ? AND " + NUMBERS,
               new String[]{String.valueOf(mIds.get(position)), Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE}, null);
         while (c.moveToNext())
         {
            // DATA1 holds the phone number or the SIP address, depending on the row's mime type.
            num.add(c.getString(1));
            // SIP rows are labelled "SIP". Phone rows get the platform's label for their type
            // code, or their custom LABEL.
            if (SipAddress.CONTENT_ITEM_TYPE.equals(c.getString(0)))
               num_type.add("SIP");
            else
               num_type.add(Phone.getTypeLabel(getResources(), c.getInt(2), c.getString(3)).toString());
         }
         c.close();

         // Static fields that ContactListActivity reads, so they are set before it starts;
         // intValue narrows the long id to an int.
         ContactListActivity.mContactId = mIds.get(position).intValue();
         ContactListActivity.mCalledParty = mNames.get(position);
         Intent contactListInt = new Intent(getActivity(), ContactListActivity.class);
         contactListInt.putExtra("number", num);
         contactListInt.putExtra("type", num_type);
         startActivity(contactListInt);
      }
   });
}

@Override
public void onResume()
{
   super.onResume();
   // Reloading on each resume picks up a permission granted elsewhere and contact edits made while
   // away.
   Load();
}

/**
 * Rows from remote_contacts_row: the contact's name, and its photo where it has one.
 */
class LocalContactsAdapter extends ArrayAdapter<String>
   {
      LocalContactsAdapter()
      {
         // Backed by mNames itself, so the row count follows that list.
         super(getActivity(), R.layout.remote_contacts_row, mNames);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if (convertView == null)
            convertView = getActivity().getLayoutInflater().inflate(R.layout.remote_contacts_row, parent, false);

         ((TextView) convertView.findViewById(R.id.remote_contact_name)).setText(mNames.get(position));
         // The photo is looked up again by contact id every time a row is drawn.
         Bitmap photo = Favorites.loadContactPhoto(getActivity().getContentResolver(), mIds.get(position));
         ((ImageView) convertView.findViewById(R.id.remote_contact_photo)).setImageBitmap(photo);
         return convertView;
      }
   }
}
