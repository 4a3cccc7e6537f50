package com.google.android.material.datepicker;

import androidx.fragment.app.DialogFragment;

/**
 * Stand-in for the material library's date picker dialog, of which ActionClickListener kind 1
 * reads F0 and calls I(), which closes the picker.
 */
public class n_2 extends DialogFragment {
    public static final int F0 = 0;

    public void I() {
        dismissAllowingStateLoss();
    }
}
