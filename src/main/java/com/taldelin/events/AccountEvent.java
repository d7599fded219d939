package com.taldelin.events;

/**
 * Posted through ServiceManager when a registration has changed the account; nothing subscribes
 * to it.
 */
public class AccountEvent {
}
