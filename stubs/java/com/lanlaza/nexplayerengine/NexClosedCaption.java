/*
 * An immutable holder: the text is fixed when the object is built.
 */
package com.lanlaza.nexplayerengine;

/**
 * Stand-in for the NexPlayer SDK's closed-caption cue: its text only. The player stand-in
 * decodes no captions, so it never hands one out.
 */
public class NexClosedCaption {
	private final String text;

	public NexClosedCaption(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
