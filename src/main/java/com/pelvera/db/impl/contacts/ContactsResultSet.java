/*
 * Exposes the rows of an Android contacts query through the generic ResultSet interface, using the
 * ContactsStatement that produced it to translate between application field names and contact
 * column names. The cursor starts before the first row, so next() or moveTo() must be called
 * before any accessor reads data. Both calls set the end-of-file flag that EOF() reports. For the
 * phone and email fields, getValue runs a second query against the phone or email data table,
 * keyed by the current row's contact _ID. close() releases the cursor and also closes the owning
 * statement.
 */
package com.pelvera.db.impl.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class ContactsResultSet implements ResultSet {

    /**
     * Main cursor over the contact rows; close() sets it to null.
     */
    private Cursor cursor			= null;
    /**
     * Owning statement, used for field-name translation and to reach the connection's
     * ContentResolver.
     */
    private ContactsStatement statement	= null;
    /**
     * Stays false until a move fails, so EOF() is false before the first next() even when the
     * result is empty.
     */
    private boolean bEndOfFile		= false;

    public ContactsResultSet(Cursor cur,ContactsStatement stmt) {

    	if (cur==null) {

            throw new NullPointerException("ContactsResultSet(): Null cursor received");
    	}

    	this.cursor = cur;
        this.statement = stmt;
    }

	@Override
	public boolean EOF() {

        return this.bEndOfFile;
	}

	@Override
	public void close() {

        // References are set to null after closing, so a second close() does nothing.
        if (this.cursor!=null) {

            cursor.close();
            cursor = null;
        }

        if (this.statement!=null) {

            this.statement.close();
            this.statement = null;
        }
	}

	@Override
	public byte[] getBytes(String sField) {
		return null;
	}

	@Override
	public int getColumnCount() {

        return cursor.getColumnNames().length;
	}

	@Override
	public String getColumnName(int nPos) {

        // Maps the contact column back to the application name, so display_name is reported as
        // name; a column with no mapping keeps its own name.
        String sName = statement.getXoneField(cursor.getColumnName(nPos));

        return (TextUtils.isEmpty(sName) ? "" : sName);
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public Date getDate(String sField) {

		// The application field name is mapped to a contact column first, so getDate("name") reads
		// display_name.
		String sDate = cursor.getString(cursor.getColumnIndex(statement.getContactField(sField)));

		if (StringUtils.IsEmptyString(sDate)) {

			return null;
		}

		int nYear	= 0;
		int nMonth	= 0;
		int nDay	= 0;
		int nHour	= 0;
		int nMins	= 0;
		int nSize	= sDate.length();

		// Date expects years since 1900 and zero-based months
	   	if (nSize==10) {

			// Length 10 is read as yyyy-MM-dd; length 19 also reads hour and minutes at offsets 11
			// and 14, and seconds are ignored. For example, year 2000 is passed as 100 and month
			// 01 as 0.
			nYear	= NumberUtils.SafeToInt(sDate.substring(0,4)) - 1900;
			nMonth	= NumberUtils.SafeToInt(sDate.substring(5,7)) - 1;
			nDay	= NumberUtils.SafeToInt(sDate.substring(8,10));
		}
		else if (nSize==19) {

			nYear	= NumberUtils.SafeToInt(sDate.substring(0,4)) - 1900;
			nMonth	= NumberUtils.SafeToInt(sDate.substring(5,7)) - 1;
			nDay	= NumberUtils.SafeToInt(sDate.substring(8,10));
			nHour	= NumberUtils.SafeToInt(sDate.substring(11,13));
			nMins	= NumberUtils.SafeToInt(sDate.substring(14,16));
		}

	   	return (new Date(nYear,nMonth,nDay,nHour,nMins));
	}

	@Override
	public int getInt(String sField) throws SQLException {

		try {

			// Any failure, including a field with no contact mapping, is rethrown as SQLException.
			return cursor.getInt(cursor.getColumnIndex(statement.getContactField(sField)));
		}
		catch(Exception e) {

			throw SQLException.createException(e);
		}
	}

	@Override
	public String getString(int nPos) throws SQLException {

		try {

            // Positions are 1-based: 1 reads column 0 and 3 reads column 2, while 0 is left as 0.
            if (nPos>0) {

                nPos--;
            }

            return cursor.getString(nPos);
		}
		catch(Exception e) {

			throw SQLException.createException(e);
		}
	}

	@Override
	public String getString(String sField) throws SQLException {

		try {

			return cursor.getString(cursor.getColumnIndex(statement.getContactField(sField)));
		}
		catch(Exception e) {

			throw SQLException.createException(e);
		}
	}

    /**
     * A null result from a secondary phone or email query throws here; getValue's catch turns this
     * into SQLException.
     */
    private static void doNullCursorCheck(Cursor cur) {

        if (cur==null) {

            throw new NullPointerException("ContactsResultSet(): Empty query results");
        }
    }

    /**
     * Skips null or already closed cursors and only prints close errors, so the finally blocks in
     * getValue never replace the value being returned.
     */
    private static void closeCursorSafely(Cursor got) {

        if (got==null) {

            return;
        }

        if (got.isClosed()) {

            return;
        }

        try {

            got.close();
        }
        catch(Exception e) {

            e.printStackTrace();
        }
    }

	@Override
	public Object getValue(String sField, int nType) throws SQLException {

		try {

			  if ( sField.equals("phone") ) {

				  // Reads the contact id and phone flag from the current row of the main cursor,
				  // so the main cursor must already be positioned.
				  String Id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

				  String sHasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

		          // The phone table is queried only when the flag is above zero. Otherwise control
		          // falls through to the generic column lookup below.
		          if (Integer.parseInt(sHasPhone) > 0) {

		        	  ContentResolver contentResolver = statement.getConnection().getContentResolver();

		        	  Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		        	  String sSelections = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?";
		        	  String[] selArgs = { Id };

		        	  Cursor phoneCursor = contentResolver.query(uri, null, sSelections, selArgs, null);

                      ContactsResultSet.doNullCursorCheck(phoneCursor);

                      try {

                          // The loop returns on its first pass, so only the first phone row is
                          // used. If there are no rows, control falls through to the generic
                          // lookup.
                          while (phoneCursor.moveToNext()) {

                              return phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                          }
                      }
                      finally {

                          // Runs even when the loop returns, so the phone cursor is closed on
                          // every path.
                          ContactsResultSet.closeCursorSafely(phoneCursor);
                      }
		          }
			  }
			  else if (sField.equals("email")) {

				  // Email has no flag to check, so the email table is queried for every call with
				  // this field.
				  String Id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

	        	  ContentResolver contentResolver = statement.getConnection().getContentResolver();

	        	  Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
	        	  String sSelections = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
	        	  String[] selArgs = { Id };

	        	  Cursor emailCursor = contentResolver.query(uri, null, sSelections, selArgs, null);

                  ContactsResultSet.doNullCursorCheck(emailCursor);

                  try {

                      while (emailCursor.moveToNext()) {

                          return emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA1 ));
                      }
                  }
                  finally {

                      ContactsResultSet.closeCursorSafely(emailCursor);
                  }
			  }

			 	// A field with no column in the cursor, or a SQL NULL value, yields null rather
			 	// than an exception.
			 	int nPos = cursor.getColumnIndex(statement.getContactField(sField));

	            if (nPos<0) {
	                return null;
	            }

	            if (cursor.isNull(nPos)) {
	                return null;
	            }

	            // Type codes are 0 for a Long, 1 for a String and 2 for a Double; any other code
	            // returns null.
	            switch (nType) {

	                case 0: {

	                  return (cursor.getLong(nPos));
	                }

	                case 1: {

	                  return (cursor.getString(nPos));
	                }

	                case 2: {

	                  return (cursor.getDouble(nPos));
	                }
	            }

	            return (null);
		}
		catch(Exception e) {

			throw SQLException.createException(e);
		}
	}

	@Override
	public Object getValue(int nPos, int nType) throws SQLException {

	       // Uses the same 1-based position rule as getString(int).
	       if (nPos>0) {
	            nPos--;
	        }

		      try {

		            if (cursor.isNull(nPos)) {

		                return null;
		            }

		            switch (nType) {

		                case 0: {

		                  return (cursor.getLong(nPos));
		                }

		                case 1: {

		                  return (cursor.getString(nPos));
		                }

		                case 2: {

		                  return (cursor.getDouble(nPos));
		                }
		            }

		            return (null);
			}
			catch(Exception e) {

				throw SQLException.createException(e);
			}
	}

	@Override
	public boolean next() throws SQLException {

		try {

			// Returns true while a row is available, so a loop of the form while(rs.next()) visits
			// each contact once.
			bEndOfFile = !cursor.moveToNext();
		}
		catch(Exception e) {

			throw SQLException.createException(e);
		}

		return !bEndOfFile;
	}

	@Override
	public boolean moveTo(int nPos) {

			// Takes an absolute 0-based position. Unlike next(), cursor errors here are not
			// wrapped in SQLException.
			bEndOfFile = !this.cursor.moveToPosition(nPos);

			return !bEndOfFile;
	}
}
