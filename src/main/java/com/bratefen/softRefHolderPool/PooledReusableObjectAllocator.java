/*
 * Delegates each call to the bin a strategy picks: allocate goes by the requested size, release by
 * the object's getMaxLength.
 */
package com.bratefen.softRefHolderPool;

public class PooledReusableObjectAllocator<T extends SoftRefHolder<T>> implements ReusableObjectAllocator<T> {
	
	private final ReusableObjectBinStrategy<T> binStrategy;

	public PooledReusableObjectAllocator(ReusableObjectBinStrategy<T> binStrategy) {
		this.binStrategy = binStrategy;
	}

	@Override
	public T allocate(int size) {
		return binStrategy.getPool(size).allocate();
	}

	@Override
	public void release(T object) {
		// When getMaxLength returns the built fixedSize, the object returns to its own bin, e.g.
		// 200 maps to (200-1)/100 = 1.
		binStrategy.getPool(object.getMaxLength()).release(object);
	}

	@Override
	public String getName() {
		return binStrategy.getName();
	}

}
