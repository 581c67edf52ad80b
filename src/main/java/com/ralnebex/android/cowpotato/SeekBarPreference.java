/*
 * mValue holds the slider's current value. onSetInitialValue sets it from storage or from the
 * default, each new dialog seeds a fresh SeekBar with it, and it changes only when the dialog is
 * accepted and the change listener agrees.
 */
package com.ralnebex.android.cowpotato;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * A 0 to 100 slider in a dialog. Accepting the dialog persists the value under the preference's
 * key, which the preference screen's listeners then hear.
 */
public class SeekBarPreference extends DialogPreference {

	private static final int MAX = 100;

	private SeekBar mSeekBar;
	private int mValue;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(MAX);
		mSeekBar.setProgress(mValue);
		return mSeekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Cancelling the dialog, or a listener that returns false, leaves both mValue and the
		// stored value unchanged.
		if (positiveResult && callChangeListener(mSeekBar.getProgress())) {
			mValue = mSeekBar.getProgress();
			persistInt(mValue);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The XML default is read as an int, and is 0 when it cannot be read as one.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is stored yet, getPersistedInt falls back to the current mValue.
		mValue = restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue;
	}
}
