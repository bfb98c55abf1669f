/*
 * Callbacks for a screen being shown and being hidden.
 */
package com.app;

public interface ScreenListener {
    public void onShow();

    public void onHide();
}
