/*
 * Inflates header_fragment and puts one title in its headerTitle text: the NavElement's title from
 * the arguments when one is given, otherwise the current subcategory from AppState.
 */
package com.taldelin.tablet.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldelin.R;
import com.taldelin.support.AppState;
import com.taldelin.support.deeplink.NavElement;

/**
 * The header page of a category element of type "FC.HB": a banner with the element's title. As a
 * tab it gets the element in its arguments; as the single page of a category it gets none and
 * shows the current subcategory.
 */
public class HeaderFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.header_fragment, container, false);
		// Arguments that lack the navElement key also give null here, so the subcategory is shown
		// in that case as well.
		NavElement element = getArguments() == null ? null
				: (NavElement) getArguments().getSerializable("com.taldelin.data.navElement");
		((TextView) view.findViewById(R.id.headerTitle))
				.setText(element != null ? element.title : AppState.getInstance().currentSubCategory);
		return view;
	}
}
