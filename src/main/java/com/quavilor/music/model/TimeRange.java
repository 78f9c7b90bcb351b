package com.quavilor.music.model;

public class TimeRange {
    public long startMillis;
    public long endMillis;
    public long lengthMillis;
}
