package app.pairing.ui;

import android.widget.CompoundButton;

import com.belbetix.pairing.MainActivity;

import java.util.HashSet;

/**
 * Keeps activity.checkedFolders in step with one checkbox. Repeated adds don't duplicate; removing an
 * absent path does nothing.
 */
public final class CheckedSetListener implements CompoundButton.OnCheckedChangeListener {

	public final MainActivity activity;
	public final String path;

	public CheckedSetListener(MainActivity activity, String path) {
		this.activity = activity;
		this.path = path;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		HashSet set = activity.checkedFolders;
		String path = this.path;
		if (isChecked) {
			set.add(path);
		} else {
			set.remove(path);
		}
	}

}
