package com.google.android.material.datepicker;

import androidx.fragment.app.DialogFragment;

/** Stand-in for the material library's date picker dialog, which ActionClickListener kind 1 closes. */
public class MaterialDatePicker extends DialogFragment {
}
