/*
 * Click handler whose untyped fields are cast according to mode. Mode 0 toggles a group of items
 * in a selection set and redraws the page grid. Any other mode applies the picker's chosen folder
 * index to the spinner and button label and closes the dialog.
 */
package app.pairing.ui;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;

public final class SelectionToggleListener implements View.OnClickListener {

	public final int mode;

	public final Object target;
	public final Object value;
	public final Object callback;

	public SelectionToggleListener(Object target, Object value, Object callback, int mode) {
		this.mode = mode;
		this.target = target;
		this.value = value;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		Object callback = this.callback;
		Object target = this.target;
		Object value = this.value;
		switch (mode) {
			case 0 -> {
				HashSet set = (HashSet) target;
				ArrayList selected = (ArrayList) value;
				// The group is all-or-nothing. For example, with the set {a} and the group [a, b],
				// the first click adds b, and the next click removes both.
				if (set.containsAll(selected)) {
					set.removeAll(selected);
				} else {
					set.addAll(selected);
				}
				((PageGridRenderer) callback).run();
			}
			default -> {
				// The index is read from the shared array when clicked, so it reflects the last
				// row the user tapped.
				int index = ((int[]) value)[0];
				FolderSpinnerHolder holder = (FolderSpinnerHolder) target;
				holder.spinner.setSelection(index);
				// The label is the folder's display name followed by a dropdown arrow.
				holder.button.setText((String) holder.folderNames.get(index) + "  ⌄");
				((Dialog) callback).dismiss();
			}
		}
	}

}
