package com.allaro.timbre;

import app.pitch.MathUtil;
import app.pitch.PitchDetector;
import app.signal.Signal;

import com.allaro.timbre.state.PitchState;
import com.allaro.timbre.tuning.FrequencyTable;
import com.allaro.timbre.tuning.PitchMath;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

/**
 * Reads microphone frames and publishes the nearest note to MainScreen's shared PitchState. Only
 * frequencies between table entries 24 and 83 are accepted. The recorder is opened in the
 * constructor.
 */
public class PitchDetectorThread extends Thread {

	// minimum frequency that the detector can handle.
	public final static double          minFrequency                 
		= FrequencyTable.frequencies[24];
	// maximum frequency that the detector can handle.
	public final static double          maxFrequency            
	   = FrequencyTable.frequencies[83];

	private AudioRecord                   recorder;
	private int                           sampleRate;
	private int                           bufferSize;
	/**
	 * 1024 samples per read. At 44100 Hz that is about 23 ms of audio.
	 */
	private int                           frameSize = 1024;
	private short                         samples[] = new short[frameSize];
	/**
	 * Rates are tried in this order. The first one that both getMinBufferSize and AudioRecord
	 * accept wins.
	 */
	private int	                      sampleRates[] =         
	   new int[]{ 44100, 48000, 22050, 16000, 11025, 8000 };
    /**
     * At most one frame every 100 ms, about ten detections per second. The loop spins in between.
     */
    private final long                    intervalMs = 100;
    private double                        lastTick = 0D;
    private volatile boolean              running = true;
    PitchDetector                         analyzer = new PitchDetector();
    Signal                                window = new Signal();
    private Object                        lock = new Object();
    /**
     * AudioRecord sizes are in bytes. 2048 bytes hold exactly one frame of 1024 16-bit mono
     * samples.
     */
    private int                           targetBufferSize = 2 * frameSize;
    PitchState                            state;

    public PitchDetectorThread()
    {
        // initialize recorder.
        initRecorder();
        state = MainScreen.getSharedState();
    }
    
	/**
	 * Returns which octave a given note is in.
	 */
    private synchronized int octaveOf(int note)
    {
    	// Equals note / 12 when that quotient is 0 to 10; any other quotient gives -1. For
    	// example, index 45 gives 3.
    	int retval = -1;

    	switch (note / 12) {
    	case 0:
    		retval = 0;
    		break;
    	case 1:
    		retval = 1;
    		break;
    	case 2:
    		retval = 2;
    		break;
    	case 3:
    		retval = 3;
    		break;
    	case 4:
    		retval = 4;
    		break;
     	case 5:
    		retval = 5;
    		break;
    	case 6:
    		retval = 6;
    		break;
    	case 7:
    		retval = 7;
    		break;
    	case 8:
    		retval = 8;
    		break;
    	case 9:
    		retval = 9;
    		break;
    	case 10:
    		retval = 10;
    		break;
    	}
    	return retval;
    }
    
	/**
	 * Finds the closest note for a frequency and publishes it.
	 */
    private synchronized void publishPitch(double frequency)
    {
        // check frequency validity.
        if (!((minFrequency <= frequency) && (frequency <= maxFrequency)))
        	return;

		for (int i = 0; i < FrequencyTable.frequencies.length; i++)
		{
			// The first entry not below the frequency is the next note up. This requires the table
			// to be sorted ascending.
			if (frequency <= FrequencyTable.frequencies[i])
			{
				// offset in cents from the next note up, step down if
				// it is more than 50 cents away.
				double c = PitchMath.toCents(frequency,i);
				// More than 50 cents flat of the upper note means the lower note is closer. The
				// -50 check is outside the ±7 cent damping in toCents.
				if(c < -50 && i != 0) {
					c = PitchMath.toCents(frequency,i - 1);
					// Changing the loop variable is harmless only because the method returns right
					// after.
					i--;
				}
				// compute octave.
				int o = octaveOf(i);
				// publish values to state.
				publish(frequency, c, noteOf(i), o);
				return;
			}
		}
    }

    /**
	 * Publishes all the audio data to the shared state.
	 */
	private synchronized void publish(double frequency, double offset, int note, int octave)
	{
		state.setFrequency(frequency);
		state.setCents(offset);
		state.setNoteIndex(note);
		state.setOctave(octave);
		state.setActive(true);
	}

	/**
	 * Make sure we write the running flag atomically.
	 */
	private synchronized void setRunning (boolean running)
	{
		this.running = running;
	}

	/**
	 * Converts a note index to note number, where A is note number 0.
	 * We don't account for less common notational variants like B# or E#.
	 */
	private synchronized int noteOf(int index)
	{
		// index modulo 12 for non-negative index. For example, 45 gives 9, which maps to note
		// number 0. Negative indexes give -1.
		int index12 = index - ((index / 12) * 12);
		int retval = -1;
		
		switch (index12) {
		case 0:
			retval = 3; // C
			break;
		case 1:
			retval = 4; // C#
			break;
		case 2:
			retval = 5; // D
			break;
		case 3:
			retval = 6; // D#
			break;
		case 4:
			retval = 7; // E
			break;
		case 5:
			retval = 8; // F
			break;
		case 6:
			retval = 9; // F#
			break;
		case 7:
			retval = 10; // G
			break;
		case 8:
			retval = 11; // G#
			break;
		case 9:
			retval = 0; // A
			break;
		case 10:
			retval = 1; // A#
			break;
		case 11:
			retval = 2; // H
			break;
		}
		return retval;
	}

	/**
	 * Reports an error with the microphone. Will display a dialog informing
	 * the user that the app doesn't work without a microphone.
	 */
	private synchronized void reportMicError()
	{
		// requestStop clears running so run exits at once. The dialog needs the UI thread, hence
		// runOnUiThread.
		synchronized(lock) {
			// stop everything.
			requestStop();
			MainScreen.getActivity().runOnUiThread(new MicErrorDialog(this));
		}
    }

    private synchronized void initRecorder()
    {
    	for (int i = 0; i < sampleRates.length; i++)
    	{
    		bufferSize = AudioRecord.getMinBufferSize(sampleRates[i],
    				AudioFormat.CHANNEL_IN_MONO,
    				AudioFormat.ENCODING_PCM_16BIT);
    		// non-negative buffer size means the sample rate is supported.
    		if (bufferSize >= 0)
    		{
    			// if the minimum buffer size is bigger than our target, double it.
    			if (targetBufferSize < bufferSize) {
    				// A minimum of 3584 bytes becomes 7168, while a minimum of 1024 becomes 4096.
    				bufferSize *= 2;
    			}
    			else {
    				// otherwise choose twice as much as our target 
    				// buffer size.
        			bufferSize = targetBufferSize * 2;
    			}
    			try {
    				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRates[i],
    						AudioFormat.CHANNEL_IN_MONO, 
    						AudioFormat.ENCODING_PCM_16BIT, bufferSize); 
    				// Started inside the try, so a failed start also moves on to the next rate.
    				recorder.startRecording();
    			} catch (IllegalArgumentException ex) { 
    				recorder = null;
    				continue; 
    			} catch (IllegalStateException ex) { 
    				// startRecording refused a built recorder: free it before the next rate.
    				recorder.release();
    				recorder = null; 
    				continue; 
    			}
    			// Set only on success, so it stays 0 when no rate works.
    			sampleRate = sampleRates[i];
    			break;
    		}
    	}
    	// problems with recording.
    	if (recorder == null) {
    		// stop this thread.
    		requestStop();
    		// show an error dialog.
    		reportMicError();
    	}
    }

    /**
     * Calculates audio level as the mean value of the current
     * audio frame average magnitude.
     */
    private double currentLevel()
    {
    	// Mean absolute amplitude of the last frame, on the 16-bit scale of 0 to 32768.
    	return MathUtil.mean(MathUtil.absolute(samples));
    }

	/**
	 * Ask our listening thread to stop whenever
	 * it's suitable to do so. The thread releases the recorder once its last read is done.
	 */
    public synchronized void requestStop() {
		setRunning(false);
	}

	/**
	 * Releases the microphone monitor.
	 */
	public synchronized void releaseRecorder() {
		if (recorder != null) {
			recorder.stop();
			recorder.release();
		}
	}

	/**
	 * Runs the recording thread.
	 */
    @Override
    public void run() {
        // loop until we're asked to stop.
        while (running) {
        	// uptimeMillis is monotonic and ignores wall-clock changes.
        	long now = SystemClock.uptimeMillis();
        	// only process a frame once per interval.
        	if ((now - lastTick) > intervalMs) {
            	lastTick = now;
            	// read samples.
            	recorder.read(samples, 0, frameSize);
            	// hand the samples to the signal.
            	window.setSamples(samples);
            	window.setGain(sampleRate);
            	// detect the pitch and round it to one decimal.
            	double pitch = analyzer.detect(window, sampleRate, 0.1D);
            	// Example: 440.26 becomes 4402.6, rounds to 4403, and gives 440.3.
            	pitch = Math.round(pitch * 10) / 10.0D;
            	// analyze and publish if an actual tone was detected.
            	if ((currentLevel() > 1000) && (pitch > 0D))
            		publishPitch(pitch);
        	}
        }
        releaseRecorder();
    }
}
