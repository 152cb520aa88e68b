/*
 * Immutable holder for one lineup entry built from server values. Hours and names stay as text.
 * Rating, following and follower fields and the cover image are stored, but getters exist only for
 * day index, day, id, name, hours and DJ.
 */
package com.obladex.shakthi.programminglineup;

/**
 * One program of the lineup. dayIndex is the 0-based position of its day in the server's list.
 */
public class ProgramModel {
    private int dayIndex;
    private String day;
    private int id;
    private String programName;
    /**
     * Kept as the server's text; nothing here parses or compares them.
     */
    private String programStartHour;
    private String programEndHour;
    private String coverImage;
    private String djName;
    /**
     * averageRating and the three follower fields below have no getter here.
     */
    private double averageRating;
    private int followingStatus;
    private int noOfFollowers;
    private String noOfFollowersDescription;

    /**
     * Twelve positional arguments, several of the same type, so swapping programStartHour and
     * programEndHour still compiles but mislabels the slot.
     */
    public ProgramModel(int dayIndex, String day, int id, String programName,
                        String programStartHour, String programEndHour, String coverImage,
                        String djName, double averageRating, int followingStatus,
                        int noOfFollowers, String noOfFollowersDescription) {
        this.dayIndex = dayIndex;
        this.day = day;
        this.id = id;
        this.programName = programName;
        this.programStartHour = programStartHour;
        this.programEndHour = programEndHour;
        this.coverImage = coverImage;
        this.djName = djName;
        this.averageRating = averageRating;
        this.followingStatus = followingStatus;
        this.noOfFollowers = noOfFollowers;
        this.noOfFollowersDescription = noOfFollowersDescription;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    public String getDay() {
        return day;
    }

    public int getId() {
        return id;
    }

    public String getProgramName() {
        return programName;
    }

    public String getProgramStartHour() {
        return programStartHour;
    }

    public String getProgramEndHour() {
        return programEndHour;
    }

    public String getDjName() {
        return djName;
    }
}
