/*
 * Serializable schedule of a title: its list of airings plus an on-demand window whose start and
 * end are date strings.
 */
package com.taldelin.support.model;

import java.io.Serializable;
import java.util.List;

/**
 * When a title airs on the channels and the dates (yyyy-MM-dd) it is on demand.
 */
public class AssetSchedule implements Serializable {
	public List<ScheduleEntry> airings;
	public OnDemand onDemand;

	/** The on-demand window. */
	public static class OnDemand implements Serializable {
		public String startDate;
		public String endDate;
	}
}
