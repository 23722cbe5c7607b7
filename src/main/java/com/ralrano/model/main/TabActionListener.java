/*
 * Callbacks for changes to the tool, task-count, news and find tab indicators.
 */
package com.ralrano.model.main;

public interface TabActionListener {
    void onTabToolStatusChanged(boolean isVisible);

    void onTabTaskCountChanged(int count);

    void onTabNewsStatusChanged(boolean isVisible);

    void onTabFindStatusChanged(boolean isVisible);
}
