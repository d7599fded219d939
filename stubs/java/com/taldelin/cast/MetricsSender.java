/*
 * Each send overwrites the static lastPayload, so earlier payloads are not kept.
 */
package com.taldelin.cast;

/**
 * Stand-in for the cast SDK's sender: with no cast device it only keeps the last payload.
 */
public class MetricsSender {
	public static MetricsPayload lastPayload;

	public static void send(MetricsPayload payload) {
		lastPayload = payload;
	}
}
