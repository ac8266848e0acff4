package de.cydaria.bioinf.polymer;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Copolymer sequence split into segments; each segment starts at a position, spans a number of
 * positions and holds the fraction of A (0..1) in it. Iterates the segments by ascending start,
 * whatever order they were added in.
 */
public class SequenceLogo implements Iterable<SequenceLogo.SequenceEntry> {

	public static class SequenceEntry {
		private int length;
		private double value;

		private SequenceEntry(int length, double value) {
			this.length = length;
			this.value = value;
		}

		public int getLength() {
			return length;
		}

		public double getValue() {
			return value;
		}
	}

	private TreeMap<Integer, SequenceEntry> entries = new TreeMap<>();

	public SequenceLogo() {
	}

	public void addValue(int start, int length, double value) {
		entries.put(start, new SequenceEntry(length, value));
	}

	/**
	 * Number of positions covered by all segments.
	 */
	public int getSize() {
		int size = 0;
		for (SequenceEntry entry : entries.values()) {
			size += entry.length;
		}
		return size;
	}

	@Override
	public Iterator<SequenceEntry> iterator() {
		return entries.values().iterator();
	}
}
