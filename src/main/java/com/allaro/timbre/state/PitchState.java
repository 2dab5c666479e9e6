package com.allaro.timbre.state;

/**
 * Written by the detector thread and read by others. Each single value is read consistently, but a
 * group of getters is not one snapshot.
 */
public class PitchState {

	private volatile double   frequency = 0D;
	// note index in the chromatic scale, ie. A is 0, A# is one, etc.
	private volatile int      noteIndex = -1;
	// offset between the current frequency and the frequency
	// of the closest note, as cent. 100 cents is the distance 
	// between two notes.
	private volatile double   cents;
	/**
	 * active stays false, and noteIndex and octave stay -1, until the first publish.
	 */
	private volatile boolean  active = false;
	// octave of detected sound.
	private volatile int      octave = -1;
	
	public PitchState() { }
	
	synchronized public double getFrequency() {
		return frequency;
	}

	synchronized public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	synchronized public void setActive(boolean b)
	{
		active = b;
	}

	synchronized public void setNoteIndex(int note)
	{
		this.noteIndex = note;
	}

	synchronized public int getNoteIndex()
	{
		return noteIndex;
	}

	/**
	 * Takes cents from PitchMath.toCents, so values within ±7 arrive damped.
	 */
	synchronized public void setCents(double cents)
	{
		this.cents = cents;
	}

	synchronized public void setOctave(int octave)
	{
		this.octave = octave;
	}

	synchronized public int getOctave()
	{
		return octave;
	}

	synchronized public double getCents()
	{
		return cents;
	}

	synchronized public boolean getActive()
	{
		return active;
	}
}
