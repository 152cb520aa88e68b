/*
 * Immutable holder of one name string, set in the constructor and read through getdName.
 */
package com.obladex.shakthi.model;

public class DialogModel {
    private String dName;

    public DialogModel(String dName) {
        this.dName = dName;
    }

    public String getdName() {
        return dName;
    }
}
