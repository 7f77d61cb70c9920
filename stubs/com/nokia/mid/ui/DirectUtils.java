/*
 * Stand-in for the Nokia UI API's DirectUtils (no package on the registries serves it):
 * only the member the game calls, handing the MIDP Graphics to a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
