/*
 * Holds a contact's name, id and label as package-visible fields, with no behaviour.
 */
package co.jalrizo.corelib;

public class ContactData {

      String name;
      String contactId;
      String contactLabel;
}
