/*
 * Shows a news feed as a list topped by a large header: on a first load the first feed entry
 * becomes the header image, title and age, and the other entries become list rows. setUI adds the
 * header view, clears earlier results and calls loadNewsList(true); the reply is turned into
 * NewsModel objects in newsList, and the adapter is either created on a first load or told to
 * refresh. Tapping the header image opens LoadPromoActivity for the header entry once it has been
 * loaded.
 */
package com.obladex.shakthi.fragments;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.obladex.shakthi.utils.CustomToast;
import com.obladex.shakthi.utils.TimeAgoUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends Fragment {

    View rootView;

    LinearLayout layoutLoading;
    private ImageView mImageView;
    private ListView mListView;
    ImageView imgShare, imgClose, imgGplus, imgTwitter, imgFbShare, imgEmail, imgSMS;
    TextView txtNewsHeader,txtNewsTime;
    View rootLayout;

    boolean loadingMore;
    NewsModel headerModel;
    /**
     * Backs the adapter, which is built over this same list, so adding to it and then notifying
     * the adapter updates the rows.
     */
    ArrayList<NewsModel> newsList = new ArrayList<>();
    int startIndex = 1;
    NewsListAdapter nAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_home_news, container, false);

        setUI();
        return rootView;
    }

    void setUI() {

        mListView = rootView.findViewById(R.id.layout_listview);
        // Inflated without a parent because the ListView lays out its header views itself.
        View header = LayoutInflater.from(getActivity()).inflate(R.layout.listview_header, null);
        mImageView = header.findViewById(R.id.layout_header_image);
        txtNewsHeader = header.findViewById(R.id.txtNewsHeader);
        txtNewsTime = header.findViewById(R.id.txtTime);
        // A TextView set to marquee ellipsizing scrolls only while selected.
        txtNewsHeader.setSelected(true);
        // The header takes list position 0, ahead of every adapter row.
        mListView.addHeaderView(header);

        layoutLoading = rootView.findViewById(R.id.layoutLoading);
        rootLayout = header.findViewById(R.id.layoutRoot);

        // A view made again (back from the back stack) loads the list anew, header item included.
        newsList.clear();
        headerModel = null;
        loadNewsList(true);

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the first reply find headerModel null and do nothing.
                if(headerModel != null){
                    Intent intent = new Intent(getActivity(), LoadPromoActivity.class);
                    intent.putExtra("News", headerModel);
                    intent.putExtra("type", true);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    void loadNewsList(final boolean isFirstLoad) {

            // The feed URL is the channel's stored news URL, falling back to the default feed URL
            // resource when none is stored.
            VolleyUtils.make_jArrRequest(Controller.getPrefVal(R.string.pref_channel_newsUrl, getActivity().getApplicationContext(),
                        getResources().getString(R.string.w_news_feed_url)), null, new VolleyResponseListener() {
            @Override
            public void onError(Object object) {
                // Errors only hide the loader; the list keeps whatever rows it already had.
                layoutLoading.setVisibility(View.GONE);
            }

            @Override
            public void onResponse(Object response) {
                try {
                    layoutLoading.setVisibility(View.GONE);
                    JSONArray jArray = (JSONArray) response;
                    NewsModel nModel;
                    // An empty array adds nothing and, on a first load, sets no adapter, so only
                    // the header view shows.
                    if (jArray.length() > 0) {
                        loadingMore = true;
                        startIndex = startIndex + 1;

                        // on the first load the first item becomes the header, not a list row
                        int firstRow = 0;
                        // headerModel is set only once per view. A later call with isFirstLoad true
                        // keeps the existing header and puts every item into the list.
                        if(isFirstLoad && jArray.length() > 0 && headerModel == null){
                            firstRow = 1;


                            JSONObject jData = jArray.getJSONObject(0);
                            JSONObject jImage = jData.getJSONObject("images");
                            JSONObject jTitle = jData.getJSONObject("title");

                            headerModel = new NewsModel(jData.getString("id"), jTitle.getString("rendered"), jData.getString("date"),
                                    jImage.getString("mini_tile_image"), jData.getString("link"), "", 2);
                        }

                        // Example: a first load of 5 items with no header yet makes item 0 the
                        // header and adds items 1 to 4; a call with isFirstLoad false adds all 5.
                        for (int i = firstRow; i < jArray.length(); i++) {
                            JSONObject jData = jArray.getJSONObject(i);
                            JSONObject jImg = jData.getJSONObject("images");
                            JSONObject jTitle = jData.getJSONObject("title");

                            nModel = new NewsModel(jData.getString("id"), jTitle.getString("rendered"), jData.getString("date"),
                                    jImg.getString("mini_tile_image"), jData.getString("link"), "", 2);

                            newsList.add(nModel);
                        }

                        // A first load attaches a new adapter over newsList; later loads only
                        // notify the existing one.
                        if (isFirstLoad) {
                            nAdapter = new NewsListAdapter(getActivity(), newsList, "Promo", true);
                            mListView.setAdapter(nAdapter);
                        } else {
                            notifyAdapter();
                        }

                        // The header views are filled only on a first load that set or kept a
                        // header.
                        if(headerModel != null && isFirstLoad){

                            Picasso.get().load(headerModel.getThumb_url()).placeholder(R.mipmap.ic_launcher).error(R.mipmap.ic_launcher).into(mImageView);

                            // The title is rendered HTML, so it is parsed into styled text rather
                            // than shown raw; the flags overload of Html.fromHtml exists only from
                            // API 24, and older versions use the one-argument form.
                            Spanned str = null;
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                str = Html.fromHtml(headerModel.getPost_title(), Html.FROM_HTML_MODE_LEGACY);
                            else
                                str = Html.fromHtml(headerModel.getPost_title());

                            txtNewsHeader.setText(str);
                            txtNewsTime.setText(TimeAgoUtil.getTimeAgo(headerModel.getDuration(), getActivity(),true));
                        }
                    }else{
                        loadingMore = false;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse error shows a toast; rows added before the failing item stay in
                    // newsList.
                    new CustomToast(getActivity(), "Could not load the news. Please try again.", "e");
                }
            }
        });
    }

    private void notifyAdapter() {
        // Posted to the UI thread so the ListView refresh happens there; nAdapter is null until a
        // first load has returned items.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (nAdapter != null)
                    nAdapter.notifyDataSetChanged();
            }
        });
    }

}
