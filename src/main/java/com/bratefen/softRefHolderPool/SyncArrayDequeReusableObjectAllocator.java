/*
 * Pools released objects of one fixed size as soft references in an ArrayDeque, with each deque
 * access inside a block synchronized on the deque, so several threads can share one instance.
 * Reuse is oldest-first, cleared references are discarded, and the holder factory builds a new
 * object when nothing live remains.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;
import java.util.ArrayDeque;

/**
 * ArrayDeque guarded by synchronized blocks, using poll and add methods for queue behavior.
 */
public class SyncArrayDequeReusableObjectAllocator<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocator<T> {
	
	public static class Factory<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocatorFactory<T> {
		
		private final SoftRefHolderFactory<T> srhf;
		
		public Factory(SoftRefHolderFactory<T> srhf) {
			this.srhf = srhf;
		}

		@Override
		public FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize) {
			return new SyncArrayDequeReusableObjectAllocator<>(fixedSize, srhf);
		}

		@Override
		public String getName() {
			return "SYNC ARRDEQQ";
		}

	}

	private ArrayDeque<SoftReference<T>> pool = new ArrayDeque<>();
	private final int fixedSize;
	private final SoftRefHolderFactory<T> srhf;
	
	private SyncArrayDequeReusableObjectAllocator(int fixedSize, SoftRefHolderFactory<T> srhf) {
		this.fixedSize = fixedSize;
		this.srhf = srhf;
	}

	@Override
	public T allocate() {
		T allocatedObject;
		SoftReference<T> sRef;
		// Only the poll is locked; the first reference is dereferenced after the lock is released,
		// so a hit holds the lock just for the removal.
		synchronized (pool) {
			sRef = pool.poll();
		}
		if (sRef != null) {
			allocatedObject = sRef.get();
			if (allocatedObject != null) {
				return allocatedObject;
			}
			// The lock is held across the whole scan, so cleared entries are drained in one pass
			// without re-locking for each poll.
			synchronized (pool) {			
				for (sRef = pool.poll(); sRef != null; sRef = pool.poll()) {
					allocatedObject = sRef.get();
					if (allocatedObject != null) {
						return allocatedObject;
					}
				}
			}
		}
		// Runs outside any lock, so object creation does not hold up other threads' release or
		// allocate.
		return srhf.createNewInstance(fixedSize);
	}

	@Override
	public void release(T object) {
		synchronized (pool) {
			pool.add(object.getSoftRef());
		}
	}

	@Override
	public int getFixedSize() {
		return fixedSize;
	}
	

}
