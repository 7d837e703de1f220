/*
 * Pools released objects of one fixed size as soft references in an ArrayDeque used as a stack, so
 * the most recently released object is reused first. release pushes an object's own soft reference
 * onto the front. allocate pops from the front, drops references the collector has cleared, and
 * creates a new object through the holder factory when none are live.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;

/**
 * ArrayDeque using pollFirst and addFirst for stack behavior.
 * Not thread-safe.
 */
public class ArrayDequeStackReusableObjectAllocator<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocator<T> {
	
	public static class Factory<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocatorFactory<T> {
		
		private final SoftRefHolderFactory<T> srhf;
		
		public Factory(SoftRefHolderFactory<T> srhf) {
			this.srhf = srhf;
		}

		@Override
		public FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize) {
			return new ArrayDequeStackReusableObjectAllocator<>(fixedSize, srhf);
		}

		@Override
		public String getName() {
			return "ARRDEQ STACK";
		}

	}

	private ArrayDeque<SoftReference<T>> pool = new ArrayDeque<>();
	private final int fixedSize;
	private final SoftRefHolderFactory<T> srhf;
	
	private ArrayDequeStackReusableObjectAllocator(int fixedSize, SoftRefHolderFactory<T> srhf) {
		this.fixedSize = fixedSize;
		this.srhf = srhf;
	}

	@Override
	public T allocate() {
		T allocatedObject;
		// Popping removes the entry even when it proves cleared, so dead references never stay
		// behind in the deque.
		SoftReference<T> sRef = pool.pollFirst();
		if (sRef != null) {
			allocatedObject = sRef.get();
			if (allocatedObject != null) {
				return allocatedObject;
			}
			// Skip references already cleared by the garbage collector
			sRef = pool.pollFirst();
			while (sRef != null) {
				allocatedObject = sRef.get();
				if (allocatedObject != null) {
					return allocatedObject;
				}
				sRef = pool.pollFirst();
			}
		}
		return srhf.createNewInstance(fixedSize);
	}

	@Override
	public void release(T object) {
		// Pushing onto the same end that allocate pops from gives last-in-first-out reuse.
		pool.addFirst(object.getSoftRef());
	}

	@Override
	public int getFixedSize() {
		return fixedSize;
	}
	

}
