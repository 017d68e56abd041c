/*
 * Reads phone rows from the legacy Contacts.Phones provider into an array of SpaTextContact,
 * mapping the older phone type codes to labels. The projection, selection and sort-order fields
 * describe a query over Phones.CONTENT_URI, while getContactData only consumes a cursor the caller
 * passes in. The two photo methods turn a person ID into a stream, either through the platform
 * helper or by reading the photo data blob into memory.
 */
package com.garsaza.SecondPhoneText;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.provider.Contacts.Phones;
import android.provider.Contacts.Photos;

import com.garsaza.SecondPhoneText.data.SpaTextContact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpaContactOldAPI {
    /**
     * A query using this selection only yields rows that have a number; getContactData trims
     * NUMBER directly.
     */
    String rowsToReturn = Phones.NUMBER + " NOT NULL";
    String rowOrder = Phones.NAME + " ASC";
    /**
     * Includes every column that getContactData reads: NAME, NUMBER, TYPE and LABEL.
     */
    String[] projectionPhones = new String[] { Phones._ID, Phones.NAME, 
			  Phones.NUMBER, Phones.NUMBER_KEY, Phones.TYPE, Phones.LABEL };
    Uri contacts = Contacts.Phones.CONTENT_URI;
    String TAG = "SpaContactOldAPI";
	Context contactCtx;
	ContentResolver cr;
	
	public SpaContactOldAPI(Context ctx) {
		this.contactCtx = ctx;
		this.cr = this.contactCtx.getContentResolver();
	}
	
	public InputStream openPhoto(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	    return Contacts.People.openContactPhotoInputStream(cr, contactUri);
	}
	/**
	 * Loads the Photos.DATA blob from the first row into a byte-array stream and closes the cursor
	 * before returning. A null cursor, a cursor with no rows or a null blob all give null.
	 */
	public InputStream openPhotoOld(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
	    Uri photoUri = Uri.withAppendedPath(contactUri, Photos.CONTENT_DIRECTORY);
	    ByteArrayInputStream tmpIn = null;
	    Cursor cursor = this.cr.query(photoUri,
	         new String[] {Photos.DATA}, null, null, null);
	    if (cursor == null) {
	        return null;
	    }
	    try {
	        if (cursor.moveToFirst()) {
	            byte[] data = cursor.getBlob(0);
	            if (data != null) {
	                tmpIn = new ByteArrayInputStream(data);
	            }
	        }
	    } finally {
	        cursor.close();
	    }
	    return tmpIn;
	}
	/**
	 * Every row is converted, and trim() is called on NUMBER and on NAME, which may be null. Only
	 * contacts with a non-empty phoneID are returned, in cursor order. The cursor is always
	 * closed.
	 */
	public SpaTextContact[] getContactData(Cursor cur) {
		List<SpaTextContact> tmpContacts = new ArrayList<SpaTextContact>();
		int nameColumn;
	    int phoneColumn;
	    int typeColumn;
	    int typeLblColumn;
       int retContact = 0;
       
       SpaTextContact tmpContact;
       SpaTextContact[] retContacts;

       //iterate through the rows and convert the contact info to proper format
       nameColumn = cur.getColumnIndex(Phones.NAME);
       phoneColumn = cur.getColumnIndex(Phones.NUMBER);
       typeColumn = cur.getColumnIndex(Phones.TYPE);
       typeLblColumn = cur.getColumnIndex(Phones.LABEL);
       // Column indexes are resolved once, before the walk. With no rows the loop is skipped and
       // an empty array is returned.
       if(cur.moveToFirst()) {
          for(int i = 0; i < cur.getCount(); i++) {
             // NUMBER must be non-null on every row, as the selection in rowsToReturn arranges,
             // because it is trimmed directly.
             tmpContact = new SpaTextContact(cur.getString(phoneColumn).trim());
             tmpContact.name = cur.getString(nameColumn) == null ? "" : cur.getString(nameColumn).trim();
             tmpContact.exists = false;
             // TYPE is read as an int. Codes not listed here, including custom ones, map to an
             // empty type.
             switch(cur.getInt(typeColumn)) {
             case Phones.TYPE_HOME: tmpContact.type = "Home";
                break;
             case Phones.TYPE_WORK: tmpContact.type = "Work";
                break;
             case Phones.TYPE_FAX_WORK: tmpContact.type = "Work Fax";
                break;
             case Phones.TYPE_FAX_HOME: tmpContact.type = "Home Fax";
                break;
             case Phones.TYPE_MOBILE: tmpContact.type = "Mobile";
                break;
             // TYPE_OTHER takes the user's LABEL text, which may be null; the check just below
             // replaces null with an empty string.
             case Phones.TYPE_OTHER: tmpContact.type = cur.getString(typeLblColumn);
                break;
             case Phones.TYPE_PAGER: tmpContact.type = "Pager";
                break;
             default: tmpContact.type = "";
                break;
             }
             if (tmpContact.type == null)
      			  tmpContact.type = "";
             tmpContacts.add(tmpContact);
             // Every contact goes into the list, but only those with a non-empty phoneID are
             // counted toward the array size.
             if(tmpContact.phoneID != null & tmpContact.phoneID.length() > 0) {
                retContact++;
             }
             cur.moveToNext();
          }
       }
       // The cursor is closed outside the row check, so it is released even when it had no rows.
       cur.deactivate();
       cur.close();

      // The second pass filters the list with the same test used for the count, so the array has
      // no empty slots. Example: 3 rows, one of which has an empty phoneID, give a list of 3 and
      // an array of 2.
      retContacts = new SpaTextContact[retContact];
      retContact = 0;
      for(int i = 0; i < tmpContacts.size(); i++) {
         if(tmpContacts.get(i).phoneID != null & tmpContacts.get(i).phoneID.length() > 0) {
            retContacts[retContact] = tmpContacts.get(i);
            retContact++;
         }
      }
      return retContacts;
	}
}
