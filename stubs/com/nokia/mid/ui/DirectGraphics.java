package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves.
 * GameCanvas only keeps the handle; it draws through the Graphics it wraps.
 */
public interface DirectGraphics {
}
