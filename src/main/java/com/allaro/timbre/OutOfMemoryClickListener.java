package com.allaro.timbre;

import android.content.DialogInterface;

/**
 * Called when the user clicks on the button.
 */
class OutOfMemoryClickListener implements DialogInterface.OnClickListener
{
	final OutOfMemoryDialog	dialog;

	OutOfMemoryClickListener(OutOfMemoryDialog dialog)
	{
		this.dialog = dialog;
	}

	/**
	 * Any press finishes the activity held by MainScreen. The button id is not consulted.
	 */
	public void onClick(DialogInterface dialog, int id)
	{
		// finish the activity again, and let the system
    	// initiate clean.
		MainScreen.getActivity().finish();
	}
}
