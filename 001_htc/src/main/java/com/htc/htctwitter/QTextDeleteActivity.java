package com.htc.htctwitter;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.mms.util.SqliteWrapper;
import com.htc.app.HtcListActivity;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcAlertDialog;

public class QTextDeleteActivity extends HtcListActivity {

    /**
     * Column positions in the caller-supplied projection: the row id must come first and the
     * message text second, since deleteMessageByCursor reads the id at index 0.
     */
    static final int mCOLUMN_ID = 0;
    static final int mCOLUMN_MSG = 1;

    private static final int MENU_DELETE_ALL = 0;
    public static final String DEFAULT_SORT_ORDER = "content DESC";

    private Uri mdeleteUri;
    private static String[] PROJECTION = null;
    private final static Uri CONTENT_URI = Uri.parse("content://qtext");

    private static final String TAG = "QTextDeleteActivity";

    private QTextDeleteListAdapter mAdapter;
    private Cursor mCursor;

    private Button mCheckDeleteOk;
    private Button mCheckDeleteCancel;

    /**
     * One flag per list position, true when that row is marked for deletion. It is sized once in
     * initListView, so its indexes match cursor positions only while the cursor holds the same
     * rows.
     */
    private boolean[] checkArray;

    // Activity function override

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multiple_delete_screen);

        getListView().setFillEmpty(false);

        Intent intent = getIntent();

        TextView mTitle = (TextView)findViewById(R.id.VTitle);
        // The caller must pass a string resource id under "title"; the same text fills both title
        // views.
        int titleId = intent.getIntExtra("title", 0);
        mTitle.setText(titleId);

        TextView mTitleSecond = (TextView)findViewById(R.id.PTitle);
        mTitleSecond.setText(titleId);

        mdeleteUri = intent.getParcelableExtra("uri");
        PROJECTION = intent.getStringArrayExtra("projection");

        initActivity();

    }

    private void initActivity() {

        if ( mdeleteUri != null) {
            mCursor = SqliteWrapper.query(this, getContentResolver(),
                    CONTENT_URI, PROJECTION, null, null, QTextDeleteActivity.DEFAULT_SORT_ORDER);
        }

        if (mCursor != null) {
            // Lets the activity deactivate, requery and close the cursor along with its own
            // lifecycle.
            startManagingCursor(mCursor);
        } else {
            Log.e(TAG, "Cannot load undelivered messages.");
            finish();
        }

        mCheckDeleteOk = (Button) findViewById(R.id.CDeleteOK);
        mCheckDeleteOk.setText(R.string.htc_qtext_exit);

        // OK starts disabled because nothing is marked yet.
        mCheckDeleteOk.setEnabled(false);
        mCheckDeleteCancel = (Button) findViewById(R.id.CDeleteCancel);
        mCheckDeleteCancel.setText(R.string.alert_dialog_cancel);

        initDeleteButton();
        initListView();
    }

    private void initListView() {

        mAdapter = new QTextDeleteListAdapter(this, mCursor, this.getListView());
        setListAdapter(mAdapter);

        // Every row starts unmarked. The count is read after setListAdapter so that it matches the
        // cursor's rows.
        checkArray = new boolean[this.getListView().getCount()];
        for (int i = 0; i < this.getListView().getCount(); i++)
            checkArray[i] = false;

        this.getListView().setClickable(true);
        // Multiple choice lets the list keep its own checked state, which the adapter reads to
        // draw checkboxes; deletion reads only checkArray.
        this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        this.getListView().setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(HtcAdapterView<?> parent, final View view, int position, long id) {
                Log.d(TAG, "--------Click list item----------");

                // Marking any row enables OK at once. Example with three rows: tapping row 0 gives
                // {true,false,false} and enables OK. Tapping it again gives all false, the scan
                // below finds nothing set, and OK is disabled again.
                if (!checkArray[position]) {
                    checkArray[position] = true;
                    mCheckDeleteOk.setEnabled(true);
                } else {
                    checkArray[position] = false;
                }

                boolean selectitem = false;
                for (int i = 0; i < getListView().getCount(); i++) {
                    if (checkArray[i] == true) {
                        selectitem = true;
                    }
                }

                if (selectitem == false) {
                    mCheckDeleteOk.setEnabled(false);
                }

            }
        });
    }

    private void initDeleteButton() {
        mCheckDeleteOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is deleted until the dialog's positive button runs
                // mConfirmDeleteMessagesListener.
                confirmDialog(
                        R.string.htc_qtext_delete_confirm,
                        mConfirmDeleteMessagesListener);
            }
        });

        mCheckDeleteCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

    }

    private final DialogInterface.OnClickListener mConfirmDeleteAllMessagesListener =
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Starts before the first row and deletes every row in the cursor, ignoring
            // checkArray, then closes the screen.
            mCursor.moveToPosition(-1);
            while (mCursor.moveToNext()) {
                deleteMessageByCursor(QTextDeleteActivity.this, mCursor);
            }
            finish();
        }
    };

    private final DialogInterface.OnClickListener mConfirmDeleteMessagesListener =
        new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int whichButton) {
            // Moving to -1 puts the cursor before the first row, so after each moveToNext pos
            // equals the cursor position and can index checkArray. Example: with
            // {false,true,false} only the second row's id is deleted.
            int pos = -1;
            mCursor.moveToPosition(pos);
            while (mCursor.moveToNext()) {
                pos += 1;
                if (checkArray[pos])
                    deleteMessageByCursor(QTextDeleteActivity.this, mCursor);
            }
            // Finishing right after the deletes means the list here is never refreshed.
            finish();
        }
    };

    private void confirmDialog(int messageid, DialogInterface.OnClickListener multideletefunc) {
        HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(this);
        builder.setTitle(R.string.delete);
        builder.setCancelable(true);
        builder.setMessage(messageid);
        builder.setPositiveButton(R.string.alert_dialog_ok, multideletefunc);
        // Cancel has no listener, so it only dismisses the dialog and the marks are kept.
        builder.setNegativeButton(R.string.alert_dialog_cancel, null);

        builder.show();
    }

    static void deleteMessageByCursor(Context context, Cursor cursor) {
        long id = cursor.getLong(mCOLUMN_ID);
        SqliteWrapper.delete(context, context.getContentResolver(),
                                ContentUris.withAppendedId(CONTENT_URI, id),
                                null, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onChange");
    }
}
