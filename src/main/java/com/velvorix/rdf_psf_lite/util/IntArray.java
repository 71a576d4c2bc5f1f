/*
 * Keeps a growing list of int values in a plain array that is created on the first add and
 * enlarged by a fixed step whenever it is full. Index-based reads and writes ignore positions
 * outside 0..size()-1 instead of throwing.
 */
package com.velvorix.rdf_psf_lite.util;

/**
 * <p>Integer array.</p>
 */
public class IntArray {

	private transient int ids[] = null;
	private transient int count = 0;
	private transient int initial = 1;
	private transient int increment = 10;

	// TODO remove as this is a bad property of arrays
	public IntArray() {
		this.initial = 40;
		this.increment = 20;
	}

	public IntArray(int initial, int increment) {
		this.initial = initial;
		this.increment = increment;
	}

	public int get(int index) {
		// Returns -1 for a bad index or before any add, so a stored -1 can't be told apart from a
		// miss.
		return ((ids != null) && (index >= 0) && (index < count)) ? ids[index] : -1;
	}

	public int getInitial() {
		return this.initial;
	}

	public int getIncrement() {
		return this.increment;
	}

	public void set(int index, int id) {
		// set never grows the array, and out-of-range writes are dropped.
		if ((ids != null) && (index >= 0) && (index < count)) {
			ids[index] = id;
		}
	}

	public boolean contains(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	public int indexOf(int id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public void add(int id) {
		if (ids == null) {
			ids = new int[initial];
		}
		// Growth is linear: with the defaults 40/20, the 41st add reallocates to 60 slots.
		if (count >= ids.length) {
			int[] newids = new int[ids.length + increment];
			System.arraycopy(ids, 0, newids, 0, ids.length);
			ids = newids;
		}
		ids[count++] = id;
	}

	public void add(int pos, int id) throws Exception {
		if (pos < 0 || pos > count)
			throw new Exception("Index out of bounds");
			
		if (ids == null) {
			ids = new int[initial];
		}
		if (count >= ids.length) {
			int[] newids = new int[ids.length + increment];
			System.arraycopy(ids, 0, newids, 0, ids.length);
			ids = newids;
		}
		// Moves elements from the end backwards, so none is overwritten before it has moved; pos
		// == count appends.
		for (int i = count - 1; i >= pos; i--)
			ids[i + 1] = ids[i];
		ids[pos] = id;
		count++;
	}
	
	public void clean() {
		// The allocated array is kept, so refilling reuses its capacity.
		count = 0;
	}

	public int size() {
		return count;
	}

	public int min() {
		// Empty arrays give Integer.MAX_VALUE here and Integer.MIN_VALUE from max().
		int result = Integer.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			if (result > ids[i]) {
				result = ids[i];
			}
		}
		return result;
	}

	public int max() {
		int result = Integer.MIN_VALUE;
		for (int i = 0; i < count; i++) {
			if (result < ids[i]) {
				result = ids[i];
			}
		}
		return result;
	}

	public int[] getArray() {
		int[] newids = new int[count];
		if (ids != null) {
			System.arraycopy(ids, 0, newids, 0, count);
		}
		// The trimmed array becomes the backing store and is returned itself, so writes to it show
		// through get, and the next add must reallocate.
		ids = newids;
		return ids;
	}

	public IntArray copy() {
		IntArray result = new IntArray(this.size(), this.increment);
		for (int i = 0; i < this.size(); i++) {
			result.add(this.get(i));
		}
		return result;
	}
}
