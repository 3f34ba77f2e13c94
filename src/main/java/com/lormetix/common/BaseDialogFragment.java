package com.lormetix.common;

import android.os.Bundle;

/**
 * Common functionality for dialog fragment implementations.
 */
public abstract class BaseDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The dismiss message is cleared only when getDialog() is non-null and getRetainInstance()
     * holds; otherwise only super runs.
     */
    @Override
    public void onDestroyView() {
        // Clear the dialog's dismiss message while the dialog is still present.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }

        // call super
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call super
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }
}
