/*
 * android.widget.Filter runs performFiltering on a worker thread and publishResults on the main
 * thread. The worker side matches a lowercase copy of the typed text against each title. The
 * main-thread side swaps the kept list into the adapter's filteredSongs and refreshes the adapter.
 * songList itself is never changed, so clearing the text brings back every song.
 */
package com.obladex.shakthi.model;

import android.widget.Filter;

import com.obladex.shakthi.adapter.ReqSongAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Keeps the songs whose title contains the typed text (case-insensitive; empty text keeps all)
 * and publishes them into the adapter's filteredSongs.
 */
public class ReqSongFilter extends Filter {
    private final ReqSongAdapter adapter;
    /**
     * Held by reference, so changes made to this list later are seen on the next filtering pass.
     */
    private final List<ReqSong> songList;

    public ReqSongFilter(ReqSongAdapter adapter, List<ReqSong> songList) {
        this.adapter = adapter;
        this.songList = songList;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        List<ReqSong> kept = new ArrayList<>();
        // Locale.ROOT keeps case-folding the same whatever the device locale; "LOVE" becomes
        // "love" and matches "Lovely Day".
        String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
        // Loops over a copy taken at the start, so changes to songList while this worker-thread
        // loop runs do not affect it.
        for (ReqSong song : new ArrayList<>(songList)) {
            String title = song.getSongTitle();
            if (typed.isEmpty()
                    || (title != null && title.toLowerCase(Locale.ROOT).contains(typed))) {
                kept.add(song);
            }
        }
        FilterResults results = new FilterResults();
        results.values = kept;
        results.count = kept.size();
        return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Falls back to an empty list, so the adapter never receives null.
        adapter.filteredSongs = results.values == null
                ? new ArrayList<ReqSong>() : (List<ReqSong>) results.values;
        adapter.notifyDataSetChanged();
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        // An AutoCompleteTextView puts this text in the field when a suggestion is picked.
        if (resultValue instanceof ReqSong) {
            return ((ReqSong) resultValue).getSongTitle();
        }
        return super.convertResultToString(resultValue);
    }
}
