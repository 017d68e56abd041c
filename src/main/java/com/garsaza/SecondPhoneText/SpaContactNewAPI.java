/*
 * Turns a cursor over phone-number rows from the platform contacts provider into an array of
 * SpaTextContact, one per row that ends up with a non-empty phoneID, and labels each with a
 * readable phone type. getContactData moves the cursor to its first row itself, so the caller only
 * passes in the query result. The two private photo helpers build a contact URI from a numeric ID
 * and use the shared ContentResolver. openPhoto lets the platform open the photo stream, while
 * openPhotoOld reads the photo blob from the contact's photo subdirectory into memory.
 */
package com.garsaza.SecondPhoneText;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.garsaza.SecondPhoneText.data.SpaTextContact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SpaContactNewAPI  {
    String rowOrder = ContactsContract.Contacts.DISPLAY_NAME + " ASC";
    String TAG = "SpaContactNewAPI";
    Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
    Context contactCtx;
    /**
     * Taken from the context in the constructor and used by both photo lookups.
     */
    ContentResolver cr;
	
	public SpaContactNewAPI(Context ctx) {
		this.contactCtx = ctx;
		this.cr = this.contactCtx.getContentResolver();
	}
	/**
	 * Returns the stream the platform opens for the contact's photo, which is null when the
	 * contact has none; the caller owns closing it.
	 */
	private InputStream openPhoto(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    return ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
	}
	/**
	 * Reads the PHOTO blob from the first row into a byte-array stream, so the cursor can be
	 * closed before returning. A null cursor, a cursor with no rows or a null blob all give null.
	 */
	private InputStream openPhotoOld(long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	    ByteArrayInputStream tmpIn = null;
	    Cursor cursor = this.cr.query(photoUri,
	         new String[] {ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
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
	        // Closing in finally releases the cursor even when getBlob throws.
	        cursor.close();
	    }
	    return tmpIn;
	}
	/**
	 * Reads the CONTACT_ID, DISPLAY_NAME, NUMBER, TYPE and LABEL columns. It counts accepted
	 * contacts in retContact while walking the rows, then copies the list into an array of exactly
	 * that size.
	 */
	public SpaTextContact[] getContactData(Cursor cur) {
		List<SpaTextContact> tmpContacts = new ArrayList<SpaTextContact>();
		int retContact = 0;
        String phoneID;
        SpaTextContact tmpContact;
        
        // The row count is taken once and drives the loop, which advances with moveToNext at the
        // end of every pass.
        int numContacts = cur.getCount();
        SpaTextContact[] retContacts;
        
        if(cur.moveToFirst()) {
           int idColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
           int nameColumn = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
           for(int i = 0; i < numContacts; i++) {
              // TYPE is read as a string here only to test it for null; it is parsed to an int
              // further down.
              String phoneType = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
              if(cur.getString(idColumn) != null) {
                  phoneID = cur.getString(idColumn).trim();
              }
              // A null display name becomes an empty string, so name is never null.
              String ctName = "";
              if(cur.getString(nameColumn) != null) {
            	  ctName = cur.getString(nameColumn).trim();
              }
              // An exception while building a row is swallowed, so that row is dropped and the
              // loop still moves on, because moveToNext sits after the catch.
              try {
                  // Get Phone Numbers
            	  int phoneTypeInt = 0;
            	  
            	  // The contact is built from the raw NUMBER string, without trimming.
            	  tmpContact = new SpaTextContact(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
            	  if(phoneType != null)
    			  {
            		  try {
            			  // If TYPE is not numeric, the parse fails and phoneTypeInt stays 0,
            			  // which no case matches, so the type becomes empty through the default
            			  // branch.
            			  phoneTypeInt = Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
    			  
            		  }
            		  catch(Exception ee) {
            			  ee.printStackTrace();
            		  }
            		switch (phoneTypeInt) {
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
	            			tmpContact.type = "Home";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
	            			tmpContact.type = "Mobile";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
	            			tmpContact.type = "Work";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
	            			tmpContact.type = "Fax Work";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
	            			tmpContact.type = "Fax Home";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
	            			tmpContact.type = "Pager";
	            			break;
	            		// For TYPE_OTHER the user's own LABEL text is used. It can be null, and
	            		// the check after the switch turns null into an empty string.
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
	            			tmpContact.type = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
	            			tmpContact.type = "Car";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
	            			tmpContact.type = "Company Main";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
	            			tmpContact.type = "Main";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
	            			tmpContact.type = "Other Fax";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
	            			tmpContact.type = "Work Mobile";
	            			break;
	            		case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
	            			tmpContact.type = "Work Pager";
	            		break;
	            		default:
	            			tmpContact.type = "";
	            			break;
            		}
            		if (tmpContact.type == null)
	      			  tmpContact.type = "";
	      		  }
	      		  else {
	      			  tmpContact.type = "";
	      		  }
            	  tmpContact.name = ctName;
                  tmpContact.exists = false;
                  // Only contacts whose phoneID is non-null and non-empty are kept and counted.
                  if(tmpContact.phoneID != null && tmpContact.phoneID.length() > 0) {
                      tmpContacts.add(tmpContact);
                      retContact++;
                  }
                  
              }
              catch(Exception ee) {}
          	  cur.moveToNext();
           }
           // The cursor is closed here, so the caller must not reuse it after this call.
           cur.deactivate();
           cur.close();
        }
                 
        // The array is sized from the loop's count. The second pass applies the same phoneID test,
        // so every slot is filled. Example: 5 rows, one of which has an empty phoneID, give a list
        // of 4 and an array of length 4.
        retContacts = new SpaTextContact[retContact];
        retContact = 0;
        if(tmpContacts != null) {
        	for(int i = 0; i < tmpContacts.size(); i++) {
        		if((tmpContacts.get(i) != null) & (tmpContacts.get(i).phoneID != null) & 
        				(tmpContacts.get(i).phoneID.length() > 0)) {
        			retContacts[retContact] = tmpContacts.get(i);
        			retContact++;
        		}
        	}
        }
                
        return retContacts;
	}
}
