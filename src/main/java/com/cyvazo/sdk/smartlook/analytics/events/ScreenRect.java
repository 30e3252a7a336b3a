package com.cyvazo.sdk.smartlook.analytics.events;

import android.graphics.Rect;

/**
 * A view's frame on screen in pixels: x and y of its top-left corner, w and h its size.
 */
public final class ScreenRect {
    public int x;
    public int y;
    public int w;
    public int h;

    public ScreenRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getW() {
        return this.w;
    }

    public final int getH() {
        return this.h;
    }

    public final Rect getRectangle() {
        return new Rect(this.x, this.y, this.x + this.w, this.y + this.h);
    }

    @Override
    public final String toString() {
        return "ScreenRect{x=" + this.x + ", y=" + this.y + ", w=" + this.w + ", h=" + this.h + '}';
    }
}
