package bobbing.head.hulk.trial.avtoanswer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import bobbing.head.hulk.trial.R;

// The settings screen, opened from MainActivity's Settings menu item.
public class AutoAnswerPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
