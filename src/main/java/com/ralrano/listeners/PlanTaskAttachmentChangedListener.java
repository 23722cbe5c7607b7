/*
 * Callback receiving a plan task attachment's file id and file path.
 */
package com.ralrano.listeners;

public interface PlanTaskAttachmentChangedListener {
    void onAttachmentChanged(String fileId, String filePath);
}
