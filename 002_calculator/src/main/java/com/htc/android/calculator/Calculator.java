/*
 * Builds the full-screen calculator from layout main. After the layout is set, it makes one
 * History, a Logic bound to the display and that History, and an adapter that observes the
 * History. It then hands the Logic to mListener, which also receives the keys typed on the
 * display. The layout must come first, because findViewById finds the display only after it is
 * inflated.
 */
package com.htc.android.calculator;

import android.app.Activity;
import android.os.Bundle;

import com.htc.android.calculator.widget.R;

/**
 * The full-screen calculator: layout main, wired as the widget wires it. Its buttons take mListener
 * from it as they are inflated.
 */
public class Calculator extends Activity {
    EventListener mListener = new EventListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Each Persist starts with an empty History, so every new activity starts with no entries.
        History history = new Persist(this).history;
        CalculatorDisplay display = (CalculatorDisplay) findViewById(R.id.display);
        Logic logic = new Logic(this, history, display);
        history.setObserver(new HistoryAdapter(this, history, logic));
        mListener.setHandler(this, logic);
        display.setOnKeyListener(mListener);
    }
}
