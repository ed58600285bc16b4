/*
 * Shows a grid of products from a server JSON list, and keeps a copy on disk so the grid can fill
 * before the network answers. init reads the cached validation value and cached JSON, and
 * prodottiLocalParsing turns that JSON into productList and popup categories. If the device is
 * online, init then starts CaricaProdotti. Its background step, prodottiServerParsing, fetches and
 * parses into tmp and dynamic_cat and records an outcome code in vetrina_load_task_controller.
 * onPostExecute reads that code on the UI thread to swap in tmp, rebuild the category popup,
 * update the action-bar filter controls and rewrite both cache files. Pull-to-refresh and popup
 * choices reuse the same adapter, passing the chosen category title to its filter.
 */
package it.torletra.taranto.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Splash_t1;
import it.torletra.taranto.activities.Vetrina_t1_detail;
import it.torletra.taranto.adapters.ProductAdapter;
import it.torletra.taranto.models.Product;
import it.torletra.taranto.utils.ConnectionChecker;
import it.torletra.taranto.utils.FileManager;
import it.torletra.taranto.utils.JSONParser;
import it.torletra.taranto.widgets.AutoScrollingTextView;
import it.torletra.taranto.widgets.OnPopupItemClickListener;
import it.torletra.taranto.widgets.Popup;
import it.torletra.taranto.widgets.PopupItem;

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

/**
 * Built through newInstance, which supplies the action bar and the popup. The action bar's custom
 * view holds the filter button, the category spinner and the filter label, and the popup lists the
 * categories. onCreateView reads both, so they must be set before the view is created.
 */
public class Vetrina_t1_master extends Fragment {

    ActionBar abs;
    private PullToRefreshGridView grid;
    /**
     * Both flags are passed to PauseOnScrollListener, so image loading pauses while the grid
     * scrolls or flings.
     */
    private boolean pauseOnScroll = true;
    private boolean pauseOnFling = true;
    private ProductAdapter adp;
    /**
     * productList is handed to the adapter when it is created. After that the code only clears and
     * refills it and never assigns a new list.
     */
    private List<Product> productList = new ArrayList<Product>();
    // Products parsed by CaricaProdotti; onPostExecute moves them into productList on the UI thread.
    private List<Product> tmp = new ArrayList<Product>();
    private ProgressBar pb1;
    private TextView no_elem;
    CaricaProdotti vetrina_load_task;
    JSONParser vetrina_jsonParser = new JSONParser();

    String vetrina_json;

    Context context;

    JSONArray ris = null;

    Popup pp;
    PopupItem all;
    PopupItem cat;
    /**
     * Distinct non-empty categories in first-seen order. The popup ids are derived from positions
     * in this list, so its order fixes which id maps to which category.
     */
    private ArrayList<String> dynamic_cat = new ArrayList<String>();

    private ImageView show_pop_up;
    private ProgressBar cat_pb_vetrina;
    private TextView sub_header_grid;

    private ConnectionChecker ck;
    private FileManager fm;

    /**
     * Scratch fields that both parsing loops overwrite for each item. The server loop writes them
     * from the background thread.
     */
    String id;
    String name;
    String description;
    String price;
    String cover_preview_url;
    String cover_url;
    String category;
    String external_link;

    /**
     * Both cache files live under filesDir/packageName/vetrina_cache/. The validation file holds
     * the value sent with each request, and vetrina.json holds the last list received or a
     * sentinel string.
     */
    private File vetrina_validation_cache_file;
    private String validation_value_vetrina;
    private File vetrina_cache_file;
    private SimpleDateFormat dateFormatter;

    // 1 = server error, 2 = empty list, 3 = parsed successfully, 4 = not modified
    int vetrina_load_task_controller;
    private AutoScrollingTextView filter_selected;

    /**
     * Context, action bar and popup are stored straight on the new instance's fields, not in an
     * arguments bundle.
     */
    public static Vetrina_t1_master newInstance(Context ctx, ActionBar pAbs, Popup pMenu) {
        Vetrina_t1_master vetrina_t1_master = new Vetrina_t1_master();
        vetrina_t1_master.abs = pAbs;
        vetrina_t1_master.context = ctx;
        vetrina_t1_master.pp = pMenu;
        return vetrina_t1_master;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // If newInstance was given no context, the container's context is used, because everything
        // below needs one.
        if (context == null) {
            context = container.getContext();
        }

        ck = new ConnectionChecker(context.getApplicationContext());
        fm = new FileManager();

        View v = inflater.inflate(R.layout.vetrina_personalizzata_t1_activity_master, container, false);

        pb1 = (ProgressBar) v.findViewById(R.id.ProgressBar_personalizzata_t1_vetrina_master_pb);
        pb1.setIndeterminate(true);
        pb1.setVisibility(View.GONE);

        no_elem = (TextView) v.findViewById(R.id.TextView_personalizzata_t1_vetrina_master_no_elem);
        no_elem.setTypeface(Splash_t1.HELVETICA_BOLD);
        no_elem.setVisibility(View.GONE);

        // The filter button sits in the action bar's custom view. It stays invisible until a
        // category list has been built, and its selected state tracks whether the popup is open.
        show_pop_up = (ImageView) abs
                .getCustomView()
                .findViewById(
                        R.id.ImageView_personalizzata_t1_ab_filter_btn_vetrina);
        show_pop_up.setSelected(false);
        show_pop_up.setVisibility(View.INVISIBLE);
        // Each click flips the selected state and opens or closes the popup to match, so a second
        // click closes what the first opened.
        show_pop_up.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (show_pop_up.isSelected()) {
                    show_pop_up.setSelected(false);
                    pp.noShow();
                } else {
                    show_pop_up.setSelected(true);
                    pp.show(show_pop_up);
                }
            }
        });

        cat_pb_vetrina = (ProgressBar) abs
                .getCustomView()
                .findViewById(
                        R.id.ProgressBar_personalizzata_t1_ab_cat_pb_vetrina);
        cat_pb_vetrina.setIndeterminate(true);
        cat_pb_vetrina.setVisibility(View.INVISIBLE);


        filter_selected = (AutoScrollingTextView) abs.getCustomView().findViewById(R.id.AutoScrollingTextView_personalizzata_t1_ab_filter_selected_vetrina);
        filter_selected.setTypeface(Splash_t1.HELVETICA_REGULAR);


        grid = (PullToRefreshGridView) v.findViewById(R.id.PullToRefreshGridView_personalizzata_t1_vetrina_master_grid);
        grid.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        // When online, a refresh clears the adapter data, the filter label, the popup state and
        // the categories, then starts a new load. Offline, it only ends the pull animation so the
        // spinner does not hang.
        grid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                if (ck.isConnectingToInternet()) {
                    adp.resetData();
                    filter_selected.setText("");
                    show_pop_up.setSelected(false);
                    pp.noShow();
                    dynamic_cat.clear();
                    caricaProdotti();
                } else {
                    grid.onRefreshComplete();
                }
            }
        });

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The product is taken from the adapter by position, so after filtering the
                // position refers to the filtered items.
                Product e = adp.getItem(position);
                setIntentAndStart(e);
            }
        });

        adp = new ProductAdapter(productList, context.getApplicationContext());
        grid.setAdapter(adp);

        sub_header_grid = (TextView) grid.findViewById(R.id.pull_to_refresh_sub_text);
        sub_header_grid.setTypeface(Splash_t1.HELVETICA_REGULAR);

        pp.setOnItemClickListener(new OnPopupItemClickListener() {
            @Override
            public void onItemClick(final int itemId) {
                // Id 0 clears the filter with an empty string and shows the "all" label. Any other
                // id filters by the title of the popup item fetched with that id, and shows that
                // title upper-cased in the action bar.
                adp.resetData();

                switch (itemId) {
                    case 0:
                        adp.getFilter().filter("");
                        pp.noShow();
                        show_pop_up.setSelected(false);
                        filter_selected.setText(getResources().getString(R.string.all_item));
                        break;
                    default:
                        adp.getFilter().filter(pp.getItem(itemId).getTitleText());
                        pp.noShow();
                        show_pop_up.setSelected(false);
                        filter_selected.setText(pp.getItem(itemId).getTitleText().toUpperCase());
                        break;
                }
            }
        });

        init();

        return v;
    }

    private void setIntentAndStart(Product pProduct) {
        // The chosen product travels to the detail activity as an extra under the key
        // "product_item".
        Intent intent = new Intent(context.getApplicationContext(), Vetrina_t1_detail.class);
        intent.putExtra("product_item", pProduct);
        startActivity(intent);
    }

    /**
     * The validation value is loaded first because every request made by caricaProdotti sends it.
     * A missing file gives an empty string.
     */
    public void init() {
        vetrina_validation_cache_file = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/validation_vetrina.bin");

        if (!vetrina_validation_cache_file.exists()) {
            validation_value_vetrina = "";
        } else {
            validation_value_vetrina = fm.readJSONFromFile(vetrina_validation_cache_file);
        }

        vetrina_cache_file = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/vetrina.json");
        // With no cache and no connection, nothing loads: the grid stays empty and no_elem stays
        // hidden. With a cache, its items are shown at once, and a server load then runs if the
        // device is online.
        if (!vetrina_cache_file.exists()) {
            if (ck.isConnectingToInternet()) {
                caricaProdotti();
            }
        } else if (vetrina_cache_file.exists()) {
            prodottiLocalParsing();
            adp.notifyDataSetChanged();
            if (ck.isConnectingToInternet()) {
                caricaProdotti();
            }
        }
    }

    /**
     * A new task is created on each call, because an AsyncTask instance can execute only once.
     * Only the latest one is kept, which is the one onDestroy can cancel.
     */
    public void caricaProdotti() {
        vetrina_load_task = new CaricaProdotti();
        vetrina_load_task.execute("");
    }


    public void prodottiLocalParsing() {

        // The action-bar spinner shows while the cache is parsed and is hidden again at the end of
        // the success branch.
        cat_pb_vetrina.setVisibility(View.VISIBLE);

        vetrina_json = fm.readJSONFromFile(vetrina_cache_file);
        // A null read and the sentinel strings "sezione_vuota", "lista_vuota" and "errore" are treated as "no
        // data". The grid then shows the empty message and the filter controls are hidden.
        if (vetrina_json != null && !vetrina_json.equalsIgnoreCase("sezione_vuota") && !vetrina_json.equalsIgnoreCase("lista_vuota") && !vetrina_json.equalsIgnoreCase("errore")) {
            try {
                ris = new JSONArray(vetrina_json);
                if (ris != null) {
                    // A view built again for this instance reads the cache again, so the list is
                    // emptied first.
                    productList.clear();
                    for (int i = 0; i < ris.length(); i++) {
                        JSONObject nw = ris.getJSONObject(i);
                        id = nw.getString("id");
                        name = nw.getString("name");
                        description = nw.getString("description");
                        price = nw.getString("price");
                        cover_preview_url = nw.getString("cover_preview_url");
                        cover_url = nw.getString("cover_url");
                        category = nw.getString("category");
                        external_link = nw.getString("external_link");

                        Product d = new Product(id, name, description, price, cover_url, cover_preview_url, category, external_link);

                        if (!category.equalsIgnoreCase("")) {
                            String new_cat = category;
                            if (!dynamic_cat.contains(new_cat)) {
                                dynamic_cat.add(new_cat);
                            }
                        }
                        // Index i places each product in file order, since the list was emptied
                        // above.
                        productList.add(i, d);
                    }
                    // The popup gets "all" as id 0, then each category with its index plus 1, the
                    // same scheme that onPostExecute uses.
                    all = new PopupItem(0, getResources().getString(R.string.all_item), true);
                    pp.addItem(all);

                    for (int xx = 0; xx < dynamic_cat.size(); xx++) {
                        PopupItem pi = new PopupItem(xx + 1, dynamic_cat.get(xx), false);
                        pp.addItem(pi);
                    }

                    cat_pb_vetrina.setVisibility(View.INVISIBLE);
                    show_pop_up.setVisibility(View.VISIBLE);
                    filter_selected.setVisibility(View.VISIBLE);
                } else {
                    Log.d("vetrina_list : ", "null");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // For the "no data" case, the empty message is shown and every filter control is
            // hidden and cleared.
            no_elem.setVisibility(View.VISIBLE);
            cat_pb_vetrina.setVisibility(View.INVISIBLE);
            show_pop_up.setVisibility(View.INVISIBLE);
            filter_selected.setVisibility(View.INVISIBLE);
            filter_selected.setText("");
        }
    }

    /**
     * Runs on the background thread from doInBackground and touches no views; its outcome reaches
     * the UI only through tmp, dynamic_cat, vetrina_json and the controller code. A null reply and
     * "not-modified" both give code 4, and "errore" gives 1. Anything of three characters or fewer
     * gives 2, and a longer reply is parsed for 3, or 1 if parsing fails.
     */
    public void prodottiServerParsing() {
        // The parser is reset before each request. onPostExecute later reads the validation value
        // it holds from this request through getValidationValue.
        vetrina_jsonParser.resetParser();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The stored validation value goes with the request. A "not-modified" reply leaves the
        // shown products and the cache as they are.
        vetrina_json = vetrina_jsonParser.makeHttpRequest("http://platform.example/api/v1/YOUR_APP_ID/products", "GET", params, validation_value_vetrina);

        if (vetrina_json != null && !vetrina_json.equalsIgnoreCase("not-modified")) {
            if (vetrina_json != null && !vetrina_json.equalsIgnoreCase("errore")) {
                // The three-character threshold counts short replies as an empty list. For
                // example, "[]" has length 2 and so leads to code 2 without being parsed.
                if (vetrina_json.length() > 3) {
                    try {
                        ris = new JSONArray(vetrina_json);
                        if (ris != null) {
                            // tmp and dynamic_cat are cleared before refilling, so add(i, d)
                            // below works as an append in server order.
                            tmp.clear();
                            dynamic_cat.clear();
                            for (int i = 0; i < ris.length(); i++) {
                                // getString throws JSONException on a missing key, which stops the
                                // loop at that item and sets code 1. productList then keeps the
                                // products it showed.
                                JSONObject nw = ris.getJSONObject(i);
                                id = nw.getString("id");
                                name = nw.getString("name");
                                description = nw.getString("description");
                                price = nw.getString("price");
                                cover_preview_url = nw.getString("cover_preview_url");
                                cover_url = nw.getString("cover_url");
                                category = nw.getString("category");
                                external_link = nw.getString("external_link");

                                Product d = new Product(id, name, description, price, cover_url, cover_preview_url, category, external_link);

                                if (!category.equalsIgnoreCase("")) {
                                    String new_cat = category;
                                    if (!dynamic_cat.contains(new_cat)) {
                                        dynamic_cat.add(new_cat);
                                    }
                                }
                                tmp.add(i, d);
                            }
                            vetrina_load_task_controller = 3;
                        } else {
                            Log.d("product_LIST : ", "null");
                            vetrina_load_task_controller = 1;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        vetrina_load_task_controller = 1;
                    }
                } else {
                    vetrina_load_task_controller = 2;
                    // Categories are emptied so that the next popup rebuild starts from none.
                    dynamic_cat.clear();
                }

            } else {
                vetrina_load_task_controller = 1;
            }
        } else {
            vetrina_load_task_controller = 4;
        }
    }

    @Override
    public void onDestroy() {
        // FileManager removes its sharing directory, named after the package, when the fragment is
        // destroyed.
        fm.RemoveSharingDir(context.getPackageName());
        // A running task is cancelled with interruption. A cancelled AsyncTask does not call
        // onPostExecute, so it makes no late UI updates.
        if (vetrina_load_task != null) {
            if (vetrina_load_task.getStatus() == AsyncTask.Status.RUNNING) {
                vetrina_load_task.cancel(true);
            }
        }
        super.onDestroy();
    }

    @SuppressLint("SimpleDateFormat")
    class CaricaProdotti extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The large progress bar appears only when nothing is shown yet, so cached items stay
            // visible during a background refresh.
            if (productList.isEmpty()) {
                no_elem.setVisibility(View.GONE);
                pb1.setVisibility(View.VISIBLE);
            }
            // The spinner is switched on, and the filter button hidden, only if the spinner is not
            // already showing, for example when local parsing left it visible.
            if (!cat_pb_vetrina.isShown()) {
                show_pop_up.setVisibility(View.INVISIBLE);
                cat_pb_vetrina.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... args) {
            prodottiServerParsing();
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // The isAdded check keeps getResources and view updates from running after the
            // fragment has been detached.
            if (Vetrina_t1_master.this.isAdded()) {
                if (pb1.isShown()) {
                    pb1.setVisibility(View.GONE);
                }
                switch (vetrina_load_task_controller) {
                    // Nothing changed on the server, so the current products stay. Only the
                    // spinners and controls are settled, and the empty message appears if the list
                    // is empty.
                    case 4:
                        cat_pb_vetrina.setVisibility(View.INVISIBLE);
                        if (!productList.isEmpty()) {
                            show_pop_up.setVisibility(View.VISIBLE);
                            filter_selected.setVisibility(View.VISIBLE);
                        } else {
                            show_pop_up.setVisibility(View.INVISIBLE);
                            filter_selected.setVisibility(View.INVISIBLE);
                            filter_selected.setText("");
                        }
                        grid.onRefreshComplete();

                        if (productList.isEmpty()) {
                            no_elem.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 3:
                        // tmp is moved into productList only here on the UI thread, so the
                        // adapter's list never changes while the background parse is running.
                        productList.clear();
                        productList.addAll(tmp);
                        // Popup ids: 0 is "all", and each category gets its index in
                        // dynamic_cat plus 1. For example, the first category is id 1. The
                        // popup click handler relies on id 0 meaning "no filter". The popup
                        // is emptied first, so categories of an earlier load do not remain.
                        pp.removeAll();
                        all = new PopupItem(0, getResources().getString(R.string.all_item), true);
                        pp.addItem(all);

                        for (int xx = 0; xx < dynamic_cat.size(); xx++) {
                            PopupItem pi = new PopupItem(xx + 1, dynamic_cat.get(xx), false);
                            pp.addItem(pi);
                        }
                        cat_pb_vetrina.setVisibility(View.INVISIBLE);
                        if (!productList.isEmpty()) {
                            show_pop_up.setVisibility(View.VISIBLE);
                            filter_selected.setVisibility(View.VISIBLE);
                        } else {
                            show_pop_up.setVisibility(View.INVISIBLE);
                            filter_selected.setVisibility(View.INVISIBLE);
                            filter_selected.setText("");
                        }
                        if (no_elem.isShown()) {
                            no_elem.setVisibility(View.GONE);
                        }
                        // After a successful fetch, the pull-to-refresh sub header shows the
                        // current local time as the last update.
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                        dateFormatter.setTimeZone(TimeZone.getDefault());
                        sub_header_grid.setText(dateFormatter.format(new Date()));
                        grid.onRefreshComplete();
                        // The raw JSON is cached so the next init can show it offline. The
                        // parser's validation value is then stored so the next request can send
                        // it.
                        fm.writeJSONToFile(vetrina_json, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/", "vetrina.json");
                        validation_value_vetrina = vetrina_jsonParser.getValidationValue();
                        fm.writeJSONToFile(validation_value_vetrina, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/", "validation_vetrina.bin");
                        adp.notifyDataSetChanged();
                        break;
                    case 1:
                        cat_pb_vetrina.setVisibility(View.INVISIBLE);
                        if (!productList.isEmpty()) {
                            show_pop_up.setVisibility(View.VISIBLE);
                            filter_selected.setVisibility(View.VISIBLE);
                        } else {
                            show_pop_up.setVisibility(View.INVISIBLE);
                            filter_selected.setVisibility(View.INVISIBLE);
                            filter_selected.setText("");
                        }
                        grid.onRefreshComplete();
                        // The validation value is cleared and its file deleted, so the next
                        // request is sent with an empty value. The products shown before are kept.
                        validation_value_vetrina = "";
                        vetrina_validation_cache_file.delete();
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The empty result clears the list. The "lista_vuota" sentinel is cached
                        // so that prodottiLocalParsing shows the empty message on the next start.
                        productList.clear();
                        cat_pb_vetrina.setVisibility(View.INVISIBLE);
                        if (!productList.isEmpty()) {
                            show_pop_up.setVisibility(View.VISIBLE);
                            filter_selected.setVisibility(View.VISIBLE);
                        } else {
                            show_pop_up.setVisibility(View.INVISIBLE);
                            filter_selected.setVisibility(View.INVISIBLE);
                            filter_selected.setText("");
                        }
                        if (!no_elem.isShown()) {
                            no_elem.setVisibility(View.VISIBLE);
                        }
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                        dateFormatter.setTimeZone(TimeZone.getDefault());
                        sub_header_grid.setText(dateFormatter.format(new Date()));
                        grid.onRefreshComplete();
                        fm.writeJSONToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/", "vetrina.json");
                        // The validation value is saved here as well, so an unchanged empty list
                        // can later come back as "not-modified" (code 4).
                        validation_value_vetrina = vetrina_jsonParser.getValidationValue();
                        fm.writeJSONToFile(validation_value_vetrina, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/vetrina_cache/", "validation_vetrina.bin");
                        adp.notifyDataSetChanged();
                        break;

                }
            }
        }
    }
}
