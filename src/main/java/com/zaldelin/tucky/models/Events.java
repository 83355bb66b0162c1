package com.zaldelin.tucky.models;

import com.zaldelin.tucky.models.enums.TemperatureColor;

/**
 * One timeline row filled by TimelineHelper and drawn by EventCell. Type 1 is a temperature part,
 * 2 a color transition or connection change, 3 a comment. The date is an ISO string in UTC.
 */
public class Events {

    // EventCell switches on the three colors, so none of them may stay null.
    public TemperatureColor eColor = TemperatureColor.UNDEFINE;
    public TemperatureColor ePreviousColor = TemperatureColor.UNDEFINE;
    public TemperatureColor eNextColor = TemperatureColor.UNDEFINE;

    private int type;
    private String date;
    private int pos;
    private String title;
    private String desc;
    private double value;
    private int color;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
