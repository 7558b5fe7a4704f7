package com.ralvetec.fakecall.businesscard;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralvetec.fakecall.utils.Utils;

/**
 * Reads contacts through the provider that the platform has: ContactsContract from API level 5
 * on (ContactAccessorSdk5), the legacy Contacts.People below it (ContactAccessorSdk3_4).
 */
public abstract class ContactAccessor {

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			if (Utils.getAndroidSDKVersion() >= 5) {
				sInstance = new ContactAccessorSdk5();
			} else {
				sInstance = new ContactAccessorSdk3_4();
			}
		}
		return sInstance;
	}

	public abstract Intent getPickContactIntent();

	public abstract ContactInfo loadContact(ContentResolver contentResolver, Uri contactUri, Context ctx);

	public abstract ContactInfo loadContactById(ContentResolver contentResolver, int contactId, Context ctx);

	public abstract Bitmap loadIcon(int contactId, Context ctx);
}
