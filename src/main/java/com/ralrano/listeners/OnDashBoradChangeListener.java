/*
 * Two callbacks, each handed a dashboard entity: one on change, one on page change.
 */
package com.ralrano.listeners;

import com.ralrano.modules.DashBoardEntity;

public interface OnDashBoradChangeListener {
    void onChanged(DashBoardEntity entity);
    void onPageChanged(DashBoardEntity entity);
}
