/*
 * Two static lookups that turn a caller's number into a contact, returning null when there is no
 * match or anything throws. MatchRemotePhoneNumber scans the app's own phone book from
 * SharedSettings and returns "FirstName LastName" for the first entry with a mobile or home number
 * equal to the input, ignoring case. MatchPhoneNumber queries the Android contacts provider: first
 * a phone-number lookup, then a scan of every SIP address row against the given URI, returning a
 * ContactData.
 */
package co.jalrizo.corelib;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LookupContact {
    public static String MatchRemotePhoneNumber(String remote_number, String uri)
    {
        String remote_contact = null;
        try {
            SharedSettings settings = SharedSettings.Instance();

            // A null number returns null before the phone book is touched.
            if (remote_number == null)
                return remote_contact;

            // Each element is a map whose "MobileNumber" and "HomeNumber" keys hold lists of
            // strings and whose "FirstName" and "LastName" keys hold the name parts.
            Iterator it = settings. GetPhoneBook().remoteContacts.iterator();
            // compare phone numbers one by one until a match has been found
            while (it.hasNext())
            {
                HashMap hmap = (HashMap)it.next();
                if (hmap != null) {
                    // Contacts are checked in list order and mobile numbers before home numbers,
                    // so the first hit wins.
                    ArrayList<String> mobile_list = ((ArrayList)hmap.get("MobileNumber"));
                    if (mobile_list != null) {
                        Iterator it_mobile = mobile_list.iterator();
                        while (it_mobile.hasNext()) {
                            String mobile_number = (String) it_mobile.next();
                            // A plain string comparison: "+15551234" and "15551234" do not match.
                            // A null entry in the list throws, and the catch then ends the whole
                            // search with null.
                            if (mobile_number.equalsIgnoreCase(remote_number)) {
                                // A missing name part is concatenated as the text "null", e.g.
                                // FirstName "Ana" with no LastName gives "Ana null".
                                remote_contact = (String) hmap.get("FirstName") + " " + (String) hmap.get("LastName");
                                return remote_contact;
                            }
                        }
                    }
                    ArrayList<String> home_list = ((ArrayList)hmap.get("HomeNumber"));
                    if (home_list != null) {
                        Iterator it_home = home_list.iterator();
                        while (it_home.hasNext()) {
                            String home_number = (String) it_home.next();
                            if (home_number.equalsIgnoreCase(remote_number)) {
                                remote_contact = (String) hmap.get("FirstName") + " " + (String) hmap.get("LastName");
                                return remote_contact;
                            }
                        }
                    }
                }
            }
            return remote_contact;
        }
        catch (Exception e) {
            return remote_contact;
        }
    }


    public static ContactData MatchPhoneNumber(String remote_number, String sip_remote_uri)
    {
        ContactData remote_contact = null;
        ContentResolver cr = null;
        Cursor phones = null;
        Cursor phonesSip = null;
        try {
            // Look for the number in the phones database
            cr = SessionTalkApp.getContext().getApplicationContext().getContentResolver();
            // TO DO: Replace this with a specific sip address lookup
            phones = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(remote_number)),
                    new String[]{ContactsContract.Data.DISPLAY_NAME,ContactsContract.Data._ID}, null, null, null);
            // Only the first matching row is used, and the method returns here without trying the
            // SIP stage.
            if (phones.moveToFirst() == true) {
                String name = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                String contactId = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,	ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ contactId }, null);
                String phoneType = null;
                // Loops over all of that contact's phone rows, so phoneType ends up as the label
                // of the last row, which need not be the number that matched.
                while (c.moveToNext()) {
                    int desiredPhoneType = c.getInt(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    phoneType = PhoneType.PhoneTypeAsString(desiredPhoneType,SessionTalkApp.getContext().getApplicationContext());
                }
                c.close();
                android.util.Log.d("Lookup", "contactMatch name: " + name);
                android.util.Log.d("Lookup", "contactMatch id: " + contactId);
                remote_contact = new ContactData();
                remote_contact.name = name;
                remote_contact.contactId = contactId;
                remote_contact.contactLabel = phoneType;
                return remote_contact;
            }
            // Look for sip address in sip database
            String[] projectionS = null;
            String selection = ContactsContract.Data.MIMETYPE + " = ?";
            String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };

            // The null projection returns all columns. Every SIP address row in the provider is
            // read and compared here, one by one.
            phonesSip = cr.query(ContactsContract.Data.CONTENT_URI, projectionS, selection, selectionArgs, null);
            while (phonesSip.moveToNext()) {
                String sipAddr = phonesSip.getString(phonesSip.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
                // Exact, case-sensitive comparison. A row with a null address throws, and the
                // catch leaves the result null.
                if (sipAddr.equals(sip_remote_uri)) {
                    String name = phonesSip.getString(phonesSip.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.DISPLAY_NAME));
                    String contactId = phonesSip.getString(phonesSip.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.CONTACT_ID));
                    remote_contact = new ContactData();
                    remote_contact.name = name;
                    remote_contact.contactId = contactId;
                    remote_contact.contactLabel = "sipuri";
                    phonesSip.close();
                    break;
                }
            }
        }
        catch(Exception e)
        {
            // Any failure, such as a SecurityException when the app lacks contacts permission, is
            // printed and ends the lookup with the result reached so far.
            e.printStackTrace();
        }
        finally
        {
            // Runs on every path, including the early return after a phone match, so both cursors
            // are closed whenever they were opened.
            if (phones != null)
            {
                phones.close();
            }
            if (phonesSip != null)
            {
                phonesSip.close();
            }
        }
        return remote_contact;
    }
}
