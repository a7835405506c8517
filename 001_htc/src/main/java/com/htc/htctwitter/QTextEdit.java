package com.htc.htctwitter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.mms.util.SqliteWrapper;
import com.htc.app.HtcListActivity;
import com.htc.widget.HtcAlertDialog;
import com.htc.widget.HtcListView;

public class QTextEdit extends HtcListActivity {
    public static final String _ID = "_id";
    public static final String DEFAULT_SORT_ORDER = "content DESC";
    public static final String CONTENT = "content";

    String TAG = "QTextEdit";

    private CursorAdapter mAdapter;

    private Cursor mCursor;

    private final static Uri CONTENT_URI = Uri.parse("content://qtext");
    /**
     * _id is required because CursorAdapter takes each row's item id from that column, and
     * onListItemClick relies on that id.
     */
    private static final String[] PROJECTION = new String[] {
            QTextEdit._ID, CONTENT};

    private View mEditLayout;
    private EditText mUserText;
    private Button confirmButton;

    /**
     * Row being edited: null until the first tap, and kept after a save, so a later save with new
     * text updates the same row again.
     */
    private Long mRowId;

    private ContentResolver mContentResolver;
    ContentResolver mResolver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Still valid after super.onCreate because it precedes setContentView, which any window
        // feature request must come before.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.quick_text_view);
        setTitle();

        getListView().setFillEmpty(false);

        mEditLayout = findViewById(R.id.edit_layout);
        mEditLayout.setVisibility(View.VISIBLE);
        mUserText = (EditText) findViewById(R.id.userText);
        confirmButton = (Button) findViewById(R.id.confirm);
        mUserText.requestFocus();

        mContentResolver = getContentResolver();
        newCursor();
        // With a null cursor no adapter is set, and the list stays empty.
        if (mCursor != null) {
            mAdapter = new QTextViewAdapter(mCursor, this, null);
            setListAdapter(mAdapter);
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                saveState();
            }
        });
    }

    private void newCursor() {
        mCursor = SqliteWrapper.query(this, mContentResolver,
                CONTENT_URI, PROJECTION, null, null, QTextEdit.DEFAULT_SORT_ORDER);
    }

    protected void onResume() {
        // Reloads rows another screen may have changed and reactivates the cursor that onStop
        // deactivated.
        if (mCursor != null) {
            mCursor.requery();
        }
        mUserText.requestFocus();
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
        if (mCursor != null) mCursor.deactivate();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mCursor != null) {
            mCursor.close();
        }
        finish();
    }

    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        String title = null;
        // The id handed in is the row's _id from the adapter, not its position, so the later
        // update targets that row even if the list order changes.
        mRowId = id;

        // If the move fails, title stays null and setText(null) empties the box.
        if (mCursor.moveToPosition(position)) {
            title = mCursor.getString(mCursor
                    .getColumnIndexOrThrow(QTextEdit.CONTENT));
        }

        mUserText.requestFocus();
        mUserText.setText(title);
    }

    private void saveState() {
        String body = (mUserText.getText()).toString();
        ContentValues initialValues = new ContentValues();

        // Empty text writes nothing; the dialog's Yes button only dismisses it. A text that
        // changes no row (none tapped yet) stays in the box, with no toast.
        if (body.length() != 0) {
            initialValues.put(QTextEdit.CONTENT, body);
            // The selection is built as text, so mRowId 7 gives "_id=7".
            if (getContentResolver()
                    .update(CONTENT_URI, initialValues, QTextEdit._ID + "=" + mRowId, null) == 0) return;
            // Requery redraws the list with the new text; under content DESC ordering the edited
            // row may move.
            mCursor.requery();
            Toast.makeText(this, R.string.htc_qtext_save, Toast.LENGTH_SHORT).show();
            mUserText.requestFocus();

            mUserText.setText(null);
        } else {
            HtcAlertDialog.Builder confirm =
                new HtcAlertDialog.Builder(this);
            confirm.setMessage(R.string.htc_confirm_cancel);
            confirm.setTitle(R.string.htc_title_question);
            confirm.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                int which) {
                        }
                    });
            confirm.show();
        }
    }

    private void setTitle() {
        TextView textView = (TextView) findViewById(R.id.VTitle);
        textView.setText(R.string.htc_qtext_title);
        TextView textView0 = (TextView) findViewById(R.id.PTitle);
        textView0.setText(R.string.htc_qtext_title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onChange");
    }

    /**
     * Supplies QTextViewItem rows of the EDITTEXT kind. bindView leaves any other view type
     * unbound.
     */
    class QTextViewAdapter extends CursorAdapter {

        public QTextViewAdapter(Cursor cursor, Context context,
                Handler handler) {
            super(context, cursor);
        }

        @Override
        public final void bindView(View view, Context context,
                Cursor cursor) {

            if (view instanceof QTextViewItem) {
                ((QTextViewItem) view).bind(cursor, true);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor,
                ViewGroup parent) {
            return new QTextViewItem(context,
                    QTextViewItem.EDITTEXT);
        }

    }

}
