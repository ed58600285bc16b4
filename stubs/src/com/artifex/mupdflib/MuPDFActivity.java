// Stand-in for MuPDF's viewer activity (PDF renderer): shows the name of the file in its intent's
// data instead of rendering it.
package com.artifex.mupdflib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		String name = data == null ? "" : data.getLastPathSegment();
		setTitle(name);
		TextView text = new TextView(this);
		text.setText(name);
		setContentView(text);
	}
}
