package com.lormetix.common;

import android.os.Bundle;

/**
 * Common functionality for dialog fragment implementations.
 */
public abstract class BaseFragment extends androidx.fragment.app.b_2 {

    /**
     * The dismiss message is cleared only when l0() is non-null and z() holds; otherwise only
     * super runs.
     */
    @Override
    public void Q() {
        // Clear the dialog's dismiss message while the dialog is still present.
        if (l0() != null && z()) {
            l0().setDismissMessage(null);
        }

        // call super
        super.Q();
    }

    @Override
    public void c(Bundle savedInstanceState) {
        // call super
        super.c(savedInstanceState);
        i(true);
    }
}
