/*
 * Shows one message as a page. newInstance packs the message into the fragment arguments, onCreate
 * reads it back, and onViewCreated fills the entry and author views at the shared font size.
 */
package com.lormetix.daysanecdote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class MsgPageFragment extends Fragment implements PageListener {
	private TextView entryView;
	private TextView footerView;
	private MsgItem msg;
	ItemFavoriteListener listener;

	static MsgPageFragment newInstance(int pageNum, MsgItem anItem) {
		MsgPageFragment pageFragment = new MsgPageFragment();
		Bundle args = new Bundle();
		args.putInt("pageNum", pageNum);
		// Arguments survive fragment recreation, so the message is restored without the caller
		// passing it again.
		args.putParcelable("msg", anItem);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	private void applyTextSize() {
		entryView.setTextSize(MainActivity.fontSize);
		footerView.setTextSize(MainActivity.fontSize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (null != getArguments()) {
			msg = getArguments().getParcelable("msg");
		}

		setHasOptionsMenu(true);
	}

	/**
	 * Re-reads MainActivity.fontSize after it changes; it works only once onViewCreated has set
	 * the views.
	 */
	public void refreshTextSize() {
		applyTextSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The textView element in the layout must be an ExTextView, or this cast throws
		// ClassCastException.
		this.entryView = (ExTextView) view.findViewById(R.id.textView);
		this.footerView = view.findViewById(R.id.textFooter);

		applyTextSize();

		if (null != msg) {
			this.entryView.setText(msg.entry);
			this.footerView.setText(msg.author);
		} else {
			this.entryView.setText("");
			this.footerView.setText("");
		}
	}


}
