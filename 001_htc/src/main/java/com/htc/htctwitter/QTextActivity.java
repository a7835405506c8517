package com.htc.htctwitter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.mms.util.SqliteWrapper;
import com.htc.app.HtcListActivity;
import com.htc.widget.HtcListView;

/**
 * Display a list of quick text items.
 */
public class QTextActivity extends HtcListActivity {

    public static final String _ID = "_id";
    public static final String CONTENT = "content";

    /**
     * Entries are sorted by their text in descending order, not by when they were added.
     */
    public static final String DEFAULT_SORT_ORDER = CONTENT + " DESC";

    private static final Uri CONTENT_URI = Uri.parse("content://qtext");    
    /**
     * _id must be part of the projection because CursorAdapter needs that column to work.
     */
    private static final String[] PROJECTION = new String[] {
       _ID,
       CONTENT 
       };
    
    private static final int ACTIVITY_CREATE = 0;
    private static final int ACTIVITY_EDIT = 1;
    /**
     * Once the list holds this many rows, onPrepareOptionsMenu hides the insert item.
     */
    private static final int MAX_ITEMS = 100;
    
    private static final int INSERT_ID = Menu.FIRST;
    private static final int DELETE_ID = Menu.FIRST + 1;
    private static final int EDIT_ID = Menu.FIRST + 2;
    
    private ContentResolver mContentResolver;
    private Cursor mCursor;
    private CursorAdapter mAdapter;
    ContentResolver mResolver;
    
    String TAG = "QTextActivityActivity";
    String[] mChannelList;
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);        
        setContentView(R.layout.quick_text_view);
        setTitle();
        getListView().setFillEmpty(false);
        mContentResolver = getContentResolver();
        // The adapter is only attached when the query returns a cursor. With a null cursor the
        // list simply stays empty.
        newCursor();
        // The cursor might be null.
      if (mCursor != null) {

          if(mCursor.getCount() == 0){
              Toast.makeText(this, "List is Empty!", Toast.LENGTH_SHORT).show();
          }
            // The Handler argument is accepted but not used by the adapter.
            mAdapter = new QTextViewAdapter(mCursor, this, null);
            setListAdapter(mAdapter);
      }
      
    }
    
    private void newCursor() {
        mCursor = SqliteWrapper.query(this, mContentResolver, CONTENT_URI, PROJECTION, null, null, DEFAULT_SORT_ORDER);
    }
    
    @Override
    protected void onResume() {
        // Requerying before super.onResume refreshes the rows after the insert, edit or delete
        // activities return.
        if (mCursor != null) {
            mCursor.requery();
        }
        super.onResume();
    }
    /**
     * Called when the user leaves this screen.
     */
   
    @Override
    protected void onStop() {
        super.onStop();
        if (mCursor != null) {
            // Deactivating releases the cursor's data while the screen is hidden; the requery in
            // onResume brings it back.
            mCursor.deactivate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) { 
            mCursor.close();
        }
    }

    /**
     * Create the options menu to insert, delete or edit items.
     */
    public boolean onCreateOptionsMenu(Menu menu){
     	super.onPrepareOptionsMenu(menu);
     	// Insert sits alone in group 1 so onPrepareOptionsMenu can hide it once the row cap is
     	// reached, while delete and edit sit in group 0.
     	menu.add(1, INSERT_ID, 0, R.string.htc_qtext_menu_insert).setIcon(R.drawable.icon_menu_new_message);
     	menu.add(0, DELETE_ID, 0, R.string.htc_qtext_menu_delete).setIcon(33686711);
     	menu.add(0, EDIT_ID, 0, R.string.htc_qtext_menu_edit).setIcon(R.drawable.icon_menu_edit);
     	return true;
     }
     

	/**
     * Shows or hides the menu groups for inserting, deleting and editing items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	super.onPrepareOptionsMenu(menu);
 			
    	// A null cursor counts as having room. With 99 rows insert stays visible, and with 100 it
    	// is hidden.
    	if(mCursor == null || mCursor.getCount() < MAX_ITEMS){
    		menu.setGroupVisible(1, true);
    	} else {
    		menu.setGroupVisible(1, false);
    	}

    	if(getListView().getSelectedItemId() == ListView.INVALID_ROW_ID){
    		menu.setGroupVisible(2, false);
    		menu.setGroupVisible(3, false);
    	} else {
		    menu.setGroupVisible(2, true);
		    menu.setGroupVisible(3, true);
    	}

	    return true;
	}
    

    /**
     * Called when an menu item is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch (item.getItemId()) {     		
         case DELETE_ID:
        	    
				// The delete screen receives the title, provider URI and projection so it can
				// query the same rows. A negative request code means no result comes back here.
				Intent intent = new Intent(this, QTextDeleteActivity.class);
				intent.putExtra("title", R.string.htc_qtext_title );
				intent.putExtra("uri", CONTENT_URI);
				intent.putExtra("projection", PROJECTION );
				startActivityIfNeeded(intent, -1);
        	 
             return true;
         case INSERT_ID:
        	
				 // The insert and edit screens are started without extras, and no result is
				 // expected from them.
				 Intent i = new Intent(this, QTextInsert.class);
			     startActivity(i);			    
         
             return true;
             
         case EDIT_ID:
	         Intent edit = new Intent(this, QTextEdit.class);
	         startActivity(edit);
	         return true;       
         default:
        	 return super.onOptionsItemSelected(item);
        	 		 
     	}	 
    }

    /**
     * Returns the content of the clicked item to the calling activity.
     * 
     * @param   l The ListView
     * @param   v The view that was clicked within the ListView
     * @param   position The position of the view in the list
     * @param id The row id of the item that was clicked
     */
    @Override
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String itemContent = null;
        
        // If the position cannot be reached, itemContent stays null and is still returned with
        // RESULT_OK.
        if (mCursor.moveToPosition(position)) {
            int colIndex = mCursor.getColumnIndexOrThrow(CONTENT);
            itemContent = mCursor.getString(colIndex);
        }
        
        // The launching intent is reused as the result, so the caller's own extras come back along
        // with "content".
        Intent intent = getIntent();
        intent.putExtra("content", itemContent);
        setResult(Activity.RESULT_OK, intent);
        finish();
     
        
    }
    
   

    /**
     * Every row view is a QTextViewItem. bindView skips any other view type instead of failing.
     */
    class QTextViewAdapter extends CursorAdapter { 
        public QTextViewAdapter(Cursor c, Context context, Handler handler) {
            super(context, c);
        }
        
        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
        	if (view instanceof QTextViewItem) {
                ((QTextViewItem) view).bind(cursor, false);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new QTextViewItem(context, QTextViewItem.NEWTEXT);
        }
    }
    
    /**
     * The same title string is set on both the left button and the title view. The layout must
     * contain both ids, or this throws a NullPointerException.
     */
    private void setTitle() {
        TextView tv = null;
        tv = (TextView) findViewById(R.id.leftBtn);
        tv.setText(R.string.htc_qtext_title);
        tv = (TextView) findViewById(R.id.title);
        tv.setText(R.string.htc_qtext_title);
    }
}
