/*
 * Static helpers that test collection membership by reference (==) rather than equals, scanning
 * with an iterator and stopping at the first match.
 */
package com.draradex.locationengine.lib.util;

import java.util.Collection;
import java.util.Iterator;

public final class CollectionUtils {
	
    /**
     * Adds an object to a collection if it is not already a member.
     */
    public final static <T> boolean addIfAbsent(final Collection<T> collection, final T object) {
        
        boolean found = false;
        
        for (final Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
            
            // Reference comparison: two distinct but equal strings count as different, so the
            // second is still added.
            if (object == iterator.next()) {
                
                found = true;
                
                break;
            }
        }
        
        if (!found) {
        
            collection.add(object);
        }
        
        // True when the object was added.
        return !found;
    }
    	
    /**
     * Removes an object from a Collection by means of reference comparison.
     */
    public final static <T> boolean removeByIdentity(final Collection<T> collection, final T object) {
        
        boolean removed = false;
        
        for (final Iterator<T> iterator = collection.iterator(); iterator.hasNext(); ) {
            
            if (object == iterator.next()) {
                
                // Only the first occurrence of that reference is removed; later duplicates stay.
                iterator.remove();
                
                removed = true;
                
                break;
            }
        }
        
        return removed;
    }
}
