/*
 * Creates a pooled object of a given size when an allocator has nothing to reuse.
 */
package com.bratefen.softRefHolderPool;

public interface SoftRefHolderFactory<T extends SoftRefHolder<T>> {
	
	T createNewInstance(int size);

}
