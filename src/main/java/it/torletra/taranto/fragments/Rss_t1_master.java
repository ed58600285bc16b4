/*
 * Shows news entries from a remote feed service in a fragment, with an action-bar popup that
 * filters by channel. When the view is created, it first shows cached data from files under the
 * app's files directory. It then starts AsyncTasks to download the channel list, the merged feed,
 * or a single channel's feed. Each task's doInBackground parses into a temporary list and sets an
 * int controller (1 for a failed request, 2 for an empty response, 3 for parsed data).
 * onPostExecute reads that controller on the UI thread to update the lists, adapters, popup and
 * cache files. A ViewSwitcher toggles between the merged list (child 0) and the single-channel
 * list (child 1). The instance must come from newInstance, because onCreateView relies on the
 * action bar and popup set there.
 */
package it.torletra.taranto.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;

import it.torletra.taranto.R;
import it.torletra.taranto.activities.Rss_t1_detail;
import it.torletra.taranto.adapters.RssAdapter;
import it.torletra.taranto.models.RssChannel;
import it.torletra.taranto.models.RssFeed;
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
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment keeps all loading state in fields, and the worker threads and the UI thread share
 * them. The parsing methods write these fields in doInBackground, and the tasks read them
 * afterwards in onPostExecute.
 */
public class Rss_t1_master extends Fragment {

    /**
     * Keys of each object in the channel JSON array, read by both channelLocalParsing and
     * channelServerParsing.
     */
    public static final String TAG_CAT_ID = "id";
    public static final String TAG_CAT_CHANNEL_NAME = "channel_name";
    public static final String TAG_CAT_FEED_URL = "feed_url";
    public static final String TAG_CAT_HTML_SUMMARY = "html_summary";

    /**
     * Keys of the merged feed response: a top-level object with TAG_FEED_SIZE and a
     * TAG_FEED_ARRAY_ENTRIES array whose objects carry the other keys.
     */
    public static final String TAG_FEED_TITLE = "title";
    public static final String TAG_FEED_CATEGORY = "category";
    public static final String TAG_FEED_URL = "url";
    public static final String TAG_FEED_PUBLISHED = "published";
    public static final String TAG_FEED_AUTHOR = "author";
    public static final String TAG_FEED_SUMMARY = "summary";
    public static final String TAG_FEED_CONTENT = "content";
    public static final String TAG_FEED_IMAGE = "image";
    public static final String TAG_FEED_SORT_DATE = "sort_date";
    public static final String TAG_FEED_ARRAY_ENTRIES = "entries";
    public static final String TAG_FEED_SIZE = "size";

    /**
     * Keys of a single-channel response. The category string is read once with TAG_SINGLE_CATEGORY
     * from the top-level object and shared by every entry; the other keys are read from each
     * object of the entries array.
     */
    public static final String TAG_SINGLE_TITLE = "title";
    public static final String TAG_SINGLE_CATEGORY = "title";
    public static final String TAG_SINGLE_URL = "url";
    public static final String TAG_SINGLE_PUBLISHED = "published";
    public static final String TAG_SINGLE_AUTHOR = "author";
    public static final String TAG_SINGLE_SUMMARY = "summary";
    public static final String TAG_SINGLE_CONTENT = "content";
    public static final String TAG_SINGLE_IMAGE = "image";
    public static final String TAG_SINGLE_ARRAY_ENTRIES = "entries";

    Context context;
    PullToRefreshListView list;
    RssAdapter adp_feed;
    RssAdapter adp_single_channel_feed;
    /**
     * Handed to adp_feed in onCreateView. CaricaFeed's onPostExecute clears or extends it and then
     * calls notifyDataSetChanged so the merged list redraws.
     */
    List<RssFeed> newsList = new ArrayList<RssFeed>();
    /**
     * Filled by feedServerParsing on the worker thread with one page of entries; CaricaFeed's
     * onPostExecute copies it into newsList.
     */
    List<RssFeed> tmp = new ArrayList<RssFeed>();
    /**
     * Backing list of adp_single_channel_feed, refilled either from the per-channel cache file or
     * from single_channel_tmp after a download.
     */
    List<RssFeed> single_channel_feed_list = new ArrayList<RssFeed>();
    List<RssFeed> single_channel_tmp = new ArrayList<RssFeed>();
    /**
     * Popup item ids are offset by one from this list: id 0 is the "all" item, and id n selects
     * channelList.get(n - 1).
     */
    List<RssChannel> channelList = new ArrayList<RssChannel>();
    // Channels parsed by CaricaChannel; onPostExecute moves them into channelList on the UI thread.
    List<RssChannel> channel_tmp = new ArrayList<RssChannel>();
    ActionBar abs;
    TextView no_elem;
    ProgressBar pb;
    ProgressBar cat_pb_rss;
    Popup pop_up_rss;
    ImageButton show_pop_up_rss;
    /**
     * Passed to PauseOnScrollListener so that image loading pauses while either list is scrolled
     * or flung.
     */
    boolean pauseOnScroll = true;
    boolean pauseOnFling = true;
    FileManager fm;
    ConnectionChecker ck;
    PopupItem all;
    PopupItem cat;
    AutoScrollingTextView filter_selected_rss;
    SimpleDateFormat dateFormatter;
    JSONParser jsonParser_cat = new JSONParser();
    JSONArray ris_cat = null;
    JSONParser jsonParser_feed = new JSONParser();
    JSONObject ris_feed = null;
    CaricaChannel cat_load_task;
    CaricaFeed feed_load_task;
    /**
     * Scratch fields the parsing loops overwrite for each entry before building an RssChannel or
     * RssFeed; only the last entry's values remain afterwards.
     */
    String cat_json, feed_json,
            id, channel_name, feed_url, html_summary;
    String
            title, category, url, published, author,
            summary, content, image, sort_date, size;
    /**
     * Result codes set by the server parsing methods and read by the matching task's
     * onPostExecute: 1 means the request failed or its JSON did not parse, 2 means a body of three
     * characters or fewer, and 3 means the temporary list was filled.
     */
    int cat_load_task_controller,
            feed_load_task_controller;
    RssChannel channel;
    RssFeed feed;
    /**
     * Paging cursor holding the sort_date of the last entry parsed, sent as last_read_date. An
     * empty string requests the first page; pull-down and the "all" filter reset it to that.
     */
    String data_ultimo_feed = "";
    PullToRefreshListView single_channel_list;
    CaricaSingleChannel single_channel_load_task;
    int single_channel_load_task_controller;
    JSONParser jsonParser_single_channel = new JSONParser();
    JSONObject ris_single_channel = null;
    String single_channel_json,
            single_channel_title,
            single_channel_category,
            single_channel_url,
            single_channel_published,
            single_channel_author,
            single_channel_summary,
            single_channel_content,
            single_channel_image;
    RssFeed single_channel_feeds;
    /**
     * Id of the channel last picked in the popup, reused when the single-channel list is pulled to
     * refresh.
     */
    String selected_channel_id;
    /**
     * True when no channels are available, whether from an empty cache or an empty server
     * response; clicks on the filter button are then ignored.
     */
    boolean no_cat = false;
    ViewSwitcher ws_list;
    /**
     * True during a pull-up, so that CaricaFeed appends the new page instead of replacing the
     * list.
     */
    boolean isRefreshingFrmBottom = false;
    TextView sub_header, sub_header_2;

    /**
     * Sets the fields that onCreateView reads. It dereferences abs and pop_up_rss without null
     * checks, so both must be non-null. context may be null, because onCreateView then falls back
     * to the container's context.
     */
    public static Rss_t1_master newInstance(Context ctx, ActionBar pAction, Popup pPop) {
        Rss_t1_master rss_t1_master = new Rss_t1_master();
        rss_t1_master.abs = pAction;
        rss_t1_master.context = ctx;
        rss_t1_master.pop_up_rss = pPop;
        return rss_t1_master;
    }

    /**
     * Builds both lists and their adapters, hooks the filter button and popup on the action bar's
     * custom view, wires the refresh and click listeners, and then loads the merged feed and the
     * channels.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rss_red04_t1_activity_master, container, false);

        if(context == null){
            context = container.getContext();
        }

        ck = new ConnectionChecker(context.getApplicationContext());

        fm = new FileManager();

        list = (PullToRefreshListView) v.findViewById(R.id.pullToRefresh_list);

        adp_feed = new RssAdapter(newsList, context.getApplicationContext());
        list.setAdapter(adp_feed);

        // The sub-text view lives inside the pull-to-refresh header. After each successful or
        // empty load, the tasks write the load time into it.
        sub_header = (TextView) list.findViewById(R.id.pull_to_refresh_sub_text);

        no_elem = (TextView) v.findViewById(R.id.no_elem);
        no_elem.setVisibility(View.GONE);

        // The action bar's custom view must contain the filter button, its progress bar and the
        // filter label. The button stays invisible until a CaricaChannel task finishes, and its
        // onPostExecute shows it.
        show_pop_up_rss = (ImageButton) abs.getCustomView().findViewById(R.id.img_btn_filter_rss);
        show_pop_up_rss.setSelected(false);
        show_pop_up_rss.setVisibility(View.INVISIBLE);
        cat_pb_rss = (ProgressBar) abs.getCustomView().findViewById(R.id.cat_pb_rss);
        cat_pb_rss.setIndeterminate(true);
        cat_pb_rss.setVisibility(View.INVISIBLE);
        filter_selected_rss = (AutoScrollingTextView) abs.getCustomView().findViewById(R.id.txt_filter_rss_selected);

        pb = (ProgressBar) v.findViewById(R.id.progressBar1);
        pb.setIndeterminate(true);
        pb.setVisibility(View.GONE);

        //viste lista singlo channel
        single_channel_list = (PullToRefreshListView) v.findViewById(R.id.single_channel_list);
        sub_header_2 = (TextView) single_channel_list.findViewById(R.id.pull_to_refresh_sub_text);

        adp_single_channel_feed = new RssAdapter(single_channel_feed_list, context.getApplicationContext());
        single_channel_list.setAdapter(adp_single_channel_feed);

        ws_list = (ViewSwitcher) v.findViewById(R.id.ws_list);
        // Starts on the merged list, child 0; the popup switches to child 1 when a single channel
        // is picked.
        ws_list.setDisplayedChild(0);

        //list feed
        list.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        // OnRefreshListener2 separates the two directions: pulling down reloads from the start,
        // and pulling up fetches the next page.
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {


            @Override
            public void onPullDownToRefresh(PullToRefreshBase refreshView) {
                // A pull-down closes the popup, resets the paging cursor so the first page
                // replaces the list, and reloads the channels as well. Offline, the refresh
                // indicator is stopped at once so it does not keep spinning.
                if(ck.isConnectingToInternet()){
                    pop_up_rss.noShow();
                    show_pop_up_rss.setSelected(false);
                    data_ultimo_feed = "";
                    isRefreshingFrmBottom = false;
                    tmp.clear();
                    caricaChannel();
                    caricaFeed();
                } else {
                    list.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase refreshView) {
                // Unlike pull-down, this keeps data_ultimo_feed, so the request carries the last
                // loaded sort_date and the resulting page is appended after the current entries.
                if(ck.isConnectingToInternet()){
                    pop_up_rss.noShow();
                    show_pop_up_rss.setSelected(false);
                    isRefreshingFrmBottom = true;
                    tmp.clear();
                    caricaFeed();
                } else {
                    list.onRefreshComplete();
                }
            }
        });

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The list view places the pull-to-refresh header at position 0, so adapter
                // indexes are one lower: tapping the first entry gives position 1, which reads
                // item 0.
                RssFeed e = adp_feed.getItem(position - 1);
                setIntentAndStart(e);
            }
        });

        // Single channel list
        single_channel_list.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling));
        // A single-direction listener: any pull reloads the selected channel and replaces its
        // entries.
        single_channel_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener <ListView>() {

            @Override

            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    caricaSingleChanelFeeds(selected_channel_id);
            }

        });

        single_channel_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The same header offset as the merged list applies here: adapter item = position
                // - 1.
                RssFeed e = adp_single_channel_feed.getItem(position - 1);
                setIntentAndStart(e);
            }

        });

        // This is the same button found above; the click toggles the popup and tracks whether it
        // is open through the button's selected state.
        show_pop_up_rss = (ImageButton) abs.getCustomView().findViewById(R.id.img_btn_filter_rss);
        show_pop_up_rss.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no channels, the popup would contain nothing to pick from, so the click
                // does nothing.
                if (!no_cat) {
                    if (v.isSelected()) {
                        v.setSelected(false);
                        pop_up_rss.noShow();
                    } else {
                        v.setSelected(true);
                        pop_up_rss.show(v);
                    }
                }
            }
        });

        pop_up_rss.setOnItemClickListener(new OnPopupItemClickListener() {

            @Override
            public void onItemClick(int itemId) {
                // Item 0 returns to the merged list; any other id shows the single-channel list.
                // For example, itemId 2 selects channelList.get(1), the second channel, matching
                // the ids xx + 1 given when the popup is filled.
                switch (itemId) {
                    case 0:
                        ws_list.setDisplayedChild(0);
                        pop_up_rss.noShow();
                        show_pop_up_rss.setSelected(false);
                        filter_selected_rss.setText(getResources().getString(R.string.all_item).toUpperCase());
                        // Resets paging so that the merged feed is fetched from the first page and
                        // replaces what is shown.
                        data_ultimo_feed = "";
                        isRefreshingFrmBottom = false;
                        caricaFeed();
                        break;

                    default:
                    	ws_list.setDisplayedChild(1);
                    	pop_up_rss.noShow();
                        show_pop_up_rss.setSelected(false);
                        filter_selected_rss.setText(pop_up_rss.getItem(itemId).getTitleText().toUpperCase());
                        // The previous channel's entries are cleared before loading, so they are
                        // not shown under the new label. An empty adapter also makes
                        // CaricaSingleChannel show the progress bar when no cache exists.
                        single_channel_feed_list.clear();
                        adp_single_channel_feed.notifyDataSetChanged();
                        selected_channel_id = channelList.get(itemId-1).getId();
                        initSingleChannel(selected_channel_id);
                        break;
                }
            }
        });

        // Each init method shows its cache first and starts its own AsyncTask only when a
        // connection is available.
        initFeed();
        initChannel();

        return v;

    }

    /**
     * Opens the detail activity with the whole RssFeed as the "feed_item" extra; that putExtra
     * call compiles only because RssFeed is Serializable or Parcelable.
     */
    private void setIntentAndStart(RssFeed pFeed) {
        Intent intent = new Intent(context.getApplicationContext(), Rss_t1_detail.class);
        intent.putExtra("feed_item", pFeed);
        startActivity(intent);
    }

    /**
     * All caches live under filesDir/<package name>/rss_cache/. When a cached channel file exists,
     * it fills the popup immediately, and a server load follows if online; without a cache and
     * without a connection, no request is made.
     */
    public void initChannel() {
        File f = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_channel.json");
        if (!f.exists()) {
            if(ck.isConnectingToInternet()){
                caricaChannel();
            }
        } else if (f.exists()) {
            channelLocalParsing();
            if(ck.isConnectingToInternet()){
                caricaChannel();
            }
        }
    }

    /**
     * The merged feed is cached as a serialized object file (rss_merged.obj), not as JSON. When
     * there is neither a cache nor a connection, the empty-state text is shown instead.
     */
    public void initFeed() {
        File f = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_merged.obj");
        if (!f.exists()) {
            if(ck.isConnectingToInternet()){
                caricaFeed();
            }else{
                no_elem.setVisibility(View.VISIBLE);
            }

        } else if (f.exists()) {
            // The cast relies on the file holding the List<RssFeed> written by writeObjToFile.
            // The cached entries go into newsList through the adapter, which is built on it. A
            // view built again for this instance reads the cache again, so the list is emptied
            // first, and the reload below starts from the first page as on a first start.
            List<RssFeed> cached = (ArrayList<RssFeed>) fm.readObjFromFile(f);
            newsList.clear();
            data_ultimo_feed = "";
            isRefreshingFrmBottom = false;
            // The bulk addAll is used only from HONEYCOMB_MR2 on; older versions add the entries
            // one at a time with the same result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
                adp_feed.addAll(cached);
            }else{
                for (RssFeed feed : cached) {
                    adp_feed.add(feed);
                }
            }

            adp_feed.notifyDataSetChanged();
            if(ck.isConnectingToInternet()){
                caricaFeed();
            }
        }
    }

    /**
     * Each channel has its own cache file named after its id; for example, id "7" uses
     * rss_single_channel_feeds_7.json. Cached entries are shown before the download replaces them.
     */
    public void initSingleChannel(String pChannelId) {
        File f = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_single_channel_feeds_"+pChannelId+".json");
        if (!f.exists()) {
            if(ck.isConnectingToInternet()){
                caricaSingleChanelFeeds(pChannelId);
            }
        } else if (f.exists()) {
            singleChannelFeedsLocalParsing(pChannelId);
            adp_single_channel_feed.notifyDataSetChanged();
            if(ck.isConnectingToInternet()){
                caricaSingleChanelFeeds(pChannelId);
            }
        }
    }

    /**
     * Each load creates a new task, because an AsyncTask instance can be executed only once. The
     * empty-string argument is ignored by doInBackground, and the field keeps the latest task so
     * onDestroy can cancel it.
     */
    public void caricaChannel() {
        cat_load_task = new CaricaChannel();
        cat_load_task.execute("");
    }

    public void caricaFeed() {
        feed_load_task = new CaricaFeed();
        feed_load_task.execute("");
    }

    public void caricaSingleChanelFeeds(String pChannelId) {
    	single_channel_load_task = new CaricaSingleChannel(pChannelId);
    	single_channel_load_task.execute("");
	}

    /**
     * Reads the cached channel JSON written by CaricaChannel, then fills the popup with item 0
     * ("all") followed by one item per channel, each with id index + 1.
     */
    public void channelLocalParsing() {
        cat_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_channel.json"));
        // The cache counts as empty when missing or equal to "sezione_vuota" or "lista_vuota" in any case; no_cat
        // then disables the filter.
        if (cat_json != null && !cat_json.equalsIgnoreCase("sezione_vuota") && !cat_json.equalsIgnoreCase("lista_vuota")) {

            try {

                // A missing key throws JSONException, which ends the loop; channels added before
                // the failure stay in channelList, but the popup items are not built.
                ris_cat = new JSONArray(cat_json);

                if (ris_cat != null) {
                    // looping through all channels
                    for (int i = 0; i < ris_cat.length(); i++) {
                        JSONObject nw = ris_cat.getJSONObject(i);

                        id = nw.getString(TAG_CAT_ID);
                        channel_name = nw.getString(TAG_CAT_CHANNEL_NAME);
                        feed_url = nw.getString(TAG_CAT_FEED_URL);
                        html_summary = nw.getString(TAG_CAT_HTML_SUMMARY);

                        channel = new RssChannel(id, channel_name, feed_url, html_summary);
                        channelList.add(i, channel);
                    }

                    all = new PopupItem(0, getResources().getString(R.string.all_item), false);
                    pop_up_rss.addItem(all);

                    for (int xx = 0; xx < channelList.size(); xx++) {
                        PopupItem pi = new PopupItem((xx+1), channelList.get(xx).getChannelName(), false);
                        pop_up_rss.addItem(pi);
                    }

                    no_cat = false;

                } else {
                    Log.d("cat_sedi_list : ", "null");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
        	no_cat = true;
        }
    }

    public void feedLocalParsing() {
        feed_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_merged.json"));
        if (feed_json != null && !feed_json.equalsIgnoreCase("sezione_vuota")) {

            try {

                ris_feed = new JSONObject(feed_json);

                if (ris_feed != null) {
                    size = ris_feed.getString(TAG_FEED_SIZE);
                    JSONArray entr = ris_feed.getJSONArray(TAG_FEED_ARRAY_ENTRIES);

                    // looping through all entries
                    for (int i = 0; i < entr.length(); i++) {
                        JSONObject nw = entr.getJSONObject(i);

                        title = nw.getString(TAG_FEED_TITLE);
                        category = nw.getString(TAG_FEED_CATEGORY);
                        url = nw.getString(TAG_FEED_URL);
                        published = nw.getString(TAG_FEED_PUBLISHED);
                        author = nw.getString(TAG_FEED_AUTHOR);
                        summary = nw.getString(TAG_FEED_SUMMARY);
                        content = nw.getString(TAG_FEED_CONTENT);
                        image = nw.getString(TAG_FEED_IMAGE);
                        sort_date = nw.getString(TAG_FEED_SORT_DATE);

                        feed = new RssFeed(title, category, url, published, author, summary, content, image, sort_date);
                        newsList.add(i, feed);
                    }

                    filter_selected_rss.setText(getResources().getString(R.string.all_item).toUpperCase());

                } else {
                    Log.d("gallery_list : ", "null");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
        	no_elem.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the cached entries of one channel to single_channel_feed_list; the caller then notifies
     * the adapter. Every entry gets the top-level category and an empty sort date.
     */
    public void singleChannelFeedsLocalParsing(String pChannelId) {
        single_channel_json = fm.readFromFile(new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_single_channel_feeds_"+pChannelId+".json"));
        // The file holds "lista_vuota" after the server reported no entries for that channel
        // (CaricaSingleChannel case 2); such a file is skipped and the list stays empty.
        if (single_channel_json != null && !single_channel_json.equalsIgnoreCase("sezione_vuota") && !single_channel_json.equalsIgnoreCase("lista_vuota")) {

            try {

                ris_single_channel = new JSONObject(single_channel_json);

                if (ris_single_channel != null) {
                    single_channel_category = ris_single_channel.getString(TAG_SINGLE_CATEGORY);
					
                    JSONArray entr = ris_single_channel.getJSONArray(TAG_SINGLE_ARRAY_ENTRIES);

                    // looping through all entries
                    for (int i = 0; i < entr.length(); i++) {
                        JSONObject nw = entr.getJSONObject(i);

                        single_channel_title = nw.getString(TAG_SINGLE_TITLE);
                        single_channel_url = nw.getString(TAG_SINGLE_URL);
                        single_channel_published = nw.getString(TAG_SINGLE_PUBLISHED);
                        single_channel_author = nw.getString(TAG_SINGLE_AUTHOR);
                        single_channel_summary = nw.getString(TAG_SINGLE_SUMMARY);
                        single_channel_content = nw.getString(TAG_SINGLE_CONTENT);
                        single_channel_image = nw.getString(TAG_SINGLE_IMAGE);

                        single_channel_feeds = new RssFeed(single_channel_title, single_channel_category, single_channel_url, single_channel_published, single_channel_author, single_channel_summary, single_channel_content, single_channel_image, "");
                        single_channel_feed_list.add(i, single_channel_feeds);
                    }

                } else {
                    Log.d("gallery_list : ", "null");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs on the CaricaChannel worker thread. It only fills channel_tmp and
     * cat_load_task_controller; channelList, the popup and the cache are updated in onPostExecute.
     */
    public void channelServerParsing() {
        // Runs on the CaricaChannel worker thread; the parser instance is reused across requests
        // and reset before each one.
        jsonParser_cat.resetParser();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        cat_json = jsonParser_cat.makeHttpRequest(
                "http://www.feedplatform.example/api/v1/YOUR_APP_ID/feed_channels/", "GET",
                params);
        // A null response or the literal "errore" counts as a failed request, code 1.
        if (cat_json != null && !cat_json.equalsIgnoreCase("errore")) {
            // A body of three characters or fewer counts as an empty result rather than an error.
            // For example, "[]" has length 2, which gives code 2.
            if (cat_json.length() > 3) {

                Log.d("cat_list JSON: ", "> " + cat_json);

                try {

                    ris_cat = new JSONArray(cat_json);

                    if (ris_cat != null) {
                        // The temporary list is cleared only once a valid array has been parsed,
                        // so a failed request leaves the previous contents untouched.
                        channel_tmp.clear();

                        // looping through all channels
                        for (int i = 0; i < ris_cat.length(); i++) {
                            JSONObject nw = ris_cat.getJSONObject(i);

                            id = nw.getString(TAG_CAT_ID);
                            channel_name = nw.getString(TAG_CAT_CHANNEL_NAME);
                            feed_url = nw.getString(TAG_CAT_FEED_URL);
                            html_summary = nw.getString(TAG_CAT_HTML_SUMMARY);

                            channel = new RssChannel(id, channel_name, feed_url, html_summary);
                            channel_tmp.add(i, channel);
                        }

                        no_cat = false;

                        cat_load_task_controller = 3;

                    } else {
                        Log.d("cat_LIST : ", "null");
                        cat_load_task_controller = 1;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    cat_load_task_controller = 1;
                }

            } else {
                cat_load_task_controller = 2;
                // The server reported no channels, so the filter is disabled; onPostExecute empties
                // the list.
                no_cat = true;

            }
        } else {
            cat_load_task_controller = 1;
        }
    }

    /**
     * Runs on the CaricaFeed worker thread. It sends the paging cursor as last_read_date, and an
     * empty cursor asks for the first page.
     */
    public void feedServerParsing() {
        jsonParser_feed.resetParser();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("last_read_date", data_ultimo_feed));
        feed_json = jsonParser_feed.makeHttpRequest(
                "http://www.feedplatform.example/api/v1/YOUR_APP_ID/feed_channels/merge", "GET",
                params);
        if (feed_json != null && !feed_json.equalsIgnoreCase("errore")) { 
            // The same three-character threshold as the channel request: a shorter body gives code
            // 2.
            if (feed_json.length() > 3) {

                Log.d("sedi_list JSON: ", "> " + feed_json);

                try {

                    ris_feed = new JSONObject(feed_json);

                    if (ris_feed != null) {

                    	// Parsed into tmp; onPostExecute moves the entries into the adapter's list
                    	// on the UI thread.
                    	tmp.clear();
						
                        size = ris_feed.getString(TAG_FEED_SIZE);
                        JSONArray entr = ris_feed.getJSONArray(TAG_FEED_ARRAY_ENTRIES);

                        // looping through all entries
                        for (int i = 0; i < entr.length(); i++) {
                            JSONObject nw = entr.getJSONObject(i);

                            title = nw.getString(TAG_FEED_TITLE);
                            category = nw.getString(TAG_FEED_CATEGORY);
                            url = nw.getString(TAG_FEED_URL);
                            published = nw.getString(TAG_FEED_PUBLISHED);
                            author = nw.getString(TAG_FEED_AUTHOR);
                            summary = nw.getString(TAG_FEED_SUMMARY);
                            content = nw.getString(TAG_FEED_CONTENT);
                            image = nw.getString(TAG_FEED_IMAGE);
                            sort_date = nw.getString(TAG_FEED_SORT_DATE);

                            // Overwritten for every entry, so after the loop it holds the last
                            // entry's sort_date, which becomes last_read_date on the next request.
                            // An empty entries array leaves the cursor unchanged.
                            data_ultimo_feed = sort_date;

                            feed = new RssFeed(title, category, url, published, author, summary, content, image, sort_date);
                            
                            tmp.add(feed);
                        }

                        feed_load_task_controller = 3;

                    } else {
                        Log.d("sedi_LIST : ", "null");
                        feed_load_task_controller = 1;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    feed_load_task_controller = 1;
                }

            } else {
                feed_load_task_controller = 2;
            }
        } else {
            feed_load_task_controller = 1;
        }
    }

	/**
	 * Runs on the CaricaSingleChannel worker thread. The channel id is appended to the request
	 * path, and no query parameters are sent.
	 */
	public void singleChannelsFeedServerParsing(String pChannelId) {
        jsonParser_single_channel.resetParser();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        single_channel_json = jsonParser_single_channel.makeHttpRequest(
                "http://www.feedplatform.example/api/v1/YOUR_APP_ID/feed_channels/" + pChannelId, "GET",
                params);
        if (single_channel_json != null && !single_channel_json.equalsIgnoreCase("errore")) { 
            // As with the other requests, three characters or fewer gives code 2.
            if (single_channel_json.length() > 3) {

                Log.d("sedi_list JSON: ", "> " + single_channel_json);

                try {

                	ris_single_channel = new JSONObject(single_channel_json);

                    if (ris_single_channel != null) {
                    	
                    	// Parsed into single_channel_tmp; onPostExecute moves the entries into the
                    	// adapter's list on the UI thread, so a failed request keeps those shown.
                    	single_channel_tmp.clear();
                    	
                    	single_channel_category = ris_single_channel.getString(TAG_SINGLE_CATEGORY);
                        JSONArray entr = ris_single_channel.getJSONArray(TAG_SINGLE_ARRAY_ENTRIES);

                        // looping through all entries
                        for (int i = 0; i < entr.length(); i++) {
                            JSONObject nw = entr.getJSONObject(i);

                            single_channel_title = nw.getString(TAG_SINGLE_TITLE);
                            single_channel_url = nw.getString(TAG_SINGLE_URL);
                            single_channel_published = nw.getString(TAG_SINGLE_PUBLISHED);
                            single_channel_author = nw.getString(TAG_SINGLE_AUTHOR);
                            single_channel_summary = nw.getString(TAG_SINGLE_SUMMARY);
                            single_channel_content = nw.getString(TAG_SINGLE_CONTENT);
                            single_channel_image = nw.getString(TAG_SINGLE_IMAGE);

                            single_channel_feeds = new RssFeed(single_channel_title, single_channel_category, single_channel_url, single_channel_published, single_channel_author, single_channel_summary, single_channel_content, single_channel_image, "");
                            single_channel_tmp.add(i, single_channel_feeds);
                        }

                        single_channel_load_task_controller = 3;

                    } else {
                        Log.d("sedi_LIST : ", "null");
                        single_channel_load_task_controller = 1;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    single_channel_load_task_controller = 1;
                }

            } else {
            	single_channel_load_task_controller = 2;
            }
        } else {
        	single_channel_load_task_controller = 1;
        }
    }

    /**
     * Cancels the channel and feed tasks if they are still running. cancel(true) interrupts the
     * worker thread, and a cancelled AsyncTask calls onCancelled instead of onPostExecute, so no
     * view is touched afterwards.
     */
    @Override
    public void onDestroy() {

        if (cat_load_task != null && cat_load_task.getStatus() == AsyncTask.Status.RUNNING) {
            cat_load_task.cancel(true);
        }

        if (feed_load_task != null && feed_load_task.getStatus() == AsyncTask.Status.RUNNING) {
            feed_load_task.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keeps the channel id it was started with, so its result is cached under that id even if
     * another channel is picked while it runs.
     */
    class CaricaSingleChannel extends AsyncTask<String, String, String> {
        
    	String channel_id;
    	
    	public CaricaSingleChannel(String pChannelId) {
			channel_id = pChannelId;
		}

		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The central progress bar appears only when the list is empty; a refresh of a visible
            // list relies on the pull-to-refresh indicator instead.
            if (adp_single_channel_feed.isEmpty()) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        protected String doInBackground(String... args) {
            singleChannelsFeedServerParsing(channel_id);
            return null;
        }

        protected void onPostExecute(String file_url) {
            // getResources on a fragment that is no longer attached throws IllegalStateException,
            // so the result is dropped in that case.
            if (isAdded()) {

                if (pb.getVisibility() == View.VISIBLE) {
                    pb.setVisibility(View.GONE);
                }

                // On code 1 the current entries stay and a toast reports the error. Code 2 caches
                // the "lista_vuota" marker and empties the list. Code 3 caches the raw JSON and
                // replaces the list with the parsed entries.
                switch (single_channel_load_task_controller) {
                    case 1:
                    	single_channel_list.onRefreshComplete();
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        // The timestamp shows day name, day, month, a comma, year and 12-hour time
                        // with an AM/PM marker, in the default time zone and locale.
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                		dateFormatter.setTimeZone(TimeZone.getDefault());
                		sub_header_2.setText(dateFormatter.format(new Date()));
                        fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/", "rss_single_channel_feeds_"+channel_id+".json");
                        single_channel_list.onRefreshComplete();
                        single_channel_feed_list.clear();
                        adp_single_channel_feed.notifyDataSetChanged();

                        break;

                    case 3:
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                		dateFormatter.setTimeZone(TimeZone.getDefault());
                		sub_header_2.setText(dateFormatter.format(new Date()));
                        fm.writeToFile(single_channel_json, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/", "rss_single_channel_feeds_"+channel_id+".json");
                        single_channel_list.onRefreshComplete();
                        single_channel_feed_list.clear();
                        single_channel_feed_list.addAll(single_channel_tmp);
                        adp_single_channel_feed.notifyDataSetChanged();
                        break;

                }
            }
        }

    }

    /**
     * Loads one page of the merged feed; whether that page replaces or extends newsList depends on
     * isRefreshingFrmBottom.
     */
    class CaricaFeed extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The central progress bar appears only when the merged list is empty, as on a first
            // start without a cache.
            if (adp_feed.isEmpty()) {
                pb.setVisibility(View.VISIBLE);
            }
        }

        protected String doInBackground(String... args) {
            feedServerParsing();
            return null;
        }

        protected void onPostExecute(String file_url) {
            if (isAdded()) {

                if (pb.getVisibility() == View.VISIBLE) {
                    pb.setVisibility(View.GONE);
                }

                switch (feed_load_task_controller) {
                    case 1:
                        // On error, the list and its cache stay as they were, so the last loaded
                        // entries remain visible.
                        list.onRefreshComplete();
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        break;
                    // An empty response empties the list, shows the empty-state text, deletes
                    // rss_merged.obj so that initFeed finds no cache on the next start, and clears
                    // the filter label.
                    case 2:
                    	if (!no_elem.isShown()) {
							no_elem.setVisibility(View.VISIBLE);
						}
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                		dateFormatter.setTimeZone(TimeZone.getDefault());
                		sub_header.setText(dateFormatter.format(new Date()));
                        list.onRefreshComplete();
                        newsList.clear();
                        File f = new File(context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/rss_merged.obj");
                        if (f.exists()) {
                            f.delete();
                        }
                        adp_feed.notifyDataSetChanged();

                        filter_selected_rss.setText("");
                        break;

                    case 3:
                    	if (no_elem.isShown()) {
							no_elem.setVisibility(View.GONE);
						}
                        dateFormatter = new SimpleDateFormat("EEE d MMM , yyyy hh:mm:ss a");
                        dateFormatter.setLenient(false);
                		dateFormatter.setTimeZone(TimeZone.getDefault());
                		sub_header.setText(dateFormatter.format(new Date()));
                        list.onRefreshComplete();
                        // On a pull-up the existing entries stay and the new ones go after them;
                        // otherwise they are replaced.
                        if (!isRefreshingFrmBottom) {
                            newsList.clear();
                        }
                        newsList.addAll(tmp);
                        // The whole list is cached after the append, not just the new page,
                        // because initFeed restores the list from this file.
                        fm.writeObjToFile(newsList, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/", "rss_merged.obj");
                        adp_feed.notifyDataSetChanged();

                        filter_selected_rss.setText(getResources().getString(R.string.all_item).toUpperCase());
                        break;

                }
            }
        }

    }
    
    /**
     * While channels load, the filter button is hidden and its progress bar is shown in its place.
     */
    class CaricaChannel extends AsyncTask<String, String, String> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            show_pop_up_rss.setVisibility(View.INVISIBLE);
            cat_pb_rss.setVisibility(View.VISIBLE);
        }

        protected String doInBackground(String... args) {
            channelServerParsing();
            return null;
        }

        protected void onPostExecute(String file_url) {
                // These two calls run before the isAdded check, so the button reappears after
                // every outcome, including an error.
                cat_pb_rss.setVisibility(View.GONE);
                show_pop_up_rss.setVisibility(View.VISIBLE);
            if (isAdded()) {
                switch (cat_load_task_controller) {
                    case 1:
                        // On error, channelList and the popup keep their previous contents.
                        Toast.makeText(context.getApplicationContext(), getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                    	// The server has no channels: the list and the popup are emptied and the
                    	// empty state is cached for the next launch.
                    	channelList.clear();
                    	pop_up_rss.removeAll();
                    	no_cat = true;
                    	 fm.writeToFile("lista_vuota", context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/", "rss_channel.json");
                        break;
                    case 3:
                    	// The parsed channels replace the old ones, and the popup is rebuilt from
                    	// scratch with ids 0 for "all" and xx + 1 for each channel, so ids keep
                    	// matching channelList indexes.
                    	channelList.clear();
                    	channelList.addAll(channel_tmp);
                    	pop_up_rss.removeAll();
                    	all = new PopupItem(0, getResources().getString(R.string.all_item), false);
                    	pop_up_rss.addItem(all);
                        for (int xx = 0; xx < channelList.size(); xx++) {
                            PopupItem pi = new PopupItem((xx+1), channelList.get(xx).getChannelName(), false);
                            pop_up_rss.addItem(pi);
                        }
                        no_cat = false;
                        // The raw response text is cached as rss_channel.json, which
                        // channelLocalParsing reads on the next start.
                        fm.writeToFile(cat_json, context.getApplicationContext().getFilesDir() + "/" + context.getApplicationContext().getPackageName() + "/rss_cache/", "rss_channel.json");
                        break;
                }
            }
        }

    }

}
