/*
 * Groups the folder spinner, its trigger button and the folder names, so the picker's confirm
 * action can update the spinner selection and the button label together.
 */
package app.pairing.ui;

import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;

public final class FolderSpinnerHolder {

	public final Spinner spinner;
	public final Button button;
	public final ArrayList folderNames;

	public FolderSpinnerHolder(Spinner spinner, Button button, ArrayList folderNames) {
		this.spinner = spinner;
		this.button = button;
		this.folderNames = folderNames;
	}

}
