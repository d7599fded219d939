/*
 * Holds only the enum naming which image side a size request is for.
 */
package com.taldelin.login;

/**
 * Card size helpers for product images.
 */
public class CardSizes {

	/** Which side of an image a size is asked for. */
	public enum ImageDimension {
		WIDTH, HEIGHT
	}
}
