package com.garsaza.SecondPhoneText;

/**
 * A hidden contact's notification options, stored per phone id. A "default" flag set means the
 * part comes from the app-wide defaults in AuthPrefFile.
 */
public class SpaTextNotification {

    private static final int[] ICONS = {R.drawable.notification_icon, R.drawable.notification_icon2,
            R.drawable.notification_icon3, R.drawable.notification_icon4, R.drawable.notification_icon5};

    public String phoneID;
    public boolean statusbar = true;
    public boolean statusbarDefaultIcon = true;
    public int statusbarIcon = 0;
    public boolean statusbarDefaultNotification = true;
    public boolean statusbarDefaultTicker = true;
    public String statusbarTicker = "";
    public boolean statusbarDefaultTitle = true;
    public String statusbarTitle = "";
    public boolean statusbarDefaultText = true;
    public String statusbarText = "";
    public boolean sound = true;
    public boolean vibrate = true;
    public boolean light = true;

    public SpaTextNotification(String phoneID) {
        this.phoneID = phoneID;
    }

    /** The drawable of icon choice 0 to 4; any other choice gives the first. */
    public static int getIcon(int statusbarIcon) {
        return (statusbarIcon >= 0 && statusbarIcon < ICONS.length) ? ICONS[statusbarIcon] : ICONS[0];
    }

    public static int getIconId(int statusbarIcon) {
        return getIcon(statusbarIcon);
    }
}
