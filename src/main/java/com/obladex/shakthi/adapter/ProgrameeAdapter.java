/*
 * Lists lineup programs by name and start hour. Unlike the Activity-based adapters it needs only a
 * Context to get its inflater. getView creates or reuses a programlineup_list_item row, caches its
 * two text views in a tagged ViewHolder, and setData fills them through the shared holder field.
 */
package com.obladex.shakthi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obladex.shakthi.R;
import com.obladex.shakthi.programminglineup.ProgramModel;

import java.util.ArrayList;

public class ProgrameeAdapter extends BaseAdapter {
    public Context context;
    public LayoutInflater inflater;
    ArrayList<ProgramModel> programList;
    /**
     * Points at the holder of the row being bound; setData depends on getView setting it first.
     */
    ViewHolder holder;

  public ProgrameeAdapter(Context context,
                          ArrayList<ProgramModel> programList) {

        this.context = context;
        this.programList = programList;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return programList.size();
    }

    @Override
    public ProgramModel getItem(int position) {
        return programList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are not used; every row returns 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.programlineup_list_item, null);

            // The program name and start hour go into the views that carry song title and song
            // duration ids in this layout.
            holder.txtProgramName = convertView.findViewById(R.id.songTitles_SongBar);
            holder.programTime = convertView.findViewById(R.id.songDuration_songBAr);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setData(position);

        return convertView;
    }

    void setData(int position) {
        ProgramModel programModel = getItem(position);
        holder.txtProgramName.setText(programModel.getProgramName());
        holder.programTime.setText(programModel.getProgramStartHour());
    }

    public static class ViewHolder {
        TextView txtProgramName,programTime;
    }


}
