/*
 * Picks the fixed-size allocator that serves a given minimum size and names the allocator kind
 * behind its bins.
 */
package com.bratefen.softRefHolderPool;

public interface ReusableObjectBinStrategy<T extends SoftRefHolder<T>> {
	
	FixedSizeReusableObjectAllocator<T> getPool(int minSize);
	String getName();
	
}
