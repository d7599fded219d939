/*
 * Serializable holder of one flag; shareable is false until set.
 */
package com.taldelin.support.deeplink;

import java.io.Serializable;

/**
 * Whether a page or title may be shared.
 */
public class ShareInfo implements Serializable {
	public boolean shareable;
}
