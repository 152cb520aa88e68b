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
 * Rows come from filteredSongs, not from the list given to the superclass. It starts empty, so
 * nothing shows until the filter has filled it.
 */
public class ReqSongAdapter extends ArrayAdapter<ReqSong> implements Filterable {

    private final List<ReqSong> songList;
    public List<ReqSong> filteredSongs = new ArrayList<>();
    Context context;

    public ReqSongAdapter(Context context, List<ReqSong> songs) {
        super(context, 0, songs);
        this.songList = songs;
        this.context = context;
    }

    @Override
    public int getCount() {
        // The count follows the filtered list, so it is 0 before any filtering has run. getView
        // indexes the same list.
        return filteredSongs.size();
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new ReqSongFilter over the full list, so every query filters from the
        // complete set.
        return new ReqSongFilter(this, songList);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final ReqSong song = filteredSongs.get(position);

        // Inflate a new row view
        convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_song_name, parent,
                false);

        // Lookup view for data population
        TextView txtsongTitles = convertView.findViewById(R.id.txtsongTitles);

        // Populate the data into the template view using the data object
        txtsongTitles.setText(song.getSongTitle());

        // Return the completed view to render on screen
        return convertView;
    }

}
