package com.allaro.timbre;

import android.app.AlertDialog;

/**
 * Posted to the UI thread. It shows an out-of-memory alert whose only button finishes the
 * activity.
 */
class OutOfMemoryDialog implements Runnable
{
	final RenderThread		thread;

	OutOfMemoryDialog(RenderThread thread)
	{
		this.thread = thread;
	}

	/**
	 * Run method that will be called on the UI thread. We basically just set up the
	 * dialog and hence dont do anything strange.
	 */
	public void run()
	{
		// Needs MainScreen.onCreate to have run, so that getActivity() is not null.
		AlertDialog.Builder builder = new AlertDialog.Builder(MainScreen.getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder
			.setTitle(R.string.out_of_memory_error_title)
			.setMessage(R.string.out_of_memory_error_msg)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new OutOfMemoryClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
}
