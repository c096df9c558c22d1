package com.ralderel.blelight.bean;

/**
 * A row of the timer screen: its icon resource, title, the text it shows, and icon_switch 1 when
 * the row is on.
 */
public class Timer {
    private int icon;
    private String title;
    private String show;
    private int icon_switch;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShow() {
        return show;
    }

    public void setShow(String show) {
        this.show = show;
    }

    public int getIcon_switch() {
        return icon_switch;
    }

    public void setIcon_switch(int icon_switch) {
        this.icon_switch = icon_switch;
    }
}
