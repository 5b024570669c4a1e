/*
 * Stand-in for the board's firmware: a power-on or power-off schedule. Type 1 is a one-off time,
 * type 2 a daily hour and minute, type 3 a weekly hour and minute with a weekday mask.
 */
package com.qzheng;

import java.util.Date;

public class Schedule {

    private final byte mType;
    private int mHour;
    private int mMinute;
    private byte mWeekdays;
    private Date mPowerOnTime;

    public Schedule(byte type) {
        mType = type;
    }

    public byte getType() {
        return mType;
    }

    public boolean setHour(int hour) {
        if (hour < 0 || hour > 23) {
            return false;
        }
        mHour = hour;
        return true;
    }

    public int getHour() {
        return mHour;
    }

    public boolean setMinute(int minute) {
        if (minute < 0 || minute > 59) {
            return false;
        }
        mMinute = minute;
        return true;
    }

    public int getMinute() {
        return mMinute;
    }

    /** Bit 0 to bit 6 each stand for one weekday; at least one must be set. */
    public boolean setWeekdays(byte weekdays) {
        if (weekdays <= 0) {
            return false;
        }
        mWeekdays = weekdays;
        return true;
    }

    public byte getWeekdays() {
        return mWeekdays;
    }

    public boolean setPowerOnTime(Date time) {
        if (time == null || time.getTime() <= System.currentTimeMillis()) {
            return false;
        }
        mPowerOnTime = time;
        return true;
    }

    public Date getPowerOnTime() {
        return mPowerOnTime;
    }
}
