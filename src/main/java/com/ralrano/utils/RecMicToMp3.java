/*
 * Callers build one recorder per output path and rate, optionally call setHandle, then pair start
 * and stop calls. mIsRecording makes repeated start or stop calls do nothing. mRecorder exists
 * only between a successful start and the next stop. Both failure paths release it, so the same
 * instance can start a new recording afterwards.
 */
package com.ralrano.utils;

import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;

/**
 * Records the microphone to a file and reports to a Handler: MSG_REC_STARTED (0) once recording
 * runs, MSG_REC_STOPPED (1) once the file is complete, and any other what for a failure.
 * <p>
 * Despite the name no MP3 encoder is available, so Android's MediaRecorder writes mono AAC in an
 * MPEG-4 container to the given path (whatever its extension); MediaPlayer plays it as such.
 */
public class RecMicToMp3 {

	public static final int MSG_REC_STARTED = 0;
	public static final int MSG_REC_STOPPED = 1;
	/**
	 * Sent when configuring, preparing or starting the recorder throws.
	 */
	public static final int MSG_ERROR_REC_START = 2;
	/**
	 * Sent when MediaRecorder.stop throws.
	 */
	public static final int MSG_ERROR_REC_STOP = 3;

	private String mFilePath;
	private int mSampleRate;
	private Handler mHandler;
	private MediaRecorder mRecorder;
	/**
	 * True only between a successful start and the next stop.
	 */
	private boolean mIsRecording = false;

	/**
	 * @param filePath file the recording is written to; an older file there is replaced
	 * @param sampleRate sampling rate in Hz, e.g. 8000
	 */
	public RecMicToMp3(String filePath, int sampleRate) {
		mFilePath = filePath;
		mSampleRate = sampleRate;
	}

	/**
	 * Handler that receives the status messages; null sends none.
	 */
	public void setHandle(Handler handler) {
		mHandler = handler;
	}

	/**
	 * Starts recording; does nothing while a recording runs.
	 */
	public void start() {
		if (mIsRecording) {
			return;
		}
		// Missing folders are made and any old file is removed before the recorder opens the path.
		File file = new File(mFilePath);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			// The result is not checked; if the folder cannot be made, prepare throws and
			// MSG_ERROR_REC_START is sent.
			dir.mkdirs();
		}
		if (file.exists()) {
			file.delete();
		}

		// The calls below follow MediaRecorder's required order: source, then format, then encoder
		// and output file, then prepare, then start; another order throws IllegalStateException.
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			// For example, 8000 records 8000 samples a second on the single channel set next.
			mRecorder.setAudioSamplingRate(mSampleRate);
			mRecorder.setAudioChannels(1);
			mRecorder.setOutputFile(mFilePath);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// mIsRecording stays false here, so a later start can retry with a new recorder.
			releaseRecorder();
			sendMessage(MSG_ERROR_REC_START);
			return;
		}
		mIsRecording = true;
		sendMessage(MSG_REC_STARTED);
	}

	/**
	 * Stops the running recording and completes the file; does nothing when none runs. A
	 * recording too short to hold any audio fails, and its file is deleted.
	 */
	public void stop() {
		if (!mIsRecording) {
			return;
		}
		// Cleared first, so a second stop returns at once even if this one throws.
		mIsRecording = false;
		boolean stopped = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// MediaRecorder throws when stopped before any data was recorded
			e.printStackTrace();
			stopped = false;
			new File(mFilePath).delete();
		}
		// Released on success and failure alike, since a stopped or failed MediaRecorder cannot be
		// started again.
		releaseRecorder();
		sendMessage(stopped ? MSG_REC_STOPPED : MSG_ERROR_REC_STOP);
	}

	private void releaseRecorder() {
		if (mRecorder != null) {
			mRecorder.release();
			mRecorder = null;
		}
	}

	private void sendMessage(int what) {
		if (mHandler != null) {
			// The message is queued on the handler's own thread, so the receiver may update the UI
			// there.
			mHandler.sendEmptyMessage(what);
		}
	}
}
