/*
 * Callback that MZSpinner invokes with the index from its one-argument setSelection.
 */
package com.calravo.mazelmatch;

/**
 * The Interface MZSpinnerTouchedListener.
 */
public interface MZSpinnerTouchedListener{
    /**
     * Runs after the selection and any same-item listener call; setSelection(int, boolean) skips
     * it.
     */
    void onSpinnerTouched(int position);
}
