package com.ralderel.blelight.bean;

/**
 * A lamp in the list: online is 0 offline, 1 online, 2 connecting; onof is 1 when its light is
 * on; voice is 0 when the phone's media does not go to it.
 */
public class BleLight {
    private int _id;
    private String name;
    private String mac;
    private int online;
    private int onof;
    private int voice;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getOnof() {
        return onof;
    }

    public void setOnof(int onof) {
        this.onof = onof;
    }

    public int getVoice() {
        return voice;
    }

    public void setVoice(int voice) {
        this.voice = voice;
    }
}
