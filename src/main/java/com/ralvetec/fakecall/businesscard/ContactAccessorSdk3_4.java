/*
 * Reads one contact from the Contacts.People provider into a ContactInfo, and loads that contact's
 * photo. loadContactById builds the person URI from an id and passes it to loadContact.
 * loadContact queries the person row for the name and id, then queries that person's phones
 * subdirectory for one phone and maps its type to a label. getPickContactIntent returns an
 * ACTION_PICK intent over the same People URI, so a picked contact's URI can go straight to
 * loadContact.
 */
package com.ralvetec.fakecall.businesscard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Contacts;

import com.ralvetec.fakecall.pro.R;

public class ContactAccessorSdk3_4 extends ContactAccessor {

    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    }

    public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri, Context ctx) {
        final ContactInfo contactInfo = new ContactInfo();

        // The column order fixes the indexes read below: 0 is the display name and 1 is the row
        // id.
        final String[] projection = new String[] {Contacts.People.DISPLAY_NAME, Contacts.People._ID};

        Cursor c = contentResolver.query(contactUri, projection, null, null, null);
        try {
            // If the URI matches no row, the ContactInfo keeps a null name and a caller id of 0.
            if (c.moveToFirst()) {
                contactInfo.setDisplayName(c.getString(0));
                contactInfo.setCallerId(c.getInt(1));
            }
        } finally {
            c.close();
        }

        // Phones are read from the person's own phones subdirectory, so contactUri must point at a
        // single person. Sorting ISPRIMARY descending puts the primary number first, and only that
        // first row is used.
        c = contentResolver.query(Uri.withAppendedPath(contactUri,
                          Contacts.People.Phones.CONTENT_DIRECTORY),
                          new String[] {Contacts.People.Phones.NUMBER,
                                  Contacts.People.Phones.CUSTOM_RINGTONE,
                                  Contacts.People.Phones.TYPE,
                                  Contacts.People.Phones.LABEL},
                          null,
                          null,
                          Contacts.People.Phones.ISPRIMARY + " DESC");
        try {
            if (c.moveToFirst()) {
                contactInfo.setPhoneNumber(c.getString(0));
                contactInfo.setRingtone(c.getString(1));
                contactInfo.setCallType(c.getInt(2));

                // A custom type carries its own text in LABEL. Known types get a localized
                // resource string instead, and any other type leaves the label null.
                if (contactInfo.getCallType() == Contacts.People.Phones.TYPE_CUSTOM) {
                    contactInfo.setCallCustomLabel(c.getString(3));
                } else {
                    switch (contactInfo.getCallType()) {
                      case Contacts.People.Phones.TYPE_HOME: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.home_label));
                          break;
                      }
                      case Contacts.People.Phones.TYPE_MOBILE: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.mobile_label));
                          break;
                      }
                      case Contacts.People.Phones.TYPE_WORK: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.work_label));
                          break;
                      }
                      case Contacts.People.Phones.TYPE_FAX_WORK: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.fax_label));
                          break;
                      }
                      case Contacts.People.Phones.TYPE_OTHER: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.other_label));
                          break;
                      }
                      default:
                          break;
                    }
                }
            }
        } finally {
            c.close();
        }
        return contactInfo;
    }

    public ContactInfo loadContactById(ContentResolver contentResolver, int contactId, Context ctx) {
        return loadContact(contentResolver, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId), ctx);
    }

    public Bitmap loadIcon(int contactId, Context ctx) {
        // People.loadContactPhoto returns the user_icon drawable when the contact has no stored
        // photo, instead of null.
        return Contacts.People.loadContactPhoto(ctx, ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId), R.drawable.user_icon, null);
    }
}
