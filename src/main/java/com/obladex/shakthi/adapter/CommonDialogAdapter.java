/*
 * Lists DialogModel names as single-text rows for a dialog. getView inflates row_covering_person
 * only when no recycled view is given, caches its text view in a ViewHolder tag and points the
 * shared holder field at it, and setData writes the item's name through that holder.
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
import com.obladex.shakthi.model.DialogModel;

import java.util.ArrayList;

public class CommonDialogAdapter extends BaseAdapter {
    public Activity context;
    public LayoutInflater inflater;
    ArrayList<DialogModel> list_Person;
    /**
     * Set by getView just before setData reads it; setData alone would write into whichever row
     * was bound last.
     */
    ViewHolder holder;

    public CommonDialogAdapter(Activity context,
                               ArrayList<DialogModel> list_Person) {

        this.context = context;
        this.list_Person = list_Person;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list_Person.size();
    }

    @Override
    public DialogModel getItem(int position) {
        return list_Person.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated without a parent, so the parent's layout params are not applied to the
            // row's root.
            convertView = inflater.inflate(R.layout.row_covering_person, null);

            holder.txtCoverPerson = convertView.findViewById(R.id.txtRCoverPerson);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setData(position);

        return convertView;
    }

    void setData(int position) {
        DialogModel dialogModel = getItem(position);
        holder.txtCoverPerson.setText(dialogModel.getdName());

    }

    public static class ViewHolder {
        TextView txtCoverPerson;
    }

}
