/*
 * Stand-in for the board's firmware: the monitor-app settings that its service keeps.
 */
package com.qzheng;

public class QZManager {

    private String mMonitorPackage;
    private boolean mLauncherFlag;
    private int mMonitorSeconds;

    public String getMonitorPackage() {
        return mMonitorPackage;
    }

    public void setMonitorPackage(String monitorPackage) {
        mMonitorPackage = monitorPackage;
    }

    public boolean getLauncherFlag() {
        return mLauncherFlag;
    }

    public void setLauncherFlag(boolean launcherFlag) {
        mLauncherFlag = launcherFlag;
    }

    public int getMonitorSeconds() {
        return mMonitorSeconds;
    }

    public void setMonitorSeconds(int monitorSeconds) {
        mMonitorSeconds = monitorSeconds;
    }
}
