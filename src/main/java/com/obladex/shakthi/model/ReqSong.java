/*
 * Immutable holder of one song title, the value ReqSongFilter matches typed text against.
 */
package com.obladex.shakthi.model;

public class ReqSong {
    private String songTitle;

    public ReqSong(String songTitle) {
        this.songTitle = songTitle;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
