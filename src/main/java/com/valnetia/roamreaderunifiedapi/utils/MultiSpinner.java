/*
 * Spinner that offers LanguageCode entries in a multi-choice dialog and shows the chosen names,
 * comma separated, as its single adapter item. setItems must run before performClick,
 * getSelectedItems or setSelection, because those read items and the selection array that setItems
 * allocates. The boolean selection array is handed to the dialog as its checked state and updated
 * by onClick, which rebuilds the displayed text after every toggle.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

	List items = null;
	boolean[] selection = null;
	ArrayAdapter adapter;

	public MultiSpinner(Context context) {
		super(context);
		// Calls super.setAdapter directly, because this class's own setAdapter override always
		// throws.
		super.setAdapter(adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item));
	}

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setAdapter(adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item));
	}

	//Show what languages are selected.
	private String buildSelectionText() {
		StringBuilder text = new StringBuilder();

		for (int i = 0, isSelectedBefore = 0; i < items.size(); i++) {
			if (selection[i]) {
				// The post-increment counts selected entries, so a comma goes before every
				// selected name except the first: entries A, B and C with indexes 0 and 2 checked
				// give "A, C".
				if (isSelectedBefore ++ != 0) {
					text.append(", ");
				}

				text.append(((LanguageCode) items.get(i)).name());
			}
		}
		return text.toString();
	}

	public ArrayList<LanguageCode> getSelectedItems() {

		ArrayList<LanguageCode> selectedLanguages = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			if (selection[i]) {
				selectedLanguages.add((LanguageCode) items.get(i));
			}
		}
		return selectedLanguages;
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		// which indexes the dialog list, which is built from items in the same order as selection.
		if ((selection != null) && (which < selection.length)) {
			selection[which] = isChecked;

			adapter.clear();
			adapter.add(buildSelectionText());
		} else {
			throw new IllegalArgumentException("Argument 'which' is out of bounds.");
		}
	}

	@Override
	public boolean performClick() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

		String[] multiChoiceItems = new String[items.size()];
		for (int i = 0; i < items.size(); i++)
			multiChoiceItems[i] = ((LanguageCode) items.get(i)).name();

		builder.setMultiChoiceItems(multiChoiceItems, selection, this);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.show();

		return true;
	}

	public void setItems(ArrayList<LanguageCode> items) {
		this.items = items;
		// A fresh array clears every check, and the adapter shows an empty label until something
		// is chosen.
		this.selection = new boolean[items.size()];

		adapter.clear();
		adapter.add("");

		Arrays.fill(selection, false);
	}

	public void setSelection(ArrayList<LanguageCode> selection) {

		for (int i = 0; i < this.selection.length; i++)
			this.selection[i] = false;

		for (LanguageCode language : selection) {
			for (int sel = 0; sel < items.size(); sel++) {
				// Matches by ISO code rather than by identity, and languages that are absent from
				// items are ignored.
				if (((LanguageCode) items.get(sel)).getISO689Code().equals(language.getISO689Code())) {
					this.selection[sel] = true;
				}
			}
		}

		adapter.clear();
		adapter.add(buildSelectionText());
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		throw new RuntimeException("setAdapter is not supported by MultiSelectSpinner.");
	}
}
