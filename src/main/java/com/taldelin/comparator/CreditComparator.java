/*
 * Sorts credits alphabetically by title, ignoring case, and puts every credit whose title is null
 * after all titled ones.
 */
package com.taldelin.comparator;

import com.taldelin.support.model.MusicCredit;

import java.util.Comparator;

/**
 * Orders music credits by title, ignoring case; untitled credits go last.
 */
public class CreditComparator implements Comparator<MusicCredit> {
	@Override
	public int compare(MusicCredit a, MusicCredit b) {
		if (a.title == null || b.title == null) {
			// Two null titles tie; a single null puts its own side last.
			return a.title == null ? (b.title == null ? 0 : 1) : -1;
		}
		return a.title.compareToIgnoreCase(b.title);
	}
}
