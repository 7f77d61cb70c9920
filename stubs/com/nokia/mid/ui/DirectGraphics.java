/*
 * Stand-in for the Nokia UI API's DirectGraphics: only fillTriangle, drawn through the MIDP
 * Graphics it wraps. MIDP has no alpha, so an ARGB colour with alpha 0 draws nothing and any
 * other alpha draws opaque.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * A class here, whereas the Nokia UI API declares DirectGraphics as an interface obtained through
 * DirectUtils.
 */
public class DirectGraphics {

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        if ((argbColor >>> 24) == 0) {
            return;
        }
        int previous = graphics.getColor();
        graphics.setColor(argbColor & 0xffffff);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(previous);
    }
}
