/*
 * Holds the title, composer and artist of one credit, each an empty string rather than null until
 * set.
 */
package com.taldelin.support.model;

import java.io.Serializable;

/**
 * One music credit of a title.
 */
public class MusicCredit implements Serializable {
	public String title = "";
	public String composer = "";
	public String artist = "";
}
