/*
 * Shows the general preferences screen and keeps the summaries of the notify and font_size
 * preferences in step with their values. Each bound preference gets the instance listener for
 * later changes. The static listener is called once with the stored string so the summary is
 * filled at start.
 */
package com.lormetix.daysanecdote;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * A list preference shows the display entry for the value, or no summary if the value is not
	 * among its entries. Boolean values leave the summary unchanged, and any other value becomes
	 * the summary as text. Returning true lets the change be saved.
	 */
	private static Preference.OnPreferenceChangeListener summaryListener =
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					if (preference instanceof ListPreference) {
						String stringValue = value.toString();

						ListPreference listPreference = (ListPreference) preference;
						int index = listPreference.findIndexOfValue(stringValue);
						preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

					} else if (value instanceof Boolean) {

					} else {
						// For all other preferences, set the summary to the value's
						// simple string representation.
						preference.setSummary(value.toString());
					}
					return true;
				}
			};

	/**
	 * Follows the same summary rules as summaryListener; this is the listener registered to react
	 * to user changes.
	 */
	private Preference.OnPreferenceChangeListener listSummaryListener =
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object value) {
					if (preference instanceof ListPreference) {
						String stringValue = value.toString();

						ListPreference listPreference = (ListPreference) preference;
						int index = listPreference.findIndexOfValue(stringValue);
						if (index >= 0) {
							preference.setSummary(listPreference.getEntries()[index]);
						} else {
							preference.setSummary(null);
						}
					} else if (value instanceof Boolean) {

					} else {
						// For all other preferences, set the summary to the value's
						// simple string representation.
						preference.setSummary(value.toString());
					}
					return true;
				}
			};

	private void bindPreference(Preference preference) {
		preference.setOnPreferenceChangeListener(listSummaryListener);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		String key = preference.getKey();
		// Reads the stored value as a string, with "" when unset, so the initial summary call
		// always gets a String. getString throws ClassCastException if the key holds another type.
		String value = prefs.getString(key, "");

		summaryListener.onPreferenceChange(preference, value);
	}

	static SettingsFragment newInstance() {
		Bundle args = new Bundle();
		// A null root key makes the whole preference resource the root of the screen.
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, null);
		SettingsFragment fragment = new SettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Nothing is loaded unless an activity is attached.
		if (null == getActivity()) return;

		addPreferencesFromResource(R.xml.pref_general);

		// For preferences, bind the preference summary
		// to the value.
		Preference pref;
		pref = findPreference("notify");
		if (null != pref) {
			bindPreference(pref);
		}

		pref = findPreference("font_size");
		if (null != pref) {
			bindPreference(pref);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup listView = getListView();
		// Removes the dividers between rows and keeps the list itself from taking focus.
		setDivider(null);
		listView.setFocusable(false);
	}
}
