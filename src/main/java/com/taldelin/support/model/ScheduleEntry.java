/*
 * A plain serializable holder of one airing's channel, start time and display text, all kept as
 * strings.
 */
package com.taldelin.support.model;

import java.io.Serializable;

/**
 * One airing of a title: channel, start time and the text shown for it.
 */
public class ScheduleEntry implements Serializable {
	public String channel;
	public String startTime;
	public String scheduleText;
}
