/*
 * Pools released objects of one fixed size as soft references in a JCTools single-producer
 * single-consumer queue that grows without bound. Under the queue's contract, one thread may call
 * release while another calls allocate. allocate polls oldest-first, drops cleared references, and
 * creates a new object through the holder factory when nothing live remains.
 */
package com.bratefen.softRefHolderPool;

import java.lang.ref.SoftReference;

import org.jctools.queues.SpscUnboundedArrayQueue;

/**
 * Unbounded JCTools single-producer single-consumer queue.
 */
public class SpscUnboundedArrayQueueReusableObjectAllocator<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocator<T> {
	
	public static class Factory<T extends SoftRefHolder<T>> implements FixedSizeReusableObjectAllocatorFactory<T> {
		
		private final SoftRefHolderFactory<T> srhf;
		
		public Factory(SoftRefHolderFactory<T> srhf) {
			this.srhf = srhf;
		}

		@Override
		public FixedSizeReusableObjectAllocator<T> createInstance(int fixedSize) {
			return new SpscUnboundedArrayQueueReusableObjectAllocator<>(fixedSize, srhf);
		}

		@Override
		public String getName() {
			return "SPSC UNBND Q";
		}

	}

	/**
	 * 32 is the chunk size: the queue grows by linking further arrays of that length, so adds are
	 * never rejected.
	 */
	private SpscUnboundedArrayQueue<SoftReference<T>> pool = new SpscUnboundedArrayQueue<>(32);
	
	private final int fixedSize;
	private final SoftRefHolderFactory<T> srhf;
	
	private SpscUnboundedArrayQueueReusableObjectAllocator(int fixedSize, SoftRefHolderFactory<T> srhf) {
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
			// The first entry was cleared; keep polling until a live one turns up or the queue is
			// empty.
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
