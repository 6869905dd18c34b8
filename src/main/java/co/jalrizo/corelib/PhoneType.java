package co.jalrizo.corelib;

import android.content.Context;
import android.provider.ContactsContract;

/**
 * Labels of contact phone types.
 */
public class PhoneType {

    /**
     * Returns the platform's localized label of a ContactsContract Phone.TYPE code ("Mobile",
     * "Home", ...); an unknown code gives the label of TYPE_CUSTOM.
     */
    public static String PhoneTypeAsString(int type, Context context) {
        // With an empty label, TYPE_CUSTOM falls back to the platform's own text.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
    }
}
