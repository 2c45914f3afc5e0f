/*
 * Stand-in for the platform's REST repository internals (com.ixretia.platform).
 */
package com.ixretia.platform;

import java.util.Date;

/**
 * Selects a revision: by number (0 for any), else the one valid at a time (null for now).
 */
public class RevisionHolder {

    private final int number;

    private final Date dateTime;

    public RevisionHolder(int number, Date dateTime) {
        this.number = number;
        this.dateTime = dateTime;
    }

    public int getNumber() {
        return number;
    }

    public Date getDateTime() {
        return dateTime;
    }
}
