package com.obladex.shakthi.model;

/**
 * One page of the home pager: typeID 1 shows jString as text, typeID 2 parses it as a program JSON.
 */
public class PagerModel {
    private int id;
    private int typeID;
    private String jString;

    public PagerModel(int id, int typeID, String jString) {
        this.id = id;
        this.typeID = typeID;
        this.jString = jString;
    }

    public int getTypeID() {
        return typeID;
    }

    public String getjString() {
        return jString;
    }
}
