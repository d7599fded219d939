package com.taldelin.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilsTest {
	@Test
	public void md5GivesLowercaseHexDigest() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5(""));
	}
}
