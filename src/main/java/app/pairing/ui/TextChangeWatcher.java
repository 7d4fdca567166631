/*
 * Text watcher that reacts only in onTextChanged, with the target cast according to mode. Mode 0
 * copies the new text into activity.hintText; any other mode redraws the folder list through
 * FolderListRenderer.
 */
package app.pairing.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.belbetix.pairing.MainActivity;

public final class TextChangeWatcher implements TextWatcher {

	public final int mode;

	public final Object target;

	public TextChangeWatcher(Object target, int mode) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		Object target = this.target;
		CharSequence filterText = text;
		switch (mode) {
			case 0 -> {
				MainActivity activity = (MainActivity) target;
				activity.hintText.setText(filterText);
			}
			default -> {
				FolderListRenderer renderer = (FolderListRenderer) target;
				// Runs synchronously on every keystroke; the renderer rebuilds the whole list each
				// time.
				renderer.run();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

}
