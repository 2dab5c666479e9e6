package com.allaro.timbre;

import android.app.Activity;
import android.os.Bundle;

import com.allaro.timbre.state.PitchState;

/**
 * Main activity of the tuner application.
 */
public class MainScreen extends Activity {

	// used for audio detection.
	private PitchDetectorThread		audioThread;
	// our shared state.
	private static PitchState		sharedState = new PitchState();
	// activity reference.
	private static Activity                 activity;

	/**
	 * Returns the shared pitch state.
	 */
	public static PitchState getSharedState() {
		return sharedState;
	}
	
	/**
	 * Returns an Activity reference. Intended for accessing
	 * stuff in a runnable so we can show eg. a dialog on
	 * the UI thread.
	 */
	public static Activity getActivity()
	{
		return activity;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);
		// Keeps the latest instance, so that background threads can post dialogs through
		// getActivity().
		activity = this;
	}

	@Override
	protected void onPause() {
		super.onPause();
		boolean retry = true;
        // Clears the running flag first. Otherwise the run loop never exits and join would block.
        audioThread.requestStop();
		while(retry) {
	        try {
				audioThread.join();
			    retry = false;
		        audioThread = null;
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh detector is needed on every resume, because onPause drops the old one and a
		// finished thread cannot be restarted.
		audioThread = new PitchDetectorThread();
		audioThread.start();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
