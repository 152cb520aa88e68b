/*
 * Shows a dialog listing the artists of the current song, with song and album text and a cover
 * image. showDialog builds a new Dialog, wires an ArtistAdapter to this object's own artists list
 * and then calls setValues. setValues copies the caller's list into artists and redraws, so the
 * adapter always reads that copy. refreshList either shows the dialog or updates it. setValues
 * needs the views and adapter that only showDialog creates, which is why refreshList routes the
 * first call through showDialog.
 */
package com.obladex.shakthi.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obladex.shakthi.R;
import com.obladex.shakthi.adapter.ArtistAdapter;
import com.obladex.shakthi.model.ArtistModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The current song's artists (ArtistAdapter rows), with the song, the album and its cover. The
 * dialog keeps its own copy of the list, so the caller may clear and refill its own.
 */
public class ArtistPopupDialog {
    /**
     * These fields stay null until showDialog has passed its activity check.
     */
    Activity activity;
    Dialog dialog;
    TextView txtSong, txtAlbum;
    ImageView imgAlbum;
    ArtistAdapter adapter;
    /**
     * Final and shared with the adapter: setValues changes it in place, so the adapter keeps
     * pointing at the same list.
     */
    final ArrayList<ArtistModel> artists = new ArrayList<>();

    public ArtistPopupDialog(Activity activity) {
        this.activity = activity;
    }

    public void showDialog(ArrayList<ArtistModel> artistList, String song, String album, String albumImageUrl) {
        // When the activity is gone or closing, nothing is built and dialog stays null, so a later
        // refreshList tries showDialog again.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Every call builds a fresh Dialog and replaces the field; an earlier instance is not
        // dismissed here.
        dialog = new Dialog(activity);
        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_artist_popup);
        dialog.setCancelable(true);
        txtSong = dialog.findViewById(R.id.txtPopupSong);
        txtAlbum = dialog.findViewById(R.id.txtPopupAlbum);
        imgAlbum = dialog.findViewById(R.id.imgAlbumCover);
        // The adapter gets this object's artists list, not the caller's artistList.
        adapter = new ArtistAdapter(activity, artists);
        ((ListView) dialog.findViewById(R.id.lstArtists)).setAdapter(adapter);
        dialog.findViewById(R.id.txtPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        setValues(artistList, song, album, albumImageUrl);
        dialog.show();
    }

    /** Updates the dialog in place; shows it first if it was never shown. A closed dialog is not reopened. */
    public void refreshList(ArrayList<ArtistModel> artistList, String song, String album, String albumImageUrl) {
        // dialog is null only until a showDialog call gets past its activity check; after that
        // every call updates the existing dialog.
        if (dialog == null) {
            showDialog(artistList, song, album, albumImageUrl);
        } else {
            setValues(artistList, song, album, albumImageUrl);
        }
    }

    void setValues(ArrayList<ArtistModel> artistList, String song, String album, String albumImageUrl) {
        // The list is copied rather than kept, so later changes to the caller's list do not reach
        // the adapter. A null artistList leaves the dialog with no artists.
        artists.clear();
        if (artistList != null) {
            artists.addAll(artistList);
        }
        // The adapter must be told after the in-place change, or the ListView keeps drawing the
        // old rows.
        adapter.notifyDataSetChanged();
        txtSong.setText(song);
        txtAlbum.setText(album);
        // A blank URL, for example "  ", counts as missing and shows the default image directly
        // without starting a load.
        if (albumImageUrl == null || albumImageUrl.trim().isEmpty()) {
            imgAlbum.setImageResource(R.mipmap.bg_default_program);
        } else {
            // The default image also stands in while loading and when the load fails, so the cover
            // is never left empty.
            Picasso.get().load(albumImageUrl)
                    .placeholder(R.mipmap.bg_default_program)
                    .error(R.mipmap.bg_default_program)
                    .into(imgAlbum);
        }
    }
}
