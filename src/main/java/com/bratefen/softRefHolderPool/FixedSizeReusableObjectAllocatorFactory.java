/*
 * Builds one fixed-size allocator per bin size and names the allocator kind it produces.
 */
package com.bratefen.softRefHolderPool;

public interface FixedSizeReusableObjectAllocatorFactory<T extends SoftRefHolder<T>> {
	
	FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize);
	String getName();

}
