package it.torletra.taranto;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Segnaposto per le sezioni senza un fragment proprio: mostra l'etichetta della sezione. */
public final class TestFragment extends Fragment {

	private static final String KEY_LABEL = "label";

	public static TestFragment newInstance(String label) {
		TestFragment fragment = new TestFragment();
		Bundle args = new Bundle();
		args.putString(KEY_LABEL, label);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setGravity(Gravity.CENTER);
		text.setTextSize(20);
		text.setPadding(20, 20, 20, 20);
		text.setText(getArguments() != null ? getArguments().getString(KEY_LABEL) : "");
		return text;
	}
}
