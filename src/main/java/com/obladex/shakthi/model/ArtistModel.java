/*
 * Immutable holder of one artist's id, name and image URL; only the name and URL have getters.
 */
package com.obladex.shakthi.model;

public class ArtistModel {
    /**
     * Stored but with no getter here.
     */
    private int id;
    private String artistName;
    private String imgUrl;

    public ArtistModel(int id, String artistName, String imgUrl) {
        this.id = id;
        this.artistName = artistName;
        this.imgUrl = imgUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getImgUrl() {
        return imgUrl;
    }
}
