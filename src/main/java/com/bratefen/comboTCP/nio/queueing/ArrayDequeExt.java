package com.bratefen.comboTCP.nio.queueing;

import java.util.NoSuchElementException;

/**
 * A FIFO deque on a circular array that tells the length of its backing array, so that a queue
 * that grew large can be replaced by a small one once it is empty.
 */
public class ArrayDequeExt<E> {
	private Object[] elements;
	private int head = 0;
	private int size = 0;

	public ArrayDequeExt(int initialCapacity) {
		elements = new Object[Math.max(1, initialCapacity)];
	}

	public int capacity() {
		return elements.length;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public boolean add(E e) {
		if (e == null)
			throw new NullPointerException();
		if (size == elements.length) {
			Object[] grown = new Object[elements.length << 1];
			for (int i = 0; i < size; i++)
				grown[i] = elements[(head + i) % elements.length];
			elements = grown;
			head = 0;
		}
		elements[(head + size) % elements.length] = e;
		size++;
		return true;
	}

	@SuppressWarnings("unchecked")
	public E remove() {
		if (size == 0)
			throw new NoSuchElementException();
		E e = (E) elements[head];
		elements[head] = null;
		head = (head + 1) % elements.length;
		size--;
		return e;
	}

	@SuppressWarnings("unchecked")
	public E removeLast() {
		if (size == 0)
			throw new NoSuchElementException();
		int tail = (head + size - 1) % elements.length;
		E e = (E) elements[tail];
		elements[tail] = null;
		size--;
		return e;
	}
}
