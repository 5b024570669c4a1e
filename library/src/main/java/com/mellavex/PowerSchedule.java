package com.mellavex;

import java.util.Date;

/**
 * Power on/off schedule. Type 1 is a one-off date, type 2 a daily hour and minute, type 3 a weekly
 * hour and minute on the days set in weeks.
 */
public class PowerSchedule {

    private int mType;
    private Date mDate;
    private int mHour;
    private int mMinute;
    private boolean[] mWeeks = new boolean[7];

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public int getHour() {
        return mHour;
    }

    public void setHour(int hour) {
        mHour = hour;
    }

    public int getMinute() {
        return mMinute;
    }

    public void setMinute(int minute) {
        mMinute = minute;
    }

    /**
     * @return one flag per weekday, index 0 to 6
     */
    public boolean[] getWeeks() {
        return mWeeks;
    }

    public void setWeeks(boolean[] weeks) {
        mWeeks = weeks;
    }
}
