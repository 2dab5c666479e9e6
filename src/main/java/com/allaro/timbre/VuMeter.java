/*
 * Moves a level toward a target like a damped spring: setTarget and setLevel store their inputs
 * scaled by 0.638, and each process call advances one step and returns the new level.
 */
package com.allaro.timbre;

class VuMeter
{
	private Object  lock = new Object();
	private double  target = 0D;
	private double  velocity = 0D;
	private double  level = 0D;
	
	public VuMeter() { 
	
	}
	
	public float process(double expectedLevel, double referenceLevel) {
		synchronized (lock) {
			if (expectedLevel < 20) {
				expectedLevel = 20D;
			}
			double ref = 0.01D;
			double k1 = 10D / 0.5D;
			// scale force so that it never ever dampens to
			// much.
			ref *= (40D / ((expectedLevel > referenceLevel) ? 
					referenceLevel : expectedLevel));
			// The pull is 20 times the gap less 10 times the velocity; the middle term is always
			// zero.
			double force = ((k1 * (target - level)) + (0D * (target - level))
					- (10D * velocity)) * ref;
			velocity += force;
			level += velocity * ref;
			return (float) level;
		}
	}

	public void setTarget(double target)
	{
		synchronized (lock) {
			this.target = target * 0.638D;
		}
	}

	public void setLevel(double level)
	{
		synchronized (lock) {
			this.level = level * 0.638D;
		}
	}

}
