/*
 * Serializable credit record; role starts as an empty string rather than null.
 */
package com.taldelin.support.model;

import java.io.Serializable;

/**
 * One credit of a title: the role played (empty for crew), the job and the person's name.
 */
public class CastMember implements Serializable {
	public String role = "";
	public String job;
	public String name;
}
