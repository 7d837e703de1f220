/*
 * Pools released objects of one fixed size as soft references in an ArrayDeque used as a stack,
 * with each deque access inside a block synchronized on the deque, so several threads can share
 * one instance. The most recently released object is reused first, cleared references are
 * discarded, and the holder factory builds a new object when nothing live remains.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;

/**
 * ArrayDeque guarded by synchronized blocks, using pollFirst and addFirst for stack behavior.
 */
public class SyncArrayDequeStackReusableObjectAllocator<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocator<T> {
	
	public static class Factory<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocatorFactory<T> {
		
		private final SoftRefHolderFactory<T> srhf;
		
		public Factory(SoftRefHolderFactory<T> srhf) {
			this.srhf = srhf;
		}

		@Override
		public FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize) {
			return new SyncArrayDequeStackReusableObjectAllocator<>(fixedSize, srhf);
		}

		@Override
		public String getName() {
			return "SYNC ARRDEQS";
		}

	}

	private ArrayDeque<SoftReference<T>> pool = new ArrayDeque<>();
	private final int fixedSize;
	private final SoftRefHolderFactory<T> srhf;
	
	private SyncArrayDequeStackReusableObjectAllocator(int fixedSize, SoftRefHolderFactory<T> srhf) {
		this.fixedSize = fixedSize;
		this.srhf = srhf;
	}

	@Override
	public T allocate() {
		T allocatedObject;
		SoftReference<T> sRef;
		// Only the pop is locked; the reference is dereferenced after the lock is released, so a
		// hit holds the lock just for the removal.
		synchronized (pool) {
			sRef = pool.pollFirst();
		}
		if (sRef != null) {
			allocatedObject = sRef.get();
			if (allocatedObject != null) {
				return allocatedObject;
			}
			// The lock is held across the whole scan, so cleared entries are drained in one pass
			// without re-locking for each pop.
			synchronized (pool) {			
				for (sRef = pool.pollFirst(); sRef != null; sRef = pool.pollFirst()) {
					allocatedObject = sRef.get();
					if (allocatedObject != null) {
						return allocatedObject;
					}
				}
			}
		}
		// Runs outside any lock, so object creation does not hold up other threads.
		return srhf.createNewInstance(fixedSize);
	}

	@Override
	public void release(T object) {
		synchronized (pool) {
			// Pushing onto the front, where allocate pops, gives last-in-first-out reuse.
			pool.addFirst(object.getSoftRef());
		}
	}

	@Override
	public int getFixedSize() {
		return fixedSize;
	}
	

}
