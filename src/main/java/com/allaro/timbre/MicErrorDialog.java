package com.allaro.timbre;

import android.app.AlertDialog;

/**
 * Posted to the UI thread. It shows the microphone error alert whose exit button finishes the
 * activity.
 */
class MicErrorDialog implements Runnable
{
	final PitchDetectorThread		detector;

	MicErrorDialog(PitchDetectorThread detector)
	{
		this.detector = detector;
	}

	/**
	 * Run method that will be called on the UI thread. We basically just set up the
	 * dialog and hence dont do anything strange.
	 */
	public void run() {
		// Needs MainScreen.onCreate to have run, so that getActivity() is not null.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder
			.setTitle(R.string.mic_init_error_title)
			.setMessage(R.string.mic_init_error_msg)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.button_exit, new MicErrorClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
