/*
 * Holds one shared instance, created on the first getInstance call, whose public currentFilter any
 * screen may read or set.
 */
package com.taldelin.phone.state;

/**
 * Phone-side state kept across screens: the content filter of the parental settings in force.
 */
public class PhoneState {
	private static PhoneState instance;

	public String currentFilter;

	public static PhoneState getInstance() {
		if (instance == null) {
			instance = new PhoneState();
		}
		return instance;
	}
}
