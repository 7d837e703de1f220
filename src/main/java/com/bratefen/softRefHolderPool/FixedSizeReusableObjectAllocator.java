/*
 * Contract for one bin that hands out and takes back objects of a single fixed size.
 */
package com.bratefen.softRefHolderPool;

public interface FixedSizeReusableObjectAllocator<T extends SoftRefHolder<T>> {
	
	T allocate();
	void release(T object);
	int getFixedSize();
	
}
