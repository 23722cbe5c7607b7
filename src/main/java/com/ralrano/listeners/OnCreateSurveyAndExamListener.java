/*
 * Callback reporting, through one boolean flag, whether next and push buttons are enabled.
 */
package com.ralrano.listeners;

public interface OnCreateSurveyAndExamListener {
    void onNextAndPushButtonStatusChanged(boolean isEnalbe);
}
