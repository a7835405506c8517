/*
 * Builds a Robolectric activity that hosts one calculator widget view, so tests can press its
 * buttons, read its display or render it to a PNG. The constructor does all of the setup in one
 * fixed order and then drains the main looper. The later helpers (tap, touch, display, savePng)
 * all work on the same inflated root view. touch idles the looper after each event, but tap does
 * not.
 */
package com.htc.android.calculator.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.htc.android.calculator.CalculatorDisplay;
import com.htc.home.WidgetViewInterface;

import org.robolectric.Robolectric;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the home screen's part for the calculator widget: it creates the view of one style, inflates
 * its layout with the widget's own context, gives it the home activity (and with it the UI handler),
 * calls onLayoutInflated and puts it on the screen at its span.
 */
class HomeScreen {
    /** The home screen's activity: a long click on a widget picks the widget up to move it. */
    static class HomeActivity extends Activity implements View.OnLongClickListener {
        /**
         * Holds every view that was long-clicked, in order, so a test can check what got picked
         * up.
         */
        final List<View> pickedUp = new ArrayList<View>();

        @Override
        public boolean onLongClick(View view) {
            pickedUp.add(view);
            // Returning true consumes the long click, so the view does not go on to its own
            // long-click handling.
            return true;
        }
    }

    /**
     * The size of one home-screen cell in dp; a widget gets this times its span, in each
     * direction.
     */
    static final int CELL_DP = 80;
    /**
     * setup() takes the activity through create, start and resume, so it is ready to hold content
     * before the widget is built.
     */
    final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    final WidgetViewInterface widget;
    final View root;

    HomeScreen(int style) throws Exception {
        // The style indexes the sub-item array directly, so a style with no matching entry throws
        // ArrayIndexOutOfBoundsException.
        widget = new ParentItem().listSubItems()[style].createWidgetView();
        // Inflating with the widget package's own context makes the layout resolve that package's
        // resources and classes rather than the host activity's.
        Context own = activity.createPackageContext("com.htc.android.calculator.widget",
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        // The layout is inflated with no parent, so the size it gets on screen comes only from the
        // LayoutParams given to addView below.
        root = LayoutInflater.from(own).inflate(widget.getLayoutResource(), null);
        // The host activity is set before onLayoutInflated, so the widget already has it while it
        // wires up the inflated views.
        widget.setHostActivity(activity);
        widget.onLayoutInflated(root, style, activity.getIntent());
        float dp = activity.getResources().getDisplayMetrics().density;
        FrameLayout screen = new FrameLayout(activity);
        // Pixels are cells × dp × span, rounded; for example, with a density of 1.5 and a 4×1 span
        // this gives 480 by 120 pixels.
        screen.addView(root, new FrameLayout.LayoutParams(Math.round(CELL_DP * dp * widget.getSpanX()),
                Math.round(CELL_DP * dp * widget.getSpanY())));
        activity.setContentView(screen);
        // Runs whatever the widget and layout posted to the main looper, so the view is measured
        // and laid out before a test touches it.
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper until it is empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    EditText edit() {
        // The display is looked up and cast on every call; its EditText holds the text that the
        // user sees.
        return ((CalculatorDisplay) root.findViewById(R.id.display)).getEditText();
    }

    String display() {
        return edit().getText().toString();
    }

    /** Taps the buttons one after another and returns what the display shows then. */
    String tap(int... ids) {
        for (int id : ids) {
            // performClick runs the button's click listener at once. Because nothing idles the
            // looper here, the result shows only what the click handlers did directly.
            root.findViewById(id).performClick();
        }
        return display();
    }

    /** A finger goes down on the button (down) or comes up from it. */
    void touch(int id, boolean down) {
        View button = root.findViewById(id);
        // The event is placed at the centre of the button, with both down time and event time set
        // to 0 and no meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, down ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                button.getWidth() / 2f, button.getHeight() / 2f, 0);
        button.dispatchTouchEvent(event);
        // The event goes back to MotionEvent's pool, so it must not be used after this line.
        event.recycle();
        idle();
    }

    void savePng(String path) throws Exception {
        // The bitmap takes the root's laid-out size; if the root had not been laid out, a width or
        // height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect; try-with-resources
            // closes the file even if compress fails.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
