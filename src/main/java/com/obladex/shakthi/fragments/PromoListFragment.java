/*
 * Shows a paged list of promotion posts read from a JSON feed. The first post of the first page
 * becomes a banner header, and later pages are appended as the user scrolls to the bottom. setUI
 * adds the header view, starts the first load and installs the scroll listener. loadNewsList
 * requests the page numbered startIndex from the URL stored under listUrlPrefKey. A successful
 * page with posts advances startIndex and sets loadingMore; the scroll listener clears loadingMore
 * before it asks for the next page, which keeps repeated scroll callbacks from requesting the same
 * page twice. newsList collects the posts from every page and backs the adapter created on the
 * first load.
 */
package com.obladex.shakthi.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obladex.shakthi.Controller;
import com.obladex.shakthi.LoadPromoActivity;
import com.obladex.shakthi.R;
import com.obladex.shakthi.adapter.NewsListAdapter;
import com.obladex.shakthi.model.NewsModel;
import com.obladex.shakthi.myvolley.VolleyResponseListener;
import com.obladex.shakthi.myvolley.VolleyUtils;
import com.obladex.shakthi.utils.TimeAgoUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromoListFragment extends Fragment implements View.OnClickListener {
    View rootView;
    private ListView mListView;
    NewsListAdapter nAdapter;

    View rootLayout;
    LinearLayout layoutLoading;
    private ImageView mImageView;
    ImageView imgShare,
            imgEmail, imgSMS, imgClose, imgFbShare, imgTwitter, imgGplus;
    TextView txtNewsHeader, txtNewsTime;
    /**
     * The post shown in the banner. It is null until the first page is parsed, and clicking the
     * banner does nothing while it is null.
     */
    NewsModel headerModel;
    ArrayList<NewsModel> newsList = new ArrayList<>();
    /**
     * Page number, starting at 1, appended to the feed URL. It goes up by one after each page that
     * returns posts.
     */
    int startIndex = 1;
    /**
     * Set true once a page has loaded with posts. The scroll listener clears it before each
     * next-page request, so it works as a one-shot permit.
     */
    boolean loadingMore;
    public PromoListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home_news, container, false);
        setUI();
        return rootView;
    }

    void setUI() {
        mListView = rootView.findViewById(R.id.layout_listview);
        // Inflated without a parent because addHeaderView places it in the list.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.listview_header,
                null);


        mImageView = header.findViewById(R.id.layout_header_image);
        txtNewsHeader = header.findViewById(R.id.txtNewsHeader);
        txtNewsTime = header.findViewById(R.id.txtTime);
        // A TextView must be selected for a marquee to run when its layout sets ellipsize to
        // marquee.
        txtNewsHeader.setSelected(true);
        mListView.addHeaderView(header);


        layoutLoading = rootView.findViewById(R.id.layoutLoading);
        rootLayout = header.findViewById(R.id.layoutRoot);

        loadNewsList(true);
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (headerModel != null) {
                    Intent i = new Intent(getActivity(), LoadPromoActivity.class);
                    // The NewsModel travels as an intent extra, so it must be Serializable or
                    // Parcelable.
                    i.putExtra("News", headerModel);
                    getActivity().startActivity(i);
                }


            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires on every scroll callback while the last row, counting the header in
                // totalItemCount, is on screen. Clearing loadingMore first means only the first of
                // those callbacks sends a request.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (loadingMore) {
                        loadingMore = false;
                        layoutLoading.setVisibility(View.VISIBLE);
                        loadNewsList(false);
                    }

                }
            }
        });
    }

    // Preference holding the list URL; TopStoriesFragment names its own.
    protected int listUrlPrefKey() {
        return R.string.pref_channel_promotionUrl;
    }

    void loadNewsList(final boolean isFirstLoad) {
        // Fallback used when no URL is stored. The page number is appended straight after the
        // stored URL, so that URL must end where a page number can follow.
        String defaultUrl = "http://promo-api.example/api/?json=get_category_posts&category_slug=eventspromotions&include=title,thumbnail,date,url&page=";

        VolleyUtils.make_jObjRequest(
                new StringBuilder()
                        .append(Controller.getPrefVal(listUrlPrefKey(), getActivity().getApplicationContext(), defaultUrl))
                        .append(startIndex)
                        .toString(),
                null,
                new VolleyResponseListener() {
                    @Override
                    public void onError(Object message) {
                        // An error only hides the spinner. loadingMore stays false, so further
                        // scrolling sends no more requests.
                        layoutLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onResponse(Object response) {

                        try {
                            layoutLoading.setVisibility(View.GONE);
                            JSONObject Jobject = (JSONObject) response;
                            JSONArray Jarray = Jobject.getJSONArray("posts");
                            // A reply without a "posts" array throws before status is checked. A
                            // page counts only when status is "ok" and posts is non-empty;
                            // otherwise loadingMore is set false and nothing is added.
                            if (Jobject.getString("status").equals("ok") && Jarray.length() > 0) {
                                loadingMore = true;
                                // Example: after page 1 succeeds, startIndex goes from 1 to 2, so
                                // the next scroll request asks for page 2.
                                startIndex++;
                                int firstRow=0;
                                // Only the first post of the first page becomes the header, and
                                // only once. firstRow = 1 keeps that post out of the list rows.
                                if (isFirstLoad && Jarray.length()>0 && headerModel==null) {
                                    firstRow=1;
                                    JSONObject jPost = Jarray.getJSONObject(0);
                                    String thum_url="";
                                    // isNull is true for a missing key as well as for a JSON null,
                                    // and both fall back to the local resource URI, as a
                                    // thumbnail_images without "full" does. A "full" must have a
                                    // "url", or parsing throws.
                                    if (jPost.isNull("thumbnail_images") || jPost.getJSONObject("thumbnail_images").isNull("full")) {
                                        thum_url = String.valueOf(Uri.parse("android.resource://2131689474"));
                                    }else {
                                        JSONObject jThumbnail= jPost.getJSONObject("thumbnail_images");
                                        JSONObject jFull=jThumbnail.getJSONObject("full");
                                        thum_url=jFull.getString("url");
                                    }
                                        headerModel = new NewsModel(jPost.getString("id"), jPost.getString("title"), jPost.getString("date"),
                                                thum_url, jPost.getString("url"), "", 1);

                                }


                                // Starts at 1 when the first post became the header. Example: a
                                // first page of 10 posts gives the header plus 9 rows, while a
                                // later page of 10 posts adds all 10.
                                for (int start = firstRow;
                                     start < Jarray.length(); start++) {
                                    JSONObject jPost = Jarray.getJSONObject(start);
                                    String thum_url="";
                                    if (jPost.isNull("thumbnail_images") || jPost.getJSONObject("thumbnail_images").isNull("full")) {
                                        thum_url = String.valueOf(Uri.parse("android.resource://2131689474"));
                                    }else {
                                        JSONObject jThumbnail= jPost.getJSONObject("thumbnail_images");
                                        JSONObject jFull=jThumbnail.getJSONObject("full");
                                        thum_url=jFull.getString("url");
                                    }

                                    NewsModel nModel = new NewsModel(jPost.getString("id"), jPost.getString("title"), jPost.getString("date"),
                                            thum_url, jPost.getString("url"), "", 1);
                                    newsList.add(nModel);

                                }

                                // The adapter is created only on the first load, over newsList.
                                // Later pages add to that same list and only notify the adapter.
                                if (isFirstLoad) {

                                    nAdapter = new NewsListAdapter(getActivity(), newsList, "Promo",false);
                                    mListView.setAdapter(nAdapter);
                                }else {
                                    notifyAdapter();
                                }

                                if (headerModel != null && isFirstLoad) {

                                    Picasso.get()
                                            .load(headerModel.getThumb_url())
                                            .placeholder(R.mipmap.ic_launcher)
                                            .error(R.mipmap.ic_launcher)
                                            .into(mImageView);
                                    Spanned headerText = null;
                                    // Post titles are parsed as HTML before display. Platforms
                                    // below N take the single-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        headerText = Html.fromHtml(headerModel.getPost_title(), Html.FROM_HTML_MODE_LEGACY); // for 24 api and more
                                    } else {
                                        headerText = Html.fromHtml(headerModel.getPost_title());
                                    }
                                    txtNewsHeader.setText(headerText);
                                    txtNewsTime.setText(TimeAgoUtil.getTimeAgo(headerModel.getDuration(),
                                            getActivity(), false)
                                    );
                                }
                            } else {
                                loadingMore = false;
                            }
                        } catch (JSONException e) {
                            // A parse error partway through a page keeps any rows already added to
                            // newsList. If it happens after loadingMore was set, scrolling can
                            // still request the next page.
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Posts the change notice to the UI thread. When the fragment has no activity, the notice is
     * skipped, and rows added to newsList are not shown until a later refresh.
     */
    private void notifyAdapter() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(

                    new Runnable() {

                        @Override
                        public void run() {
                            if (nAdapter != null) nAdapter.notifyDataSetChanged();
                        }
                    });
        }
    }
    @Override
    public void onClick(View v) {

    }

}
