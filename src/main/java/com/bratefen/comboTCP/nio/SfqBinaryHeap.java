package com.bratefen.comboTCP.nio;

/**
 * Max-heap of per-queue byte counts, stored from index 1, with index 0 used as a sentinel.
 * lookupTable maps a queue id to its heap index, so every queue id must be smaller than
 * lookupTable's length.
 */
public class SfqBinaryHeap {

	private static final int DEFAULT_CAPACITY = 1024;

	private int currentSize; // Number of elements in heap
	private SfqSize[] array; // The heap array
	/*
	 * This lookup table uses as a KEY the SFQ queue index so that we can
	 * immediately find the SfqSize item corresponding to that sfq queue.
	 * The table returns as an INT the INDEX of the respective SfqSize.
	 */
	private int[] lookupTable;


	public SfqBinaryHeap() {
		currentSize = 0;
		array = new SfqSize[DEFAULT_CAPACITY + 1];
		lookupTable = new int[DEFAULT_CAPACITY];
	}

	/**
	 * Every entry starts at 0 bytes, which already satisfies heap order, so no build pass is
	 * needed.
	 */
	public SfqBinaryHeap(int size) {
		currentSize = size;
		lookupTable = new int[size];
		array = new SfqSize[size + 1];

		for (int i = 0; i < size; i++) {
			int newQueueId = i;
			array[i + 1] = new SfqSize(newQueueId, 0);
			lookupTable[newQueueId] = i + 1;
		}
	}

	/**
	 * Construct the binary heap given an array of items.
	 */
	public SfqBinaryHeap(SfqSize[] items) {
		currentSize = items.length;
		lookupTable = new int[items.length];
		array = new SfqSize[items.length + 1];

		for (int i = 0; i < items.length; i++) {
			array[i + 1] = items[i];
			lookupTable[items[i].getQueueId()] = i + 1;
		}
		buildHeap();
	}

	/**
	 * Insert into the priority queue, maintaining heap order. Duplicates are
	 * allowed.
	 * 
	 * @param x
	 *            the item to insert.
	 */
	public void insert(SfqSize x) {
		// The array grows once its last slot is used, because index 0 is never a heap slot.
		if (currentSize + 1 == array.length) {
			doubleArray();
		}

		// Percolate up
		int hole = ++currentSize;

		array[hole] = x;
		lookupTable[x.getQueueId()] = hole;

		percolateUp(hole);
	}

	/**
	 * Establish heap order property from an arbitrary arrangement of items. Runs
	 * in linear time
	 */
	private void buildHeap() {
		for (int i = currentSize / 2; i > 0; i--)
			percolateDown(i);
	}

	private void percolateUp(int hole) {
		SfqSize tmp = array[hole]; // Sentinel at index 0 stops the loop at the root
		// The root's parent is index 0, which holds tmp itself, so the comparison fails there and
		// the loop ends without a bounds check.
		array[0] = tmp;

		while (tmp.compareTo(array[hole / 2]) > 0) {
			array[hole] = array[hole / 2]; // percolating up
			lookupTable[array[hole].getQueueId()] = hole;
			hole /= 2;
		}
		array[hole] = tmp; // Place the new value in a hole!
		lookupTable[array[hole].getQueueId()] = hole;
	}

	/**
	 * Every move also updates lookupTable, so findById stays correct after a reorder.
	 */
	private void percolateDown(int hole) {
		SfqSize tmp = array[hole]; // Store the item (root) to be moved to a hole
		int child; // Holds the child index of current hole

		// While the hole has at least one child
		while (hole * 2 <= currentSize) {
			child = hole * 2;

			// If the right child is larger than the left one, our child index
			// points to it (rightchild)
			if (child != currentSize
					&& array[child + 1].compareTo(array[child]) > 0)
				child++;
			// If the child is larger than the hole
			if (array[child].compareTo(tmp) > 0) {
				array[hole] = array[child]; // percolating down
				lookupTable[array[hole].getQueueId()] = hole;
			}
			else
				break;
			// Continue processing at location of the larger child
			hole = child;
		}
		array[hole] = tmp; // Place the new value in a hole
		lookupTable[array[hole].getQueueId()] = hole;
	}

	/**
	 * A smaller size in a max-heap can only move down, so percolating down is enough.
	 */
	public void decreaseKey(int position, int decreaseBytes) { 
		array[position].setCurrentQueueSize(array[position].getCurrentQueueSize() - decreaseBytes);
		percolateDown(position);
	}
	
	public void decreaseMax(int decreaseBytes) { 
		decreaseKey(1, decreaseBytes);
	}
	
	public void decreaseKeyById(int queueId, int decreaseBytes) { 
		int position = findById(queueId);
		decreaseKey(position, decreaseBytes);
	}
	
	/**
	 * A larger size can only move up.
	 */
	private void increaseKey(int position, int increaseBytes) { 
		array[position].setCurrentQueueSize(array[position].getCurrentQueueSize() + increaseBytes);
		percolateUp(position);
	}
	
	public void increaseKeyById(int queueId, int increaseBytes) { 
		int position = findById(queueId);
		increaseKey(position, increaseBytes);
	}
	
	/**
	 * Only emptiness is checked. A queue id that was removed gives -1.
	 */
	public int findById(int queueId) {
		if (isEmpty()) {
			throw new UnderflowException("Empty binary heap");
		}

		int position = lookupTable[queueId];
		return position;
	}
	
	/**
	 * Find the largest item in the priority queue.
	 * 
	 * @return the largest item.
	 * @throws UnderflowException
	 *             if the priority queue is empty.
	 */
	public SfqSize findMax() {
		if (isEmpty()) {
			throw new UnderflowException("Empty binary heap");
		}
		return array[1];
	}

	/**
	 * Remove the largest item from the priority queue.
	 * 
	 * @return the largest item.
	 * @throws UnderflowException
	 *             if the priority queue is empty.
	 */
	public SfqSize deleteMax() {
		SfqSize maxItem = findMax();

		array[1] = array[currentSize--];
		// The removed queue's lookup entry becomes -1.
		lookupTable[maxItem.getQueueId()] = -1;
		percolateDown(1);

		return maxItem;
	}

	public boolean isEmpty() {
		if (currentSize == 0)
			return true;
		return false;
	}

	public int size() {
		return currentSize;
	}

	public void makeEmpty() {
		currentSize = 0;
	}

	public class UnderflowException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		/**
		 * Construct this exception object.
		 * 
		 * @param message
		 *            the error message.
		 */
		public UnderflowException(String message) {
			super(message);
		}

	}

	/**
	 * Double the size of the heap array by creating a new array and copying the
	 * contents over.
	 */
	private void doubleArray() {
		SfqSize[] newArray;

		newArray = new SfqSize[array.length * 2];
		// lookupTable is rebuilt to match the larger array, so queue ids up to the new capacity
		// can be stored.
		lookupTable = new int[newArray.length - 1];
		newArray[0] = array[0];
		for (int i = 1; i < array.length; i++) {
			newArray[i] = array[i];
			lookupTable[array[i].getQueueId()] = i;
		}
		array = newArray;
	}

}
