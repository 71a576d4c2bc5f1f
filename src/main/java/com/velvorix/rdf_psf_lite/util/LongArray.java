/*
 * Keeps a growing list of long values in an array that is allocated on the first add and extended
 * by a fixed increment once full. Reads and writes outside 0..size()-1 are ignored rather than
 * rejected.
 */
package com.velvorix.rdf_psf_lite.util;

/**
 * <p>Long array.</p>
 */
public class LongArray {

	private transient long ids[] = null;
	private transient int count = 0;
	private transient int initial = 1;
	private transient int increment = 10;

	// TODO remove as this is a bad property of arrays
	public LongArray() {
		this.initial = 40;
		this.increment = 20;
	}

	public LongArray(int initial, int increment) {
		this.initial = initial;
		this.increment = increment;
	}

	public long get(int index) {
		// A result of -1 means either a bad index or a stored -1.
		return ((ids != null) && (index >= 0) && (index < count)) ? ids[index] : -1;
	}

	public int getInitial() {
		return this.initial;
	}

	public int getIncrement() {
		return this.increment;
	}

	public void set(int index, long id) {
		if ((ids != null) && (index >= 0) && (index < count)) {
			ids[index] = id;
		}
	}

	public boolean contains(long id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return true;
			}
		}
		return false;
	}

	public int indexOf(long id) {
		for (int i = 0; i < count; i++) {
			if (ids[i] == id) {
				return i;
			}
		}
		return -1;
	}

	public void add(long id) {
		if (ids == null) {
			ids = new long[initial];
		}
		// With the defaults 40/20, the 41st add copies into 60 slots.
		if (count >= ids.length) {
			long[] newids = new long[ids.length + increment];
			System.arraycopy(ids, 0, newids, 0, ids.length);
			ids = newids;
		}
		ids[count++] = id;
	}

	public void add(int pos, long id) throws Exception {
		if (pos < 0 || pos > count)
			throw new Exception("Index out of bounds");
			
		if (ids == null) {
			ids = new long[initial];
		}
		if (count >= ids.length) {
			long[] newids = new long[ids.length + increment];
			System.arraycopy(ids, 0, newids, 0, ids.length);
			ids = newids;
		}
		// Copying from the end backwards keeps values from being overwritten before they move.
		for (int i = count - 1; i >= pos; i--)
			ids[i + 1] = ids[i];
		ids[pos] = id;
		count++;
	}
	
	public void clean() {
		// Capacity is kept for reuse.
		count = 0;
	}

	public int size() {
		return count;
	}

	public long[] getArray() {
		long[] newids = new long[count];
		if (ids != null) {
			System.arraycopy(ids, 0, newids, 0, count);
		}
		// The returned array is the new backing store, so changes to it are seen by get.
		ids = newids;
		return ids;
	}

	public LongArray copy() {
		// An empty source gives an initial size of 0, and the first add then allocates only
		// increment slots.
		LongArray result = new LongArray(this.size(), this.increment);
		for (int i = 0; i < this.size(); i++) {
			result.add(this.get(i));
		}
		return result;
	}
}
