package com.draradex.locationengine.lib.util;

import com.draradex.locationengine.lib.model.LocationFix;
import com.draradex.maputils.GeoMath;

public final class FixComparisons {

	/**
	 * True when exactly one fix is null, or when fix time, latitude, longitude or accuracy differ
	 * by exact comparison.
	 */
	public static final boolean differs(final LocationFix fix1, final LocationFix fix2) {
	    
	    // both null or both non-null
	    
	    boolean ok = ((fix1 != null) && (fix2 != null)) || ((fix1 == null) && (fix2 == null));
	    
	    if (ok && fix1 != null) {
	    	
	    	// non-null fixes must match in fix time, position and accuracy
	    	
	    	ok = (fix1.fixTime == fix2.fixTime) && (fix1.latitude == fix2.latitude) && (fix1.longitude == fix2.longitude) && (fix1.accuracy == fix2.accuracy);
	    }
	    
	    return !ok;
	}	
		
	/**
	 * Identical or non-later fixes never count; at burstDuration or later, any differing fix
	 * counts. With no earlier fix, any new fix counts; with no new fix, nothing does.
	 */
	public static final boolean hasSignificantlyMovedSince(final LocationFix fix1, final LocationFix fix2, final long burstDuration) {
		
		boolean result = false;
		
		if (differs(fix1, fix2)) {
			
			// exactly one fix is null, so there is no time to compare
			if (fix1 == null || fix2 == null) {
				
				return fix2 != null;
			}
			
			final long elapsedTime = fix2.time - fix1.time;
		
			if (elapsedTime > 0) {
			
				// Inside the burst, movement needs distance² ≥ the summed squared accuracies: 50 m
				// with accuracies 30 m and 40 m gives 2500/2500 = 1, so it counts.
				if (elapsedTime < burstDuration) {
					
					final double d = GeoMath.distance(fix2.latitude, fix2.longitude, fix1.latitude, fix1.longitude);
					
					double x = d * d;
					
					final double accuracySq = fix2.accuracy * fix2.accuracy + fix1.accuracy * fix1.accuracy;
					
					// With both accuracies zero, x stays the squared distance, so 1 m or more
					// counts.
					if (accuracySq > 0) {
						
						x /= accuracySq;
					}
					
					if (x < 1.0) {
						
						return false; 
					}
				}
				
				result = true; 
			}
		}
		
		return result;
	}
	
	/**
	 * Like differs, but compares latitude and longitude only.
	 */
	public static final boolean differsInPosition(final LocationFix fix1, final LocationFix fix2) {
	    
	    // both null or both non-null
	    
	    boolean ok = ((fix1 != null) && (fix2 != null)) || ((fix1 == null) && (fix2 == null));
	    
	    if (ok && fix1 != null) {
	    	
	    	ok = (fix1.latitude == fix2.latitude) && (fix1.longitude == fix2.longitude);
	    }
	    
	    return !ok;
	}

	/**
	 * A newer fix that is not much less accurate than the reference: a 300 m fix after a 50 m
	 * one is 250 m worse, beyond the 200 m allowed, so it is not valid.
	 */
	public static final boolean isValidUpdate(final LocationFix fix, final LocationFix reference) {
		
		return fix.time > reference.time && fix.accuracy - reference.accuracy <= 200.0;
	}
	
	/**
	 * A valid update that is at least as accurate as the reference, or that lies beyond both
	 * accuracies from it, so it tells something the reference did not.
	 */
	public static final boolean isBetterUpdate(final LocationFix fix, final LocationFix reference) {
		
		return isValidUpdate(fix, reference) && (fix.accuracy <= reference.accuracy || hasSignificantlyMovedSince(reference, fix, Long.MAX_VALUE));
	}
}
