/*
 * Row view for the quick text lists. It inflates sent_list_item into itself and, on its first
 * bind, looks up the text and indicator views and sets the indicator by kind: hidden for NEWTEXT
 * and INSERTTEXT, the edit image for EDITTEXT. Each later bind, including after the list reuses
 * the view, only sets the text from the cursor's content column.
 */
package com.htc.htctwitter;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class QTextViewItem extends LinearLayout {

    TextView mSubject;
    private ImageView editIndicator;
    private int mType;

    public static final int NEWTEXT = 1;

    public static final int INSERTTEXT = 2;

    public static final int EDITTEXT = 3;

    public QTextViewItem(Context context, int type) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.sent_list_item, this);
        // The kind is fixed at construction and read only once, by init on the first bind.
        mType = type;

    }

    public QTextViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final void init() {

        mSubject = (TextView) findViewById(R.id.body_text_view);
        editIndicator = (ImageView) findViewById(R.id.mms_dragdrop_indicator);

        if ((mType == NEWTEXT) || (mType == INSERTTEXT)) {
            editIndicator.setVisibility(View.GONE);
        } else if (mType == EDITTEXT) {

            editIndicator.setImageResource(R.drawable.msg_editquicktext_btn);
        }
    }

    public final void bind(Cursor cursor, Boolean enable) {
        // The column is read by name, so any cursor passed in must include a content column.
        String subject = cursor.getString(cursor.getColumnIndexOrThrow(QTextEdit.CONTENT));

        // mSubject doubles as the done-once flag, so the lookups and indicator setup run once per
        // view.
        if (mSubject == null) init();

        mSubject.setText(subject);
    }

}
