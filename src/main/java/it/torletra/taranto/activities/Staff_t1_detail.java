/*
 * Shows one staff member, a Lawyer passed in the launching intent, with role, name, description,
 * photo and a list of contact rows inside an expandable panel. The rows are built in onCreate in a
 * fixed order: an optional CV row, then one row per email, then one per phone. Tapping the CV row
 * opens a saved copy in the MuPDF viewer, or starts DownloadDoc, which writes to a temporary
 * folder and moves the file into the Docs folder only when its length matches. The static flag
 * stiamo_scaricando is shared by the row, the cancel button and the task, so only one download
 * runs at a time.
 */
package it.torletra.taranto.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.artifex.mupdflib.MuPDFActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import it.torletra.taranto.R;
import it.torletra.taranto.models.Lawyer;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.widgets.AutoScrollingTextView;
import it.torletra.taranto.widgets.ExpandablePanel;
import it.torletra.taranto.widgets.ExpandablePanel.OnExpandListener;
import it.torletra.taranto.widgets.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Staff_t1_detail extends ActionBarActivity {
	LinearLayout exp_container;
	Lawyer lawyer;
	TextView name, descrizione;
	AutoScrollingTextView rule;
	DisplayImageOptions options;
	Context ctx = this;
	RoundedImageView detail_photo;
	ConnectionChecker ck;
	ImageView cechk, cancel;
	AutoScrollingTextView dwn_doc_title;
	DownloadDoc download_dock_task;
	ExpandablePanel panel;
	FileManager fm;
	ViewSwitcher ws;
	ProgressBar dwn_bar;
	ImageView tasto_estensione;
	LinearLayout value;
	/**
	 * Static, so it is shared by every instance of this activity; while true, taps on the CV row
	 * are ignored.
	 */
	public static boolean stiamo_scaricando = false;
	/**
	 * Decides which row gets the "primo" background: only the first row added takes it, and every
	 * later row gets "centro".
	 */
	private boolean first_item = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.staff_comuni_t1_activity_detail);

		// INITIALIZE THE COMMON DEPENDENCIES
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Replaces the action bar content with the download form layout while keeping the up
		// arrow.
		getSupportActionBar().setCustomView(
				R.layout.comuni_t2_ab_download_form);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fm = new FileManager();
		ck = new ConnectionChecker(this);
		// Photos are cached in memory and on disk, decoded as RGB_565 and faded in over 600 ms.
		this.options = new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.displayer(new FadeInBitmapDisplayer(600)).build();

		rule = (AutoScrollingTextView) findViewById(R.id.rule_label);
		rule.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		name = (TextView) findViewById(R.id.name_dipendente);
		name.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		descrizione = (TextView) findViewById(R.id.description);
		descrizione.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
		detail_photo = (RoundedImageView) findViewById(R.id.detail_photo);
		exp_container = (LinearLayout) findViewById(R.id.value);

		// Every later step reads from this object, so the intent must carry a Lawyer under
		// "lawyer_item".
		lawyer = (Lawyer) getIntent().getSerializableExtra("lawyer_item");

		rule.setText(lawyer.getRole());
		name.setText(lawyer.getName());
		descrizione.setText(lawyer.getDescription());

		// carica la foto, se presente
		if (lawyer.getPhotoUrl() != null
				&& !lawyer.getPhotoUrl().equalsIgnoreCase("")
				&& !lawyer.getPhotoUrl().contains("missing.png")) {
			ImageLoader.getInstance().displayImage(lawyer.getPhotoUrl(),
					detail_photo, options);
		}

		// A CV file name of "missing.png" marks a staff member with no CV, so no CV row is added.
		if (!lawyer.getCVFileName().equalsIgnoreCase("missing.png")) {

			View v;
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.staff_comuni_t1_curriculum_item,
					null);
			ws = (ViewSwitcher) v.findViewById(R.id.ViewSwitcher1);
			ImageView cv_bg1 = (ImageView) v.findViewById(R.id.cv_row_bg1);
			cv_bg1.setImageResource(R.drawable.staff_dett_comuni_t1_btn_primo);
			ImageView cv_bg2 = (ImageView) v.findViewById(R.id.cv_row_bg2);
			cv_bg2.setImageResource(R.drawable.staff_dett_comuni_t1_btn_primo);
			// The CV row took the "primo" background, so the first email or phone row will get
			// "centro".
			first_item = false;
			final TextView size = (TextView) v.findViewById(R.id.cv_size);
			cechk = (ImageView) v.findViewById(R.id.cecchk_doc);
			dwn_doc_title = (AutoScrollingTextView) v
					.findViewById(R.id.titolo_doc_dwn);
			cancel = (ImageView) v.findViewById(R.id.canc_dwn);
			// AsyncTask runs onCancelled instead of onPostExecute after cancel, so this handler
			// resets the flag, the bar and the switcher itself.
			cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					download_dock_task.cancel(true);
					stiamo_scaricando = false;
					dwn_bar.setProgress(0);
					ws.showPrevious();
				}
			});
			dwn_bar = (ProgressBar) v.findViewById(R.id.progressBar1);
			// The saved copy lives under Docs; DownloadDoc only moves a file here once its length
			// has been checked.
			final File w = new File(ctx.getApplicationContext().getFilesDir()
					+ "/"
					+ getApplicationContext().getPackageName()
					+ "/staff_cache/Docs/" + lawyer.getCVFileName());

			// The check mark tells the user whether the CV is already saved on the device.
			if (w.exists()) {
				cechk.setVisibility(View.VISIBLE);
			} else
				cechk.setVisibility(View.GONE);

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!stiamo_scaricando) {
						if (w.exists()) {
							Uri u = Uri.fromFile(w);
							if (u != null) {
								Intent intent = new Intent(
										getApplicationContext(),
										MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(u);
								startActivity(intent);
							}
						} else if (ck.isConnectingToInternet()) {
							ws.showNext();
							dwn_doc_title.setText(lawyer.getCVFileName());
							download_dock_task = new DownloadDoc(lawyer);
							stiamo_scaricando = true;
							download_dock_task.execute(lawyer.getCVurl());
						} else
							Toast.makeText(
									ctx.getApplicationContext(),
									getResources().getString(
											R.string.no_internet_connection),
									Toast.LENGTH_SHORT).show();
					}
				}
			});
			// Divides the size by 1024 and truncates to two decimals, e.g. "1500" gives 1.4648…,
			// then 146.48, floored to 146, shown as "(1.46Mb)".
			Double sizeMB = Double.valueOf(Math.floor(Double.valueOf(Double
					.parseDouble(lawyer.getCVsize()) / 1024) * 100)) / 100;
			size.setText("(" + sizeMB.toString() + "Mb)");
			exp_container.addView(v);
		}
		// aggiunge le email
		if (lawyer.getEmails().size() != 0)
			for (int i = 0; i < lawyer.getEmails().size(); i++) {
				View y;

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				y = inflater.inflate(
						R.layout.staff_comuni_t1_contact_detail_row_, null);
				final ImageView bg_row = (ImageView) y
						.findViewById(R.id.row_bg);
				// The first email row gets "primo" only when there was no CV row.
				if (i == 0 && first_item) {
					bg_row.setImageResource(R.drawable.staff_dett_comuni_t1_btn_primo);
					first_item = false;
				} else
					bg_row.setImageResource(R.drawable.staff_dett_comuni_t1_btn_centro);
				final AutoScrollingTextView txt_contact = (AutoScrollingTextView) y
						.findViewById(R.id.txt_contact);
				txt_contact.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
				ImageView type = (ImageView) y.findViewById(R.id.type_contact);
				type.setImageResource(R.drawable.staff_dett_comuni_t1_mail_staff);
				txt_contact.setText(lawyer.getEmails().get(i));
				txt_contact.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String em = txt_contact.getText().toString();
						// The "message/rfc822" type limits the chooser to mail apps; if none can
						// handle it, a toast is shown instead.
						final Intent mailIntent = new Intent(
								android.content.Intent.ACTION_SEND);
						mailIntent.setType("message/rfc822");
						mailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
								new String[] { em });
						try {
							startActivity(Intent.createChooser(mailIntent,
									getResources().getString(
											R.string.app_mail_chooser)));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(
									ctx.getApplicationContext(),
									getResources().getString(
											R.string.no_mail_app_supported),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

				exp_container.addView(y);
			}
		// aggiunge i telefoni
		if (lawyer.getPhones().size() != 0)
			for (int p = 0; p < lawyer.getPhones().size(); p++) {
				View x;

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				x = inflater.inflate(
						R.layout.staff_comuni_t1_contact_detail_row_, null);
				final ImageView bg_row = (ImageView) x
						.findViewById(R.id.row_bg);
				// If an email or CV row came first, first_item is already false here, so the phone
				// rows all get "centro".
				if (p == 0 && first_item) {
					bg_row.setImageResource(R.drawable.staff_dett_comuni_t1_btn_primo);
					first_item = false;
				} else
					bg_row.setImageResource(R.drawable.staff_dett_comuni_t1_btn_centro);
				final AutoScrollingTextView txt_contact = (AutoScrollingTextView) x
						.findViewById(R.id.txt_contact);
				txt_contact.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
				ImageView type = (ImageView) x.findViewById(R.id.type_contact);
				type.setImageResource(R.drawable.staff_dett_comuni_t1_tel_staff);
				txt_contact.setText(lawyer.getPhones().get(p));
				txt_contact.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// ACTION_DIAL only opens the dialer with the number filled in; no call
							// is placed.
							Intent intent = new Intent(Intent.ACTION_DIAL);
							String uri = txt_contact.getText().toString();

							intent.setData(Uri.parse("tel:" + uri));
							startActivity(intent);
						} catch (ActivityNotFoundException ex) {
							Toast.makeText(
									ctx.getApplicationContext(),
									getResources().getString(
											R.string.no_call_supported),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				exp_container.addView(x);
			}
		ExpandablePanel panel = (ExpandablePanel) findViewById(R.id.expandablePanel);
		// The handle image's selected state follows the panel, so its drawable can show whether it
		// is expanded or collapsed.
		panel.setOnExpandListener(new OnExpandListener() {
			@Override
			public void onCollapse(View handle, View content) {
				((ImageView) handle).setSelected(false);
			}

			@Override
			public void onExpand(View handle, View content) {
				((ImageView) handle).setSelected(true);
			}
		});
		tasto_estensione = (ImageView) panel
				.findViewById(R.id.tasto_di_estensione);
		value = (LinearLayout) panel.findViewById(R.id.value);
		// When the value container holds exactly three rows, the expand button is taken out of the
		// panel.
		if (value.getChildCount() == 3)
			panel.removeView(tasto_estensione);

	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. The appended separator
	 * means a sibling such as "Docs2" does not pass for "Docs", and neither does the folder
	 * itself.
	 */
	private static boolean isInsideFolder(File folder, File f)
			throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = f.getCanonicalPath();
		return filePath.startsWith(folderPath + File.separator);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes this screen and returns to the previous activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns the CV file name and the expected byte count as strings; onPostExecute uses them to
	 * find the temporary file and check it.
	 */
	class DownloadDoc extends AsyncTask<String, Integer, String[]> {
		FileOutputStream fos;
		InputStream is;
		int lenghtOfFile = 0;
		int progress = 0;
		Lawyer dd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		public DownloadDoc(Lawyer pDoc) {
			dd = pDoc;
		}

		@Override
		protected String[] doInBackground(String... f_url) {

			String[] downloadedFileInfo = new String[2];
			try {
				URL url = new URL(f_url[0]);
				HttpURLConnection c = (HttpURLConnection) url.openConnection();
				c.setRequestMethod("GET");
				// Only read: doOutput would turn this GET into a POST.
				c.setDoInput(true);
				c.connect();

				// Downloads land in DocsTemp, so an unfinished file never shows up in Docs, where
				// the check mark and the viewer look.
				String PATH = ctx.getApplicationContext().getFilesDir() + "/"
						+ getApplicationContext().getPackageName()
						+ "/staff_cache/DocsTemp/";
				File file = new File(PATH);
				file.mkdirs();
				File outputFile = new File(file, dd.getCVFileName());
				// The CV file name comes from the Lawyer data, so it is checked before any file is
				// opened. If this check, the connection or the download fails, the length entry
				// is null, and parseInt(null) in onPostExecute throws and shows the error toast.
				if (!isInsideFolder(file, outputFile)) {
					throw new IOException("Invalid document name: "
							+ dd.getCVFileName());
				}
				fos = new FileOutputStream(outputFile);
				is = c.getInputStream();
				byte[] buffer = new byte[1024];

				// Returns -1 when the server sends no Content-Length.
				lenghtOfFile = c.getContentLength();
				downloadedFileInfo[0] = dd.getCVFileName();
				downloadedFileInfo[1] = Integer.toString(lenghtOfFile);

				int len1 = 0;
				long total = 0;
				// Stops early when the task is cancelled. The bar gets a percentage of
				// Content-Length, e.g. 51200 of 102400 bytes gives 50, when the server sends one.
				while ((len1 = is.read(buffer)) > 0
						&& !download_dock_task.isCancelled()) {
					total += len1;
					int progress = (int) (total * 100 / lenghtOfFile);
					if (lenghtOfFile > 0) publishProgress(progress);
					fos.write(buffer, 0, len1);
				}
				// Without Content-Length (-1, e.g. a chunked answer) the file is as long as what
				// arrived before the stream ended.
				if (lenghtOfFile < 0) downloadedFileInfo[1] = Long.toString(total);

				// Flushes and closes here on success, before the length check in onPostExecute
				// reads the file size.
				fos.flush();
				fos.close();
				is.close();

			} catch (Exception e) {
				Log.e("Error Download PDF: ", String.valueOf(e));
				downloadedFileInfo[1] = null;
			} finally {
				// Closes whatever streams an exception left open; an IOException while closing is
				// ignored.
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (IOException e) {
				}
			}
			return downloadedFileInfo;
		}

		/**
		 * Receives 0–100 from publishProgress.
		 */
		protected void onProgressUpdate(Integer... progress) {
			dwn_bar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String[] downloadedFileInfo) {

			// Rebuilds the temporary path from the name the task returned.
			File fileScaricato = new File(ctx.getApplicationContext()
					.getFilesDir()
					+ "/"
					+ getApplicationContext().getPackageName()
					+ "/staff_cache/DocsTemp/" + downloadedFileInfo[0]);

			try {
				// The move happens only when the temporary file is as long as expected. For
				// example, 51200 bytes against an expected 102400 leaves the file in DocsTemp,
				// with no toast.
				if (fileScaricato.length() == Integer
						.parseInt(downloadedFileInfo[1])) {
					String PATH = ctx.getApplicationContext().getFilesDir()
							+ "/" + getApplicationContext().getPackageName()
							+ "/staff_cache/Docs/";
					File file = new File(PATH);
					file.mkdirs();
					File destinazione = new File(file, downloadedFileInfo[0]);
					// The destination name is checked against the Docs folder the same way as the
					// temporary path.
					if (!isInsideFolder(file, destinazione)) {
						throw new IOException("Invalid document name: "
								+ downloadedFileInfo[0]);
					}
					// After a successful rename the delete finds nothing at the old path; if the
					// rename fails, it removes the temporary copy.
					fileScaricato.renameTo(destinazione);
					fileScaricato.delete();
					cechk.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				Toast.makeText(
						getApplicationContext(),
						getResources().getString(R.string.doc_download_error),
						Toast.LENGTH_SHORT).show();
			}
			// Runs on every path, so the row always returns from its progress view and a new
			// download can start.
			ws.showPrevious();
			dwn_bar.setProgress(0);
			stiamo_scaricando = false;
		}
	}

}
