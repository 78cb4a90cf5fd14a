// Stand-in for the Nokia UI API's DirectGraphics: the game keeps one per frame and calls none of it.
package com.nokia.mid.ui;

public interface DirectGraphics {
}
