/*
 * Feeds a list view with artist rows, each showing a name and a photo loaded by Picasso. getView
 * inflates or reuses a row, stores its views in the shared holder field, and setRowValues then
 * fills that holder from the item at the given position, so the two must run in that order.
 */
package com.obladex.shakthi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obladex.shakthi.R;
import com.obladex.shakthi.model.ArtistModel;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ArtistAdapter extends BaseAdapter {
    Activity activity;
    LayoutInflater layoutinflater;
    List<ArtistModel> list;
    /**
     * Holder of the row currently being bound; getView sets it before each setRowValues call.
     */
    ViewHolder holder;

    public ArtistAdapter(Activity activity, List<ArtistModel> list) {
        this.activity = activity;
        this.layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list = list;
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ArtistModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // All rows report disabled, so the list does not treat them as clickable or selectable.
        return false;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutinflater.inflate(R.layout.row_artist, null);
            holder.txtArtist = convertView.findViewById(R.id.txtArtist);
            holder.imgArtist = convertView.findViewById(R.id.imgArtist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setRowValues(position);
        return convertView;
    }

    void setRowValues(int position) {
        ArtistModel artistModel = getItem(position);
        holder.txtArtist.setText(artistModel.getArtistName());

        // The default artist icon shows while the image loads and also when the URL fails to load.
        Picasso.get()
                .load(artistModel.getImgUrl())
                .placeholder(R.mipmap.ic_default_artist)
                .error(R.mipmap.ic_default_artist)
                .into(holder.imgArtist);
    }


    public static class ViewHolder {
        TextView txtArtist;
        ImageView imgArtist;
    }
}
