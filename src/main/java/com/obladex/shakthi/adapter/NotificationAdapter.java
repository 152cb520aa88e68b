/*
 * Shows notifications as rows with a title and a description. getView inflates row_notification
 * when there is no view to recycle, keeps both text views in a tagged ViewHolder and points the
 * shared holder field at it; setData then copies the item's title and text through that holder.
 */
package com.obladex.shakthi.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obladex.shakthi.R;
import com.obladex.shakthi.model.NotificationModel;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    public Activity context;
    public LayoutInflater inflater;
    ArrayList<NotificationModel> notificationList;
    /**
     * Reused by every bind; valid only between getView setting it and setData using it.
     */
    ViewHolder holder;

    public NotificationAdapter(Activity context,
                               ArrayList<NotificationModel> notificationList) {

        this.context = context;
        this.notificationList = notificationList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public NotificationModel getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.row_notification, null);

            // The title view is found under the txtRCoverPerson id inside row_notification.
            holder.txtTitle = convertView.findViewById(R.id.txtRCoverPerson);
            holder.txtDes = convertView.findViewById(R.id.txtRdes);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Runs for both new and recycled rows, so a reused view never keeps the previous item's
        // text.
        setData(position);

        return convertView;
    }

    void setData(int position) {
        NotificationModel notificationModel = getItem(position);
        holder.txtTitle.setText(notificationModel.getNotificationTitle());
        holder.txtDes.setText(notificationModel.getNotification());
    }

    public static class ViewHolder {
        TextView txtTitle;
        TextView txtDes;
    }

}
