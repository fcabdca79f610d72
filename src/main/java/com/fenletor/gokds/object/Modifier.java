/*
 * Collects modifier text for one dish line, keyed by round and seq, as a comma-joined name plus a
 * count of the names joined.
 */
package com.fenletor.gokds.object;

import android.text.TextUtils;

public class Modifier extends ListItem {

    String id;
    String name = "";
    int noOfModifiers = 0;
    int seq;
    int round;
    Ticket ticket;

    public Modifier(String name, int seq, int round) {
        this.name = name;
        this.seq = seq;
        this.round = round;
        // Builds an id such as r2s5 for round 2, seq 5; Ticket.replace compares these ids to skip
        // modifier rows already present.
        this.id = "r" + round + "s" + seq;
        this.noOfModifiers = 1;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Joins with a comma only when text already exists, so "Salt" then "Ice" gives "Salt, Ice"
     * with a count of 2.
     */
    public void addName(String newName) {
        if (!TextUtils.isEmpty(name)) name += ", ";
        name += newName;
        noOfModifiers++;
    }


    public int getSeq() {
        return seq;
    }

    public int getRound() {
        return round;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public int getNoOfModifiers() {
        return noOfModifiers;
    }

}
