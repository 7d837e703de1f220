/*
 * Pools released objects of one fixed size as soft references in a ConcurrentLinkedQueue, so
 * several threads may allocate and release through one instance without extra locking. release
 * appends an object's soft reference at the tail. allocate polls oldest-first, discards cleared
 * references, and creates a new object through the holder factory when the queue holds no live
 * entry.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ConcurrentLinkedQueue using poll and add methods for queue behavior.
 */
public class ConcurrentLinkedQueueReusableObjectAllocator<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocator<T> {
	
	public static class Factory<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocatorFactory<T> {
		
		private final SoftRefHolderFactory<T> srhf;
		
		public Factory(SoftRefHolderFactory<T> srhf) {
			this.srhf = srhf;
		}

		@Override
		public FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize) {
			return new ConcurrentLinkedQueueReusableObjectAllocator<>(fixedSize, srhf);
		}

		@Override
		public String getName() {
			return "CONLINKQUEUE";
		}

	}

	private ConcurrentLinkedQueue<SoftReference<T>> pool = new ConcurrentLinkedQueue<>();
	private final int fixedSize;
	private final SoftRefHolderFactory<T> srhf;
	
	private ConcurrentLinkedQueueReusableObjectAllocator(int fixedSize, SoftRefHolderFactory<T> srhf) {
		this.fixedSize = fixedSize;
		this.srhf = srhf;
	}

	@Override
	public T allocate() {
		T allocatedObject;
		SoftReference<T> sRef = pool.poll();
		if (sRef != null) {
			allocatedObject = sRef.get();
			if (allocatedObject != null) {
				return allocatedObject;
			}
			// The first polled reference was cleared by the garbage collector; keep polling until
			// a live one turns up or the queue is empty.
			sRef = pool.poll();
			while (sRef != null) {
				allocatedObject = sRef.get();
				if (allocatedObject != null) {
					return allocatedObject;
				}
				sRef = pool.poll();
			}
		}
		// Reached on an empty queue or one holding only cleared entries; the new object gets this
		// bin's fixedSize.
		return srhf.createNewInstance(fixedSize);
	}

	@Override
	public void release(T object) {
		pool.add(object.getSoftRef());
	}

	@Override
	public int getFixedSize() {
		return fixedSize;
	}
	

}
