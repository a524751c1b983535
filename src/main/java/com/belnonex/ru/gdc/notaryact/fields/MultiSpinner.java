package com.belnonex.ru.gdc.notaryact.fields;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import com.belnonex.ru.gdc.notaryact.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Кнопка множественного выбора.
 * A click opens a dialog with a check box per item. OK reports the checked items to the listener
 * and shows them joined with ", "; with nothing checked the text is empty, so the hint shows.
 */
public class MultiSpinner extends Button {

	public interface MultiSpinnerListener {
		void onItemsSelected(boolean[] selected);
	}

	private List<String> items;
	private boolean[] selected;
	private String title;
	private MultiSpinnerListener listener;

	public MultiSpinner(Context context) {
		super(context);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
	}

	public void setPrompt(String prompt) {
		title = prompt;
	}

	/**
	 * allText is not used: the checked items are always shown by name.
	 */
	public void setItems(List<String> items, String allText, String title, MultiSpinnerListener listener) {
		this.items = items;
		this.title = title;
		this.listener = listener;
		selected = new boolean[items.size()];
		refreshText();
	}

	/**
	 * Shows the given selection without calling the listener.
	 */
	public void setSelection(boolean[] selected) {
		this.selected = selected;
		refreshText();
	}

	private void showDialog() {
		// The dialog works on a copy, so Cancel keeps the current selection.
		final boolean[] checked = selected != null ? selected.clone() : new boolean[items.size()];
		new AlertDialog.Builder(getContext())
				.setTitle(title)
				.setMultiChoiceItems(items.toArray(new String[items.size()]), checked,
						new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selected = checked;
						refreshText();
						listener.onItemsSelected(selected);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void refreshText() {
		ArrayList<String> names = new ArrayList<String>();
		if (selected != null) {
			for (int i = 0; i < selected.length; i++) {
				if (selected[i])
					names.add(items.get(i));
			}
		}
		setText(StringUtils.Join(names, ", "));
	}

}
