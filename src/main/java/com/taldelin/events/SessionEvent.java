package com.taldelin.events;

/**
 * Posted through ServiceManager when a sign-in has completed; nothing subscribes to it.
 */
public class SessionEvent {
}
