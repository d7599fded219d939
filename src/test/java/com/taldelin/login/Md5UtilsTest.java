/*
 * Checks that Md5Utils.md5 returns lowercase hex digests and hashes its input as UTF-8, including
 * a surrogate pair and the same two characters in swapped order.
 */
package com.taldelin.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilsTest {
	@Test
	public void md5GivesLowercaseHexDigest() throws Exception {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5(""));
	}

	@Test
	public void md5HashesEveryCharacterAsUtf8() throws Exception {
		assertEquals("4dbed2e657457884e67137d3514119b3", Md5Utils.md5("\u65e5\u672c"));
		assertEquals("ad3511fc9ad4170e06fe99e59ef3eb41", Md5Utils.md5("\u672c\u65e5"));
		assertEquals("2a02eac39d716a70ecf37579185927b6", Md5Utils.md5("\ud83d\ude00"));
	}
}
