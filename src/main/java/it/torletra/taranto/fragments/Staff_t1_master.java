/*
 * Shows a staff screen with two parts: a paged strip of services, four per page, and a vertical
 * list of lawyer rows that open a detail screen when tapped. Data is first read from a cached JSON
 * file in the app's files directory. When a connection is reported, a server request then runs in
 * an AsyncTask: its background step parses into temporary lists and sets a status code, and
 * onPostExecute swaps those lists into the shown ones, rebuilds the views and rewrites the cache.
 * Pull-to-refresh starts the same task, and both parsing paths share the raw text, the root object
 * and the per-lawyer string fields.
 */
package it.torletra.taranto.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.activities.Staff_t1_detail;
import it.torletra.taranto.adapters.DynamicPagerAdapter;
import it.torletra.taranto.adapters.LawyerAdapter;
import it.torletra.taranto.models.Lawyer;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Staff_t1_master extends Fragment {

	public static final String TAG_PHOTO_URL = "photo_url";
	public static final String TAG_PHOTO_PREVIEW_URL = "photo_preview_url";
	public static final String TAG_CURRICULUM_FILE_SIZE = "curriculum_file_size";
	public static final String TAG_CURRICULUM_URL = "curriculum_url";
	public static final String TAG_DESCRIPTION = "description";
	public static final String TAG_ARRAY_PHONES = "phones";
	public static final String TAG_ARRAY_EMAILS = "emails";
	public static final String TAG_ROLE = "role";
	public static final String TAG_NAME = "name";
	public static final String TAG_ARRAY_SERVICES = "services";
	public static final String TAG_ARRAY_LAWYER_COLLABORATORS = "lawyer_collaborators";
	/**
	 * Set by newInstance or, when that left it null, taken from the container in onCreateView; it
	 * is used for inflating, starting the detail screen and building cache paths.
	 */
	Context ctx;

	// JSON Parser instance
	JSONParser jsonParser = new JSONParser();
	/**
	 * Root object of the last parse, local or server; each parse overwrites it.
	 */
	JSONObject ris = null;

	ConnectionChecker ck;
	FileManager fm;
	/**
	 * Most recent server task; each refresh replaces it, and onDestroy cancels it only while it is
	 * running.
	 */
	CaricaStaff load_task;
	/**
	 * Scratch strings for the lawyer being parsed; staff_json also keeps the latest raw reply,
	 * which case 3 of onPostExecute writes to the cache.
	 */
	String staff_json, name, role, cv_url, cv_size, photo_url,
			photo_preview_url, description;
	FragmentManager fragMan;
	TextView error, sub_header;
	ViewPager mPager;
	/**
	 * Status set by staffServerParsing and read in onPostExecute: 1 means request or parse
	 * failure, 2 means a reply of three characters or fewer, 3 means parsed. While it is still 0,
	 * no case matches and nothing changes.
	 */
	int load_task_controller;
	PageIndicator mIndicator;
	RelativeLayout services_pager_area;
	CirclePageIndicator indicator;

	DynamicPagerAdapter pagerAdapter;
	JSONArray lawyer_collaborators = null;
	ArrayList<String> staff_services = new ArrayList<String>();
	/**
	 * The lists the views show; adp is built on staff_lawyer itself, so clearing or refilling this
	 * list changes what the adapter returns.
	 */
	ArrayList<Lawyer> staff_lawyer = new ArrayList<Lawyer>();
	// Parsed by CaricaStaff; onPostExecute moves them into staff_services and staff_lawyer on the
	// UI thread.
	ArrayList<String> tmp_services = new ArrayList<String>();
	ArrayList<Lawyer> tmp_lawyer = new ArrayList<Lawyer>();
	PullToRefreshScrollView sc;
	LinearLayout lista_dipendenti;
	LawyerAdapter adp;
	SimpleDateFormat dateFormatter;

	/**
	 * The context is kept only on this instance, so a fragment created any other way relies on
	 * onCreateView taking it from the container.
	 */
	public static Staff_t1_master newInstance(Context pContext) {
		Staff_t1_master staff_t1_master = new Staff_t1_master();
		staff_t1_master.ctx = pContext;
		return staff_t1_master;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		if (ctx == null)
			ctx = container.getContext();

		ck = new ConnectionChecker(ctx);
		fm = new FileManager();
		View v = inflater.inflate(R.layout.staff_comuni_t1_activity_master,
				container, false);

		pagerAdapter = new DynamicPagerAdapter();
		mPager = (ViewPager) v.findViewById(R.id.pager);
		// For every event after ACTION_DOWN, the listener asks the pager's parent not to
		// intercept, so a horizontal swipe stays with the pager instead of being taken by the
		// pull-to-refresh scroll; returning false still lets the pager handle the event.
		mPager.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_DOWN) {
					mPager.getParent()
							.requestDisallowInterceptTouchEvent(true);
				}

				return false;
			}
		});

		mPager.setAdapter(pagerAdapter);
		indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		mIndicator = indicator;
		mIndicator.setViewPager(mPager);
		adp = new LawyerAdapter(staff_lawyer, ctx);
		lista_dipendenti = (LinearLayout) v.findViewById(R.id.lista_dipendenti);
		sc = (PullToRefreshScrollView) v.findViewById(R.id.ScrollView1);
		// The refresh starts a reload only when online; otherwise the spinner is closed at once,
		// because no task would run to close it.
		sc.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {

				if (ck.isConnectingToInternet())
					caricaStaff();
				else
					sc.onRefreshComplete();

			}

		});
		// The pull-to-refresh subtitle; onPostExecute sets it to the time of the last successful
		// reply.
		sub_header = (TextView) sc.findViewById(R.id.pull_to_refresh_sub_text);
		sub_header.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		error = (TextView) v.findViewById(R.id.textView1);
		error.setTypeface(Splash_t1.TAHOMA, Typeface.BOLD);
		// Hidden until the cache holds an empty marker or the server sends an empty reply.
		error.setVisibility(View.GONE);
		services_pager_area = (RelativeLayout) v
				.findViewById(R.id.service_pager_area);
		// init needs ck, error, the pager and the list container set up above, so it has to run
		// last.
		init();

		return v;
	}

	/**
	 * Notifying after the add lets the pager and indicator pick up the new page count.
	 */
	public void addView(View newPage) {
		pagerAdapter.addView(newPage);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Example: with three pages, removing the last returns index 2, which equals the new count of
	 * 2, so page 1 is selected instead.
	 */
	public void removeView(View defunctPage) {
		// returns the index of the removed page
		int pageIndex = pagerAdapter.removeView(mPager, defunctPage);
		// If last page deleted, pageIndex may equal the (number of pages) -
		// when this happens, select the final page again
		if (pageIndex == pagerAdapter.getCount()) {
			pageIndex--;
		}

		mPager.setCurrentItem(pageIndex);
	}

	public View getCurrentPage() {
		return pagerAdapter.getView(mPager.getCurrentItem());
	}

	/**
	 * Scrolls smoothly to the position the adapter reports for that page.
	 */
	public void setCurrentPage(View pageToShow) {
		mPager.setCurrentItem(pagerAdapter.getItemPosition(pageToShow), true);
	}

	@Override
	public void onDestroy() {
		// A cancelled AsyncTask does not call onPostExecute, so no views are touched after the
		// fragment is gone.
		if (load_task != null
				&& load_task.getStatus() == AsyncTask.Status.RUNNING) {
			load_task.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * The cache is shown first so the screen fills at once, then replaced by the server data when
	 * online; with no cache and no connection the screen stays empty and the error text stays
	 * hidden.
	 */
	public void init() {

		// This path is the one staffLocalParsing reads and onPostExecute writes, made of the files
		// dir, the package name and staff_cache/staff.json.
		File f = new File(ctx.getApplicationContext().getFilesDir() + "/"
				+ ctx.getApplicationContext().getPackageName()
				+ "/staff_cache/staff.json");

		if (!f.exists()) {
			if (ck.isConnectingToInternet())
				caricaStaff();
		} else if (f.exists()) {
			staffLocalParsing();
			if (ck.isConnectingToInternet())
				caricaStaff();
		}

	}

	/**
	 * Passing the Lawyer as an extra requires it to be Serializable or Parcelable.
	 */
	private void setIntentAndStart(Lawyer e) {

		Intent intent = new Intent(ctx, Staff_t1_detail.class);
		intent.putExtra("lawyer_item", e);
		startActivity(intent);

	}

	/**
	 * A fresh task is made on each call because an AsyncTask can execute only once; doInBackground
	 * ignores the "" argument.
	 */
	public void caricaStaff() {

		load_task = new CaricaStaff();
		load_task.execute("");
	}

	public void staffLocalParsing() {

		staff_json = fm.readFromFile(new File(ctx.getApplicationContext()
				.getFilesDir()
				+ "/"
				+ ctx.getApplicationContext().getPackageName()
				+ "/staff_cache/staff.json"));

		// A missing file or the "sezione_vuota"/"lista_vuota" content shows the error text instead of a list.
		if (staff_json != null && !staff_json.equalsIgnoreCase("sezione_vuota") && !staff_json.equalsIgnoreCase("lista_vuota")) {

			// creating new JSON Object
			try {
				// Text that is not a JSON object throws here; the catch logs it and leaves the
				// shown lists unchanged.
				ris = new JSONObject(staff_json);

				// checking for null
				if (ris != null) {

					// A view built again for this instance reads the cache again, so the lists
					// are emptied first.
					staff_services.clear();
					staff_lawyer.clear();

					// PARSING
					JSONArray services = ris.getJSONArray(TAG_ARRAY_SERVICES);
					// getJSONArray throws when the key is absent, which ends the whole parse in
					// the JSONException catch.
					if (services.length() != 0) {

						for (int i = 0; i < services.length(); i++) {
							// Each entry is stored through toString, so numbers or nested values
							// become text.
							staff_services.add(services.get(i).toString());
						}

					}

					JSONArray lawyer_collaborators = ris
							.getJSONArray(TAG_ARRAY_LAWYER_COLLABORATORS);
					if (lawyer_collaborators.length() != 0) {

						for (int z = 0; z < lawyer_collaborators.length(); z++) {

							// estraggo il dipendente z-esimo dall'array di JSONObject
							JSONObject dip = lawyer_collaborators.getJSONObject(z);

							// salvo i dati
							name = dip.getString(TAG_NAME);
							// Every listed key is required; one missing field in any lawyer aborts
							// the parse, although the lawyers already parsed stay in staff_lawyer.
							role = dip.getString(TAG_ROLE);
							JSONArray emails = dip
									.getJSONArray(TAG_ARRAY_EMAILS);
							ArrayList<String> em = new ArrayList<String>();
							if (emails.length() != 0) {

								for (int x = 0; x < emails.length(); x++) {
									em.add(emails.get(x).toString());
								}

							}
							JSONArray phones = dip
									.getJSONArray(TAG_ARRAY_PHONES);
							ArrayList<String> ph = new ArrayList<String>();
							if (phones.length() != 0) {

								for (int y = 0; y < phones.length(); y++) {
									ph.add(phones.get(y).toString());
								}

							}
							description = dip.getString(TAG_DESCRIPTION);
							cv_url = dip.getString(TAG_CURRICULUM_URL);
							cv_size = dip.getString(TAG_CURRICULUM_FILE_SIZE);
							photo_url = dip.getString(TAG_PHOTO_URL);
							photo_preview_url = dip
									.getString(TAG_PHOTO_PREVIEW_URL);

							Lawyer lw = new Lawyer();

							// memorizzo tutto nella lista
							lw.setName(name);
							lw.setRole(role);
							lw.setEmails(em);
							lw.setPhones(ph);
							// The stored curriculum, photo and preview paths are relative, and
							// each gets the server's base address prefixed.
							lw.setCVurl("http://www.staffapi.example"
									+ cv_url);
							// The file name is the last path segment; for example,
							// "/docs/cv/a.pdf" splits into "", "docs", "cv" and "a.pdf", and
							// "a.pdf" is kept.
							String[] file_name = cv_url.split("/");
							lw.setCVFileName(file_name[file_name.length - 1]);
							lw.setCVsize(cv_size);
							lw.setDescription(description);
							lw.setPhotoUrl("http://www.staffapi.example"
									+ photo_url);
							lw.setPhotoPreviewUrl("http://www.staffapi.example"
									+ photo_preview_url);
							// The list was cleared above, so index z always equals its size and
							// this simply appends in order.
							staff_lawyer.add(z, lw);

						}

					}

					try {

						// Exceptions from building the views are caught and ignored, so the views
						// already added stay as they are.
						fillUI();

					} catch (Exception e) {
					}

				} else {
					Log.d("STAFF : ", "null");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else {

			// Reached when the file could not be read or holds one of the two empty markers.
			error.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Runs on the background thread from CaricaStaff. It only fills tmp_services and tmp_lawyer
	 * and sets load_task_controller; the lists and views are updated later in onPostExecute.
	 */
	public void staffServerParsing() {

		// jsonParser is one instance reused across refreshes, so it is reset before each request.
		jsonParser.resetParser();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		staff_json = jsonParser.makeHttpRequest(
				"http://www.staffapi.example/api/v1/YOUR_APP_ID/lawyer", "GET",
				params);

		// A null reply and the text "errore" are both handled as a failed request, status 1.
		if (staff_json != null && !staff_json.equalsIgnoreCase("errore")) {

			// checking vuoto
			if (staff_json.length() > 3) {

				Log.d("STAFF JSON: ", "> " + staff_json);

				// creating new JSON Object
				try {
					// Runs off the UI thread, so only tmp lists and fields are written; the views
					// are left to onPostExecute.
					ris = new JSONObject(staff_json);

					// checking for null
					if (ris != null) {

						// pulisco la lista
						tmp_lawyer.clear();
						// The temporary lists are cleared so a repeated refresh does not append to
						// the previous result.
						tmp_services.clear();

						// PARSING
						JSONArray services = ris
								.getJSONArray(TAG_ARRAY_SERVICES);

						if (services.length() != 0) {

							for (int i = 0; i < services.length(); i++) {
								tmp_services.add(services.get(i).toString());
							}

						}

						JSONArray lawyer_collaborators = ris
								.getJSONArray(TAG_ARRAY_LAWYER_COLLABORATORS);

						if (lawyer_collaborators.length() != 0) {

							for (int z = 0; z < lawyer_collaborators.length(); z++) {

								// estraggo il dipendente z-esimo dall'array di JSONObject
								JSONObject dip = lawyer_collaborators
										.getJSONObject(z);

								// salvo i dati
								name = dip.getString(TAG_NAME);
								role = dip.getString(TAG_ROLE);
								JSONArray emails = dip
										.getJSONArray(TAG_ARRAY_EMAILS);
								ArrayList<String> em = new ArrayList<String>();
								if (emails.length() != 0) {

									for (int x = 0; x < emails.length(); x++) {
										em.add(emails.get(x).toString());
									}

								}
								JSONArray phones = dip
										.getJSONArray(TAG_ARRAY_PHONES);
								ArrayList<String> ph = new ArrayList<String>();
								if (phones.length() != 0) {

									for (int y = 0; y < phones.length(); y++) {
										ph.add(phones.get(y).toString());
									}

								}
								description = dip.getString(TAG_DESCRIPTION);
								cv_url = dip.getString(TAG_CURRICULUM_URL);
								cv_size = dip
										.getString(TAG_CURRICULUM_FILE_SIZE);
								photo_url = dip.getString(TAG_PHOTO_URL);
								photo_preview_url = dip
										.getString(TAG_PHOTO_PREVIEW_URL);

								Lawyer lw = new Lawyer();

								// memorizzo tutto nella lista
								lw.setName(name);
								lw.setRole(role);
								lw.setEmails(em);
								lw.setPhones(ph);
								lw.setCVurl("http://www.staffapi.example"
										+ cv_url);
								String[] file_name = cv_url.split("/");
								lw.setCVFileName(file_name[file_name.length - 1]);
								lw.setCVsize(cv_size);
								lw.setDescription(description);
								lw.setPhotoUrl("http://www.staffapi.example"
										+ photo_url);
								lw.setPhotoPreviewUrl("http://www.staffapi.example"
										+ photo_preview_url);
								// As in the local parse, z equals the current size, so this
								// appends.
								tmp_lawyer.add(z, lw);

							}

						}

						// Set only after every lawyer parsed; a missing key jumps to the catch
						// with status 1, and onPostExecute then ignores the partly filled tmp
						// lists.
						load_task_controller = 3;

					} else {
						Log.d("STAFF : ", "null");
						load_task_controller = 1;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					load_task_controller = 1;
				}

			} else {

				// onPostExecute empties the lists.
				load_task_controller = 2;

			}

		} else {// errore
			load_task_controller = 1;
		}

	}

	/**
	 * Splits a list into copies of consecutive runs of L items; for example, 10 items with L 4
	 * gives sizes 4, 4 and 2, and an empty list gives no parts. L must be above zero or i never
	 * advances.
	 */
	static <T> List<List<T>> chopped(List<T> list, final int L) {

		List<List<T>> parts = new ArrayList<List<T>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList<T>(list.subList(i, Math.min(N, i + L))));
		}
		return parts;
	}

	/**
	 * Pages are appended to the pager without removing old ones, so the server path calls
	 * removeAll before this; the lawyer rows, by contrast, are rebuilt from scratch.
	 */
	public void fillUI() {

		// riempio la lista servizi
		if (staff_services.size() > 0) {

			if (services_pager_area.getVisibility() == View.GONE)
				services_pager_area.setVisibility(View.VISIBLE);

			// Four matches the four slots in the services page layout.
			List<List<String>> parts = chopped(staff_services, 4);

			for (int c = 0; c < parts.size(); c++) {

				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v = inflater.inflate(
						R.layout.staff_comuni_t1_services_pager, null);

				// case 1
				TextView n1 = (TextView) v.findViewById(R.id.serv1);
				ImageView ck1 = (ImageView) v.findViewById(R.id.ck_1);
				n1.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);
				// Slots beyond the part's size keep the layout's defaults; the last page for 10
				// services fills only slots 1 and 2.
				if (parts.get(c).size() > 0) {

					n1.setText(parts.get(c).get(0).toString());
					ck1.setVisibility(View.VISIBLE);

				}
				// case 2
				TextView n2 = (TextView) v.findViewById(R.id.serv2);
				ImageView ck2 = (ImageView) v.findViewById(R.id.ck_2);
				n2.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);

				if (parts.get(c).size() > 1) {

					n2.setText(parts.get(c).get(1).toString());
					ck2.setVisibility(View.VISIBLE);

				}
				// case 3
				TextView n3 = (TextView) v.findViewById(R.id.serv3);
				ImageView ck3 = (ImageView) v.findViewById(R.id.ck_3);
				n3.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);

				if (parts.get(c).size() > 2) {

					n3.setText(parts.get(c).get(2).toString());
					ck3.setVisibility(View.VISIBLE);

				}

				// case 4
				TextView n4 = (TextView) v.findViewById(R.id.serv4);
				ImageView ck4 = (ImageView) v.findViewById(R.id.ck_4);
				n4.setTypeface(Splash_t1.TAHOMA, Typeface.NORMAL);

				if (parts.get(c).size() > 3) {

					n4.setText(parts.get(c).get(3).toString());
					ck4.setVisibility(View.VISIBLE);

				}

				addView(v);

			}

			// The indicator is refreshed so its dots match the new page count.
			indicator.notifyDataSetChanged();

		} else {

			// With no services, the whole pager area is hidden.
			services_pager_area.setVisibility(View.GONE);

		}

		// riempio la lista dei laywer
		lista_dipendenti.removeAllViews();

		// The rows are built by calling the adapter's getView once per lawyer, with no recycled
		// view, and added to a plain LinearLayout inside the scroll view.
		if (staff_lawyer.size() != 0) {

			for (int h = 0; h < adp.getCount(); h++) {

				View item = adp.getView(h, null, null);
				// A final copy is needed so each click listener opens its own row's lawyer.
				final int position = h;
				item.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Lawyer law = adp.getItem(position);
						setIntentAndStart(law);
					}
				});

				lista_dipendenti.addView(item);

			}

		}

	}

	/**
	 * Inner, non-static task: it reads and writes the fragment's fields and views directly, and
	 * passes its result through load_task_controller rather than its return value.
	 */
	class CaricaStaff extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		/**
		 * The work is done by staffServerParsing on the background thread; the null result is
		 * unused.
		 */
		protected String doInBackground(String... args) {

			staffServerParsing();
			return null;

		}

		protected void onPostExecute(String file_url) {

			// getResources and the views need an attached fragment, so a late result after
			// detaching is dropped.
			if (isAdded()) {
				switch (load_task_controller) {
				// The lists and cache already shown are left as they were; only the spinner is
				// closed and a message shown.
				case 1: // errore nella richiesta o nel parsing
					sc.onRefreshComplete();
					Toast.makeText(ctx.getApplicationContext(),
							getResources().getString(R.string.server_error),
							Toast.LENGTH_SHORT).show();
					break;
				// An empty reply clears both lists, the pager pages and the rows, and shows the
				// error text.
				case 2: // lista vuota
					if (!error.isShown())
						error.setVisibility(View.VISIBLE);

					// rimuovo tutti i pattern views
					staff_services.clear();
					pagerAdapter.removeAll(mPager);
					staff_lawyer.clear();
					lista_dipendenti.removeAllViews();
					// Shows the local time of this reply, for example "Mon 3 Jun , 2024 04:05:06
					// PM" in the default locale.
					dateFormatter = new SimpleDateFormat(
							"EEE d MMM , yyyy hh:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());
					sub_header.setText(dateFormatter.format(new Date()));
					sc.onRefreshComplete();

					// salvo la lista su file
					if (staff_json != null
							&& !staff_json.equalsIgnoreCase("errore"))
						fm.writeToFile("lista_vuota", ctx
								.getApplicationContext().getFilesDir()
								+ "/"
								+ ctx.getApplicationContext().getPackageName()
								+ "/staff_cache/", "staff.json");

					indicator.notifyDataSetChanged();
					adp.notifyDataSetChanged();
					break;
				// The parsed data replaces the shown lists only here on the UI thread, after the
				// old pages are removed.
				case 3:
					if (error.isShown())
						error.setVisibility(View.GONE);

					// rimuovo tutti i pattern views prima di riempirla
					pagerAdapter.removeAll(mPager);
					staff_services.clear();
					staff_services.addAll(tmp_services);
					staff_lawyer.clear();
					staff_lawyer.addAll(tmp_lawyer);

					try {

						fillUI();

					} catch (Exception e) {
					}

					dateFormatter = new SimpleDateFormat(
							"EEE d MMM , yyyy hh:mm:ss a");
					dateFormatter.setLenient(false);
					dateFormatter.setTimeZone(TimeZone.getDefault());
					sub_header.setText(dateFormatter.format(new Date()));
					sc.onRefreshComplete();

					// salvo la lista su file
					if ((staff_lawyer.size() != 0 || staff_services.size() != 0)
							&& staff_json != null
							&& !staff_json.equalsIgnoreCase("errore"))
						fm.writeToFile(staff_json, ctx.getApplicationContext()
								.getFilesDir()
								+ "/"
								+ ctx.getApplicationContext().getPackageName()
								+ "/staff_cache/", "staff.json");

					break;
				}
			}

		}
	}
}
