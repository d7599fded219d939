/*
 * Lists caption option values for a selection list: each item is its option's value, and a
 * position counts as selected only when that value equals the value of the option that
 * CaptionOption.fromValue returns for the stored selected string, while a null item value or a
 * null selection never counts as selected.
 */
package com.taldelin.videoplayer.captioncontrols;

import android.content.Context;

public class CaptionChoiceAdapter extends BaseOptionAdapter{

	private CaptionSettings.CaptionOption[] options;
	private String selectedValue;

	public CaptionChoiceAdapter(Context context, CaptionSettings.CaptionOption[] options, String selectedValue) {
		super(context);
		this.options = options;
		this.selectedValue = selectedValue;
	}

	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Object getItem(int position) {
		return options[position].getValue();
	}

	@Override
	public boolean isOptionSelected(int position) {
		Object value = getItem(position);
		return value != null && selectedValue != null
				&& value.equals(CaptionSettings.CaptionOption.fromValue(selectedValue).getValue());
	}	
}
