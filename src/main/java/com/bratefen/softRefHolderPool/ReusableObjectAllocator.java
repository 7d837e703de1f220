/*
 * Contract for getting an object of a requested size, returning it for reuse, and naming the
 * scheme.
 */
package com.bratefen.softRefHolderPool;

public interface ReusableObjectAllocator<T extends SoftRefHolder<T>> {
	
	T allocate(int size);
	void release(T object);
	String getName();
	
}
