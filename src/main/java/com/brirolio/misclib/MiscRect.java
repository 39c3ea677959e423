package com.brirolio.misclib;

/**
 * Screen rectangle in px, decoded by MiscView.placeview (-1 centres or stretches).
 */
public class MiscRect {
    public int x, y, l, h;

    public MiscRect(int x, int y, int l, int h) {
        this.x = x;
        this.y = y;
        this.l = l;
        this.h = h;
    }
}
