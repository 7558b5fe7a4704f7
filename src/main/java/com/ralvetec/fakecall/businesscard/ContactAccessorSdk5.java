/*
 * Reads one contact from the ContactsContract provider into a ContactInfo, and loads that
 * contact's photo. loadContact first reads the contact's id and name from the given contact URI.
 * It then uses that id to query the shared Phone data table for the contact's default phone, and
 * maps the phone's type to a label. loadContactById builds the contact URI from an id and
 * delegates to loadContact. getPickContactIntent returns an ACTION_PICK intent whose result URI
 * fits loadContact.
 */
package com.ralvetec.fakecall.businesscard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.ralvetec.fakecall.pro.R;

import java.io.IOException;
import java.io.InputStream;

public class ContactAccessorSdk5 extends ContactAccessor {

    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    public ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri, Context ctx) {
        final ContactInfo contactInfo = new ContactInfo();
        final String[] projection = new String[] {
                ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
        };

        Cursor c = contentResolver.query(contactUri, projection, null, null, null);
        // The value stays -1 when the contact URI matches no row. The phone query then filters on
        // contact_id=-1 and finds nothing, so every ContactInfo field keeps its default: null
        // strings and 0 ints.
        long contactId = -1;
        try {
            if (c.moveToFirst()) {
                contactId = c.getLong(0);
                contactInfo.setDisplayName(c.getString(1));
                // The row id is stored as the caller id. loadContactById and loadIcon take this
                // same Contacts _ID as an int.
                contactInfo.setCallerId((int)contactId);
            }
        } finally {
            c.close();
        }

        Uri phonesUri = Phone.CONTENT_URI;
        // Phone rows for all contacts share one table, so they are filtered by CONTACT_ID. Sorting
        // IS_SUPER_PRIMARY descending puts the user's default number first, and only that row is
        // read.
        String where = Phone.CONTACT_ID + "=" + contactId;
        c = contentResolver.query(phonesUri,
                          new String[] {
                                  Phone.NUMBER,
                                  Phone.CUSTOM_RINGTONE,
                                  Phone.TYPE,
                                  Phone.LABEL
                          },
                          where, null,
                          Phone.IS_SUPER_PRIMARY + " DESC");
        try {
            if (c.moveToFirst()) {
                contactInfo.setPhoneNumber(c.getString(0));
                contactInfo.setRingtone(c.getString(1));
                contactInfo.setCallType(c.getInt(2));
                // TYPE_CUSTOM takes its text from LABEL. Home, mobile, work, work fax and other
                // map to localized strings, and any remaining type leaves the label null.
                if (contactInfo.getCallType() == Phone.TYPE_CUSTOM) {
                    contactInfo.setCallCustomLabel(c.getString(3));
                } else {
                    switch (contactInfo.getCallType()) {
                      case Phone.TYPE_HOME: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.home_label));
                          break;
                      }
                      case Phone.TYPE_MOBILE: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.mobile_label));
                          break;
                      }
                      case Phone.TYPE_WORK: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.work_label));
                          break;
                      }
                      case Phone.TYPE_FAX_WORK: {
                          contactInfo.setCallCustomLabel(ctx.getString(R.string.fax_label));
                          break;
                      }
                      case Phone.TYPE_OTHER: {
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
        return loadContact(contentResolver, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ctx);
    }

    public Bitmap loadIcon(int contactId, Context ctx) {
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), uri);
        // A contact with no stored photo gives a null Bitmap here rather than a default drawable.
        if (input == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            // Closing in finally releases the stream even if decoding throws. A failure to close
            // is ignored, so it does not replace the decoded result.
            try {
                input.close();
            } catch (IOException e) {
            }
        }
    }
}
