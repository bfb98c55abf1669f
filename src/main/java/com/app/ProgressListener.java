/*
 * Receives a load's progress as a count reached out of its total.
 */
package com.app;

/**
 * Progress callback; value is how far a load has come, out of total.
 */
public interface ProgressListener {
    public void onProgress(int value, int total);
}
