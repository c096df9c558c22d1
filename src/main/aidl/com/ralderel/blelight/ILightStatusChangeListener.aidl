package com.ralderel.blelight;

// The lamp's answers about its light.
interface ILightStatusChangeListener {
    void changeStatusFreq(int freq);
    void changeStatusLamp(String address, int onof);
    void changeModeARGB(int mode);
    void changeARGB(String argb);
    void get4FResponse(boolean isResponse);
}
