/*
 * Maps list rows to letter sections and item offsets by counting, for each section, one header row
 * plus the rows its items fill at the current column count. locate turns a row into a section and
 * a first item, rowOf does the reverse, and every public query goes through them. The column count
 * is fixed at construction and refreshed only by mapPosition, which must be called after a
 * rotation before any other query.
 */
package com.taldelin.tablet.model;

import com.taldelin.util.DeviceUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The A to Z index of a content list: its items grouped under their first letters, laid out as
 * rows, a header row for each letter followed by rows of cards, two in portrait and three in
 * landscape.
 */
public class AzIndex {
	/** The letters that have items, in order. */
	public String[] letters;
	private final List<List<?>> groups;
	private int columns = columnCount();

	public AzIndex(String[] letters, List<List<?>> groups) {
		this.letters = letters;
		this.groups = groups;
	}

	public int getSectionCount() {
		return letters.length;
	}

	/** The row of the letter's header; 0 for a letter that has no items. */
	public int getPositionForLetter(String letter) {
		int section = Arrays.asList(letters).indexOf(letter);
		// A header row is addressed by item -1.
		return section < 0 ? 0 : rowOf(section, -1);
	}

	/** The row that shows, after a rotation, the entry that the given row showed before it. */
	public int mapPosition(int position) {
		int[] entry = locate(position);
		// The row is located with the old count before the switch; e.g. portrait row 2 holds items
		// 2 and 3 of the first section, and in landscape item 2 is on row 1.
		columns = columnCount();
		return rowOf(entry[0], entry[1]);
	}

	public int getColumns() {
		return columns;
	}

	public int getRowCount() {
		// E.g. groups of 3 and 1 items in 2 columns take 1+2 and 1+1 rows, so 5 rows in all.
		return groups.isEmpty() ? 0 : rowOf(groups.size() - 1, -1) + rowsOf(groups.size() - 1);
	}

	/** The letter of a header row; null for a row of cards. */
	public String getHeader(int row) {
		int[] entry = locate(row);
		return entry[1] < 0 ? letters[entry[0]] : null;
	}

	/** The item in the given column of a row of cards; null when the cell is empty. */
	public Object getItem(int row, int column) {
		int[] entry = locate(row);
		List<?> group = groups.get(entry[0]);
		int index = entry[1] + column;
		// E.g. with groups of 3 and 1 in 2 columns, row 2, column 1 asks for item 3 of the first
		// group, which is past its end, so the result is null.
		return entry[1] < 0 || column >= columns || index >= group.size() ? null : group.get(index);
	}

	/** The section of a row and the index of its first item, -1 for the header row. */
	private int[] locate(int row) {
		int section = 0;
		// The last section takes any row past the end instead of running out of groups.
		while (section < groups.size() - 1 && row >= rowsOf(section)) {
			row -= rowsOf(section++);
		}
		return new int[] {section, row == 0 ? -1 : (row - 1) * columns};
	}

	private int rowOf(int section, int item) {
		int row = item < 0 ? 0 : 1 + item / columns;
		for (int s = 0; s < section; s++) {
			row += rowsOf(s);
		}
		return row;
	}

	private int rowsOf(int section) {
		return 1 + (groups.get(section).size() + columns - 1) / columns;
	}

	private static int columnCount() {
		return DeviceUtils.isLandscape ? 3 : 2;
	}
}
