/*
 * Holds one circle record, with one member's id, number and names, as string fields read only
 * through getters. Any key missing from the stored record leaves its field null, so every getter
 * may return null.
 */
package com.bratalia.newlocationtracking.Utils;

/** A circle as written under Circles/<uid>/<pin> and UsersInCircle/<pin>/<uid>. */
public class CircleModel {
    private String circlename;
    private String circlepin;
    private String circletype;
    private String userid;
    private String usercellnumber;
    private String userfirstname;
    private String userlastname;

    public String getCirclename() {
        return circlename;
    }

    public String getCirclepin() {
        return circlepin;
    }

    public String getCircletype() {
        return circletype;
    }

    public String getUserid() {
        return userid;
    }

    public String getUsercellnumber() {
        return usercellnumber;
    }

    public String getUserfirstname() {
        return userfirstname;
    }

    public String getUserlastname() {
        return userlastname;
    }
}
