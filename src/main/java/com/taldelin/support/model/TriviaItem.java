/*
 * A plain serializable holder of one trivia text, null until set.
 */
package com.taldelin.support.model;

import java.io.Serializable;

/**
 * One piece of trivia about a title.
 */
public class TriviaItem implements Serializable {
	public String text;
}
