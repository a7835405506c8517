/*
 * Gives each instance its own empty History, so every Persist starts with no entries.
 */
package com.htc.android.calculator;

import android.content.Context;

/**
 * Keeps the calculator's history while the widget lives; nothing asks for it to be stored.
 */
public class Persist {
    public final History history = new History();

    public Persist(Context context) {
    }
}
