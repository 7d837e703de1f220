package com.bratefen.comboTCP.nio.queueing;

/**
 * Max-heap of SfqSize in a 1-based array; lookupTable maps each queueId to its heap position, so
 * ids must lie in 0..lookupTable.length-1.
 */
public class SfqBinaryHeap {

	private static final int DEFAULT_CAPACITY = 1024;
	
	/** The number of elements in the heap */
	private int currentSize;				
	
	/** The heap array */
	private SfqSize[] array;
	
	/** The position lookup */
	private int[] lookupTable;
	
	/**
	 * Create the binary heap with default capacity
	 */
	public SfqBinaryHeap() {
		currentSize = 0;
		// Slot 0 is not a heap slot; percolateUp uses it as a sentinel.
		array = new SfqSize[DEFAULT_CAPACITY + 1];
		lookupTable = new int[DEFAULT_CAPACITY];
	}
	
	/**
	 * Pre-initializes the binary heap with items
	 * @param size The number of items in the heap
	 */
	public SfqBinaryHeap(int size) {
		// All sizes start at 0, so heap order already holds; the array is exactly full, so the
		// first insert doubles it.
		this.currentSize = size;
		this.lookupTable = new int[size];
		this.array = new SfqSize[this.currentSize + 1];
		for (int i=0; i < size;i++){
			int newQueueId= i;
			array[i+1] = new SfqSize(newQueueId,0);
			lookupTable[newQueueId]=i+1;
		}
	}
	
	
	/**
	 * Construct the binary heap from an array of data
	 * @param items The SfqSizes to be used in the heap
	 */
	public SfqBinaryHeap(SfqSize[] items) {
		currentSize = items.length;
		lookupTable = new int[items.length];
		array = new SfqSize[items.length + 1];
		for (int i = 0; i < items.length; i++) {
			
			array[i + 1] = items[i];
			// queueIds must be distinct and below items.length.
			lookupTable[items[i].getQueueId()] = i+1;
		}
		buildHeap();
	}
	
	/**
	 * Inserts a value into the heap.
	 * @param x The data to be inserted 
	 */
	public void insert(SfqSize x) {
		
		if(currentSize + 1 == array.length) {
			 doubleArray();
		}
		int hole = ++currentSize;
		array[hole] = x;
		lookupTable[x.getQueueId()] = hole;
		percolateUp(hole);
	}
	
	/**
	 * Moves item at a specific index up until it obeys the 
	 * heap structure requirements.
	 * @param hole The hole to be percolated
	 */
	private void percolateUp(int hole) {
		SfqSize tmp = array[hole];
		// Stops at the root because array[0] holds tmp, assuming compareTo returns 0 for an item
		// against itself.
		array[0] = tmp;
		for( ; tmp.compareTo(array[hole/2]) > 0; hole /= 2 ) {
			array[hole] = array[hole/2];
			lookupTable[array[hole].getQueueId()] = hole;
		}
		array[hole] = tmp;
		lookupTable[array[hole].getQueueId()] = hole;
	}
	
	/**
	 * Reduces a value in the heap and percolates it down using it's
	 * position (index of the heap array or a SfqSize value).
	 * @param position The index of element to be decreased (or inde of SfqSize in heap array)
	 * @param decreaseSize The amount of decrease
	 */
	public void decreaseKey(int position, int decreaseSize) {
		// Moves the item only downward, so decreaseSize must not be negative.
		array[position].setCurrentQueueSize(array[position].getCurrentQueueSize() - decreaseSize);
		percolateDown(position);
	}
	
	/**
	 * Reduces the maximum value in the heap and percolates it down.
	 * @param decreaseSize The amount of decrease
	 */
	public void decreaseMax(int decreaseSize) {
		decreaseKey(1,decreaseSize);
	}
	
	/**
	 * Reduces a value in the heap and percolates it down using it's
	 * queueId.
	 * @param queueId The unique identifier of sfq queue
	 * @param decreaseSize The amount of decrease
	 */
	public void decreaseKeyById(int queueId, int decreaseSize) {
		// An id removed by deleteMax looks up -1, and array[-1] throws.
		int position = findById(queueId);
		decreaseKey(position,decreaseSize);
	}
	
	/**
	 * Increases a value in the heap and percolates it up using it's
	 * position (index of the heap array or a SfqSize value).
	 * @param position The index of element to be increased (or inde of SfqSize in heap array)
	 * @param increaseSize The amount of increase
	 */
	private void increaseKey(int position, int increaseSize) {
		// Moves the item only upward, so increaseSize must not be negative.
		array[position].setCurrentQueueSize(array[position].getCurrentQueueSize() + increaseSize);
		percolateUp(position);
	}
	
	/**
	 * Increases a value in the heap and percolates it up using it's
	 * queueId.
	 * @param queueId The unique identifier of sfq queue
	 * @param increaseSize The amount of increase
	 */
	public void increaseKeyById(int queueId, int increaseSize) {
		int position = findById(queueId);
		increaseKey(position,increaseSize);
	}
	
	/**
	 * Retrieves the position on the Heap based on the queueId.
	 * @param queueId The unique identifier of sfq queue
	 * @return position The position of item in the binary heap
	 */
	public int findById(int queueId) {
		if(isEmpty()) {
			throw new UnderflowException("Empty binary heap");
		}
		return lookupTable[queueId];
	}
	
	/**
	 * Get the largest item in the binary heap.
	 * @return The largest item
	 * @throws UnderflowException if the binary heap is empty
	 */
	public SfqSize findMax() {
		if(isEmpty()) {
			throw new UnderflowException("Empty binary heap");
		}
		return array[1];
	}
	
	/**
	 * Removes the largest item in the binary heap
	 * @return The largest item
	 * @throws UnderflowException if the binary heap is empty
	 */
	public SfqSize deleteMax() {
		SfqSize maxItem = findMax();
		
		array[1] = array[currentSize--];
		lookupTable[maxItem.getQueueId()]=-1;
		percolateDown(1);
		
		return maxItem;
	}
	
	/**
	 * Internal method for percolating down in the heap
	 * @param hole The hole index that needs to be percolated
	 */
	private void percolateDown(int hole) {
		int child;
		SfqSize tmp = array[hole];
		
		for(; hole * 2 <= currentSize; hole = child) {
			child = hole * 2;
			// child != currentSize ensures a right child exists before comparing it.
			if(child != currentSize && array[child + 1].compareTo(array[child]) > 0) {
				child++;
			}
			if(array[child].compareTo(tmp) > 0) {
				array[hole] = array[child];				
				lookupTable[array[hole].getQueueId()] = hole;
			} else {
				break;
			}
		}
		array[hole] = tmp;
		lookupTable[array[hole].getQueueId()] = hole;
	}
	
	/**
	 * Establishes heap order property from an arbitrary
	 * arrangement of items.
	 */
	private void buildHeap() {
		// Bottom-up from the last parent; linear in the number of items.
		for(int i = currentSize / 2; i > 0; i--) {
			percolateDown(i);
		}
	}
	
	/**
	 * Test if the binary heap is empty
	 * @return True is the binary heap is empty
	 */
	public boolean isEmpty() {
		if(currentSize == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the size of binary heap
	 * @return the size of the binary heap
	 */
	public int size() {
		return currentSize;
	}
	
	/**
	 * Make the binary heap empty
	 */
	public void makeEmpty() {
		// Only resets the count; stale lookupTable entries remain for ids not inserted again.
		currentSize = 0;
	}
	
	/**
	 * Internal method to double the array size of the binary heap
	 */
	private void doubleArray() {
		SfqSize[] newArray;
		newArray = new SfqSize[array.length * 2];
		// Rebuilt from the full array; entries of ids not in the heap become 0, not -1. E.g.
		// length 1025 grows to 2050 with 2049 lookup slots.
		lookupTable =  new int[newArray.length -1];
		newArray[0] = array[0];
		for(int i = 1; i < array.length; i++) {
			newArray[i] = array[i];
			lookupTable[array[i].getQueueId()]=i;
		}
		array = newArray;
	}
	
	public class UnderflowException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public UnderflowException(String message) {
			super(message);
		}
	}
	
	
}
