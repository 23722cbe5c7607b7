/*
 * Task callbacks: one carries a task id, the other submit, online, style and uuid settings.
 */
package com.ralrano.listeners;

public interface OnSingleTaskChangedListener {
    void onSingleTaskChanged(String taskId);
    void onSingleTaskConfigChanged(boolean isSubmit, boolean isOnline, int style, String uuid);
}
