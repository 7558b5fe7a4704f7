/*
 * Lists the pending fake calls stored in the "fakecalls" table and lets the user delete all of
 * them or only the rows they tick. onCreate first prunes rows through
 * Utils.delete_expired_fakecalls, queries the table once, and records column positions in the
 * static index fields that the inner adapter and delete_all_fakecalls read. Each row's checkbox
 * adds or removes its id in the shared selected_list set, which delete_selected_fakecalls later
 * walks. Every deletion also cancels that call's alarm broadcast by its id, so a removed call does
 * not ring. Deleting all closes the screen, while deleting selected rows rebuilds the list from a
 * fresh cursor.
 */
package com.ralvetec.fakecall.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvetec.fakecall.FakeCall;
import com.ralvetec.fakecall.pro.R;
import com.ralvetec.fakecall.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class ScheduledCallsActivity extends FakeCallAbstractActivity {
    
    private ListView scheduled_calls_list;
    private TextView scheduled_calls_empty_text;
    /**
     * Opened anew for each database use; each method closes its connection when it is done.
     */
    private FakeCall.DatabaseHelper fakecall_dbhelper;
    
    private FakeCallCursorAdapter fakecall_adapter;
    
    protected static final int MENU_DELETE_ALL = Menu.FIRST;
    protected static final int MENU_DELETE_SELECTED = Menu.FIRST + 1;
    
    /**
     * The order here gives the default index values below: _id 0, millisecond 1, caller_name 2,
     * caller_number 3.
     */
    private static final String[] COLUMNS = {"_id", "millisecond", 
                                             "caller_name", "caller_number"};
    
    /**
     * These are static and shared by the adapter and the delete methods; onCreate overwrites them
     * with the real cursor positions, which match these defaults for the COLUMNS query.
     */
    private static int ID_INDEX = 0;
    private static int MILLISECOND_INDEX = 1;
    private static int CALLER_NAME_INDEX = 2;
    private static int CALLER_NUMBER_INDEX = 3;
    
    /**
     * Row ids kept as decimal strings; being a set, ticking the same row twice stores it once.
     */
    private HashSet<String> selected_list;
    
    @Override
    protected void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        setTitle(R.string.menu_scheduled_calls);
        setContentView(R.layout.scheduled_calls);
        
        selected_list = new HashSet<String>();
        
        fakecall_dbhelper = new FakeCall.DatabaseHelper(this);
        
        scheduled_calls_empty_text = (TextView)findViewById(R.id.scheduled_calls_empty_text);
        
        // Pruning runs before the query, so any row it removes never reaches the list.
        Utils.delete_expired_fakecalls(fakecall_dbhelper);
        
        SQLiteDatabase db = fakecall_dbhelper.getWritableDatabase();
        Cursor c = db.query(false, "fakecalls", COLUMNS, null, null, 
        		null, null, "_id asc", null);
        // Lets the activity deactivate, requery and close this cursor along with its own
        // lifecycle.
        startManagingCursor(c);
        
        // Shown only when the pruned table has no rows.
        if (c.getCount() == 0) scheduled_calls_empty_text.setVisibility(View.VISIBLE);
        
        ID_INDEX = c.getColumnIndex("_id");
        MILLISECOND_INDEX = c.getColumnIndex("millisecond");
        CALLER_NAME_INDEX = c.getColumnIndex("caller_name");
        CALLER_NUMBER_INDEX = c.getColumnIndex("caller_number");
        
        fakecall_adapter = new FakeCallCursorAdapter(this, c);
        scheduled_calls_list = (ListView)findViewById(R.id.scheduled_calls_list);
        scheduled_calls_list.setAdapter(fakecall_adapter);
        db.close();
    }
    
    private class FakeCallCursorAdapter extends CursorAdapter {
        
        public FakeCallCursorAdapter(Context context, Cursor c) {
        	
            super(context, c);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
        	
            return inflateView(R.layout.fakecall_row);
        }

        /**
         * Fills a new or a recycled row, so a row scrolled back into view shows its own call.
         */
        @Override
        public void bindView(View v, Context context, Cursor cursor) {

            // Final so the checkbox listener below can capture this row's id.
            final int id =  cursor.getInt(ID_INDEX);
            long milliseconds =  cursor.getLong(MILLISECOND_INDEX);
            String name =  cursor.getString(CALLER_NAME_INDEX);
            String number =  cursor.getString(CALLER_NUMBER_INDEX);

            // The caller line becomes name, a space, then number; for example "Office" and "123"
            // give "Office 123".
            StringBuilder buf = new StringBuilder(name);
            
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(milliseconds);
            
            String time_str;
            
            // For example, 14:05:09 on March 2 shows as "03-02 14:05:09" in 24-hour mode, or
            // "03-02 02:05:09 PM" in an English locale otherwise.
            if (Utils.is24HourFormat(ScheduledCallsActivity.this))
                time_str = new SimpleDateFormat("MM-dd HH:mm:ss").format(cal.getTime());
            else
                time_str = new SimpleDateFormat("MM-dd hh:mm:ss a").format(cal.getTime());
            
            TextView fakecall_desc = (TextView)v.findViewById(R.id.fakecall_row_desc);
            fakecall_desc.setText(time_str);
            
            TextView fakecall_caller_desc = (TextView)v.findViewById(R.id.fakecall_caller_desc);
            
            fakecall_caller_desc.setText(buf.append(" ").
            		append(number).toString());
            
            CheckBox chb = (CheckBox)v.findViewById(R.id.delete_chb);
            chb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            	
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                	
                    if (checked)
                        selected_list.add(String.valueOf(id));
                    else
                        selected_list.remove(String.valueOf(id));
                }
            });
            // Set after the listener, so a recycled box shows this row's choice and not the last.
            chb.setChecked(selected_list.contains(String.valueOf(id)));
        }
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	
        super.onCreateOptionsMenu(menu);
        
        MenuItem mi = menu.add(0, MENU_DELETE_ALL, 0, R.string.delete_all);
        mi.setIcon(android.R.drawable.ic_menu_delete);
        
        mi = menu.add(0, MENU_DELETE_SELECTED, 0, R.string.delete_selected);
        mi.setIcon(android.R.drawable.ic_delete);
        
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // Always reports the item as handled, even for ids not in the switch.
	    super.onOptionsItemSelected(item);
	    
		switch (item.getItemId()) {
		
			case MENU_DELETE_ALL:
				
				delete_all_fakecalls();
			
				break;
			
			case MENU_DELETE_SELECTED:
				
				delete_selected_fakecalls();
				
				break;
		}
		
		return true;
	}
	
	/**
	 * Takes in an int layout id and inflates it
	 * @param layout
	 * @return a view object with the passed in layout
	 */
	private View inflateView(int layout) {
		
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return vi.inflate(layout, null);
	}
	
	/**
	 * Cancels every scheduled alarm, empties the table, and then closes the activity.
	 */
	private void delete_all_fakecalls() {
	    
	    SQLiteDatabase db = fakecall_dbhelper.getWritableDatabase();
	    
	    // Reads only the ids, so each alarm can be cancelled before its row is gone.
	    Cursor c = db.query("fakecalls", 
                new String[] {"_id"}, null, null, null, null, null);
	    
	    if (c.moveToFirst()) {
	        
	        do {
	            
	            // ID_INDEX is 0, which also matches "_id" as the only column of this cursor.
	            final int id = c.getInt(ID_INDEX);
	            cancel_fakecall_at(id);
	            
	        } while (c.moveToNext());
	    }
	    c.close();
	    
	    // A null where clause removes every row in the table.
	    db.delete("fakecalls", null, null);
	    db.close();
	    
	    finish();
	}
	
	/**
	 * Removes the ticked rows together with their alarms, then swaps in a new cursor, since the
	 * old one still holds the deleted rows.
	 */
	private void delete_selected_fakecalls() {
	    
	    SQLiteDatabase db = fakecall_dbhelper.getWritableDatabase();
	    
	    Iterator<String> it = selected_list.iterator();
	    
	    while (it.hasNext()) {
	        
	        final String id = it.next();
	        // The ids came from String.valueOf(int), so the where clause is a plain number such as
	        // "_id = 7".
	        db.delete("fakecalls", "_id = " + id, null);
	        cancel_fakecall_at(Integer.valueOf(id));
	    }
	    
	    Cursor c = db.query(false, "fakecalls", COLUMNS, null, null, 
		        	null, null, "_id asc", null);
	    startManagingCursor(c);
	    
	    fakecall_adapter = new FakeCallCursorAdapter(ScheduledCallsActivity.this, c);
	    scheduled_calls_list.setAdapter(fakecall_adapter);
	    
	    db.close();
	}
	
	/**
	 * Reads a cursor whose columns 0 to 4 are id, hour, minute, second and day of year, and places
	 * that time in the current year. For example, if now is day 100 at 12:00:00 and the row holds
	 * day 100 at 11:59:59, now is not before it and the row is deleted.
	 */
	private void delete_expired_fakecall_at(Cursor c, SQLiteDatabase db, Date now) {
        
        final int id = c.getInt(0);
        final int hour = c.getInt(1);
        final int minute = c.getInt(2);
        final int second = c.getInt(3);
        final int day_in_year = c.getInt(4);
        
        Calendar scheduled_time = Calendar.getInstance();
        scheduled_time.setTimeInMillis(System.currentTimeMillis());
        scheduled_time.set(Calendar.DAY_OF_YEAR, day_in_year);
        scheduled_time.set(Calendar.HOUR_OF_DAY, hour);
        scheduled_time.set(Calendar.MINUTE, minute);
        scheduled_time.set(Calendar.SECOND, second);
        scheduled_time.set(Calendar.MILLISECOND, 0);
        
        // remove the call once its scheduled time is no longer in the future
        if (!now.before(scheduled_time.getTime()))
            db.delete("fakecalls", "_id = " + id, null);
    }
	
	/**
	 * Builds a broadcast with the same action and uses the row id as request code, so
	 * AlarmManager.cancel matches that call's alarm; the extra does not take part in the match.
	 */
	private void cancel_fakecall_at(int id) {
	    
        Intent fakecall_intent = new Intent("com.ralvetec.fakecall.FAKECALL_ALERT.pro");
        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        fakecall_intent.putExtra("fake_call_id", id);
        
        PendingIntent fakecall_sender = 
            PendingIntent.getBroadcast(ScheduledCallsActivity.this, id,
                                       fakecall_intent, PendingIntent.FLAG_CANCEL_CURRENT);
        
        am.cancel(fakecall_sender);
	}
}
