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

public class QTextInsert extends HtcListActivity {
    public static final String _ID = "_id";
    public static final String CONTENT = "content";
    public static final String DEFAULT_SORT_ORDER = "content DESC";

    String TAG = "QTextActivityActivity";

    private CursorAdapter mAdapter;

    private Cursor mCursor;

    private static final Uri CONTENT_URI = Uri.parse("content://qtext");
    private static final String[] PROJECTION = new String[] {
            QTextInsert._ID, QTextInsert.CONTENT};

    private View mEditLayout;
    private EditText mUserText;
    private Button confirmButton;

    private ContentResolver mContentResolver;
    ContentResolver mResolver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Allowed after super.onCreate because it still precedes setContentView.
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

        // With a null cursor no adapter is set; saveState then calls requery on a null cursor
        // after inserting.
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
        mCursor = SqliteWrapper.query(
                this, mContentResolver,
                CONTENT_URI, PROJECTION,
                null, null, QTextInsert.DEFAULT_SORT_ORDER);
    }

    protected void onResume() {
        // Reloads rows another screen may have added and reactivates the cursor that onStop
        // deactivated.
        if (mCursor != null) mCursor.requery();
        mUserText.requestFocus();
        super.onResume();
    }

    protected void onStop() {
        super.onStop();
        if (mCursor != null)
            mCursor.deactivate();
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

    private void saveState() {
        String body = (mUserText.getText()).toString();
        // Any text, even a single space, counts as non-empty; only a zero-length box skips the
        // insert.
        if (body.length() != 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put(QTextInsert.CONTENT, body);
            // Inserts a new row every time, so saving the same text twice gives two rows. The
            // returned URI is not read.
            getContentResolver().insert(CONTENT_URI, initialValues);
            mUserText.setText(null);
            // Requery puts the new text at its sorted place. For example, with "b" and "a" stored,
            // saving "c" shows it first under content DESC.
            mCursor.requery();
            Toast.makeText(this, R.string.htc_qtext_save, Toast.LENGTH_SHORT).show();
            mUserText.requestFocus();
        } else {
            HtcAlertDialog.Builder confirm =
                new HtcAlertDialog.Builder(this);
            confirm.setMessage(R.string.htc_confirm_cancel);
            confirm.setTitle(R.string.htc_title_question);
            // The Yes listener is empty, so the dialog only closes and the box stays empty.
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

        // The same title string goes into both title views.
        TextView textView0 = (TextView) findViewById(R.id.PTitle);
        textView0.setText(R.string.htc_qtext_title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onChange");
    }

    class QTextViewAdapter extends CursorAdapter {

        public QTextViewAdapter(Cursor cursor, Context context,
                Handler handler) {
            super(context, cursor);
        }

        @Override
        public final void bindView(View view, Context context,
                Cursor cursor) {
            // Only QTextViewItem rows are bound, and they draw no edit indicator because newView
            // builds them as INSERTTEXT.
            if (view instanceof QTextViewItem) {
                ((QTextViewItem) view).bind(cursor, false);
            }
        }

        @Override
        public final View newView(Context context, Cursor cursor,
                ViewGroup parent) {
            return new QTextViewItem(context,
                    QTextViewItem.INSERTTEXT);
        }

    }

}
