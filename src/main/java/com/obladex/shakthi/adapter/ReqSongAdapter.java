package com.obladex.shakthi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.obladex.shakthi.R;
import com.obladex.shakthi.model.ReqSong;
import com.obladex.shakthi.model.ReqSongFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from filteredprograms, not from the list given to the superclass. It starts empty, so
 * nothing shows until the filter has filled it.
 */
public class ReqSongAdapter extends ArrayAdapter<ReqSong> implements Filterable {

    private final List<ReqSong> programmeList;
    public List<ReqSong> filteredprograms = new ArrayList<>();
    Context context;

    public ReqSongAdapter(Context context, List<ReqSong> programs) {
        super(context, 0, programs);
        this.programmeList = programs;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so it is 0 before any filtering has run. getView
        // indexes the same list.
        return filteredprograms.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new ReqSongFilter over the full list, so every query filters from the
        // complete set.
        return new ReqSongFilter(this, programmeList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ReqSong program = filteredprograms.get(position);

        // Inflate a new row view
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_song_name, parent,
                false);

        // Lookup view for data population
        TextView txtsongTitles = convertView.findViewById(R.id.txtsongTitles);

        // Populate the data into the template view using the data object
        txtsongTitles.setText(program.getSongTitle());

        // Return the completed view to render on screen
        return convertView;
    }

}
