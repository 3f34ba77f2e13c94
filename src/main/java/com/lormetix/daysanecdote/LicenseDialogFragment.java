/*
 * Builds a dialog that shows the bundled licenses.html asset in a WebView under the third-party
 * libraries title, with an OK button that just closes it.
 */
package com.lormetix.daysanecdote;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.lormetix.common.BaseDialogFragment;

public class LicenseDialogFragment extends BaseDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity context = getActivity();

		LayoutInflater inflater = LayoutInflater.from(context);
		// The root of the new_version_dialog layout must be a WebView, or this cast throws
		// ClassCastException.
		WebView dlgView = (WebView) inflater.inflate(R.layout.new_version_dialog, null);
		dlgView.loadUrl("file:///android_asset/licenses.html");

		setHasOptionsMenu(true);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.third_party_libs);
		builder.setView(dlgView);
		builder.setPositiveButton(android.R.string.ok, null);

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
