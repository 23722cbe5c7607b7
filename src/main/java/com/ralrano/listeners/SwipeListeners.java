/*
 * Holder class whose nested callback reports a swipe menu click with its view and position.
 */
package com.ralrano.listeners;

import android.view.View;

public class SwipeListeners {
    public static interface OnSwipeMenuClickListener {
        public void onClick(View view, int position);
    }
}
