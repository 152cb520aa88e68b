/*
 * Binds news items to rows with an HTML title, read count, thumbnail and relative time, and opens
 * LoadPromoActivity with the tapped item. The news flag chosen at construction goes both into
 * TimeAgoUtil when the time is formatted and into the opening intent as its type extra. As in the
 * other adapters, getView points the shared holder at the row's cached views and setRowValues
 * fills them.
 */
package com.obladex.shakthi.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obladex.shakthi.LoadPromoActivity;
import com.obladex.shakthi.R;
import com.obladex.shakthi.model.NewsModel;
import com.obladex.shakthi.utils.TimeAgoUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {
    Activity activity;
    LayoutInflater layoutinflater;
    List<NewsModel> list;
    ViewHolder holder;
    /**
     * Stays false when the isRealted constructor is used; passed to TimeAgoUtil and sent as the
     * type extra.
     */
    boolean news;
    String catName;
    int isRealted = 0;

    public NewsListAdapter(Activity activity, List<NewsModel> list, String catName, int isRealted) {
        this.activity = activity;
        this.catName = catName;
        this.layoutinflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
        this.isRealted = isRealted;
    }

    public NewsListAdapter(Activity activity, List<NewsModel> list, String catName, boolean news) {
        this.activity = activity;
        this.catName = catName;
        // With a null activity the inflater stays null, so getView must not be called on such an
        // adapter.
        if (activity != null) {
            this.layoutinflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        this.list = list;
        this.news = news;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public NewsModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.row_news_list, null);
            holder.txtNewsTitle = convertView.findViewById(R.id.txtRnewsTitle);
            holder.txtTime = convertView.findViewById(R.id.txtTime);
            holder.imgNewsThumb = convertView.findViewById(R.id.imgNewsThumb);
            holder.txtCount = convertView.findViewById(R.id.txtReadCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setRowValues(position);

        // A new listener is set on every bind, so a recycled row opens the item at its current
        // position rather than the one it first showed.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, LoadPromoActivity.class);
                // Passes the whole NewsModel as an extra, which putExtra accepts only for
                // serializable or parcelable types.
                intent.putExtra("News", getItem(position));
                intent.putExtra("type", news);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

    void setRowValues(int position) {
        NewsModel newsModel = getItem(position);

        Spanned title;
        // From API 24 the flags form is used; older releases only have the one-argument fromHtml.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            title = Html.fromHtml(newsModel.getPost_title(), Html.FROM_HTML_MODE_LEGACY);
        } else {
            title = Html.fromHtml(newsModel.getPost_title());
        }

        holder.txtNewsTitle.setText(title);
        holder.txtCount.setText(newsModel.getReadCount());

        Picasso.get()
                .load(newsModel.getThumb_url())
                .placeholder(R.mipmap.bg_default_program)
                .error(R.mipmap.bg_default_program)
                .into(holder.imgNewsThumb);

        // The item's duration and the news flag go to TimeAgoUtil, and the string it returns
        // becomes the time label.
        holder.txtTime.setText(TimeAgoUtil.getTimeAgo(newsModel.getDuration(), activity, news));


    }


    public static class ViewHolder {
        TextView txtNewsTitle, txtTime, txtCount;
        ImageView imgNewsThumb;
    }
}
