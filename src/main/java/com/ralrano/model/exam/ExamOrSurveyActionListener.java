/*
 * Declares callbacks for answer changes, a long-click flag, and starting, stopping, pausing and
 * resuming a countdown.
 */
package com.ralrano.model.exam;

public interface ExamOrSurveyActionListener {
    public void questionAnswerChanged();

    public void startCountDown(long restTime);

    public void stopCountDown();

    public void isLongClickRecord(boolean isLongClick);

    public void pauseCountDown();

    public void resumeCountDown();
}
