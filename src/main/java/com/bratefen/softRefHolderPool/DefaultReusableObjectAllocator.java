/*
 * Allocates without pooling: every allocate builds a new object of exactly the requested size
 * through the holder factory, and release keeps no reference to the object.
 */
package com.bratefen.softRefHolderPool;

public class DefaultReusableObjectAllocator<T extends SoftRefHolder<T>> implements ReusableObjectAllocator<T> {
	
	SoftRefHolderFactory<T> factory;

	public DefaultReusableObjectAllocator(SoftRefHolderFactory<T> factory) {
		this.factory = factory;
	}
	
	@Override
	public T allocate(int size) {
		return factory.createNewInstance(size);
	}

	@Override
	public void release(T object) {
		// Do nothing
	}

	@Override
	public String getName() {
		return "NO_ALLOCATOR";
	}

}
