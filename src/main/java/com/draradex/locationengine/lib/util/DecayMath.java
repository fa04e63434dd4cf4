/*
 * Scales value by (1 − factor) to the power numberOfHalfLives, truncated toward zero.
 */
package com.draradex.locationengine.lib.util;

public final class DecayMath {

	public static final long decay(final long value, final double factor, final int numberOfHalfLives) {
		
		return (long)(value * Math.pow(1.0 - factor, numberOfHalfLives));
	}
}
