package com.app;

/**
 * Pointer callback; i and j are passed through as the caller supplies them.
 */
public interface PointerListener {
    public void onPointer(int i, int j);
}
