/*
 * Callbacks for completion, reset and changes of content item.
 */
package com.taldelin.support.listeners;

import com.taldelin.support.model.ContentItem;

public interface StateListener {
    void onComplete();
    void onReset();
    void onStateChanged(final ContentItem info);
}
