/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the 16-byte digest as 32 lowercase hex
 * characters.
 */
package com.taldelin.login;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils
{

	/**
	 * The do-while runs twice per byte, high nibble then low, so 0x3c gives "3c".
	 */
	private static String toHex(byte digest[])
	{
		StringBuffer strbuf = new StringBuffer();
		for (int i = 0; i < digest.length; i++)
		{
			// The shift acts on the sign-extended int, and the mask keeps just the high nibble.
			int high = (digest[i] >>> 4) & 0xf;

			int count = 0;
			do
			{
				if (high >= 0 && high <= 9)
				{
					strbuf.append((char) ('0' + high));
				}
				else
				{
					strbuf.append((char) ('a' + (high - 10)));
				}
				high = digest[i] & 0xf;
			}
			while ((count++) < 1);
		}

		return strbuf.toString();
	}

	public static String md5(String source) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		MessageDigest ms = MessageDigest.getInstance("MD5");
		// UTF-8 hashes every character (ASCII text gives the same bytes as ISO-8859-1).
		ms.update(source.getBytes("UTF-8"));
		return toHex(ms.digest());
	}
}
