package unnamed;

import javax.microedition.lcdui.Graphics;

/** A rectangle; as an actor's health bar it also holds max, value, shown minimum and length. */
public class Rect {

	public int x, y, w, h;
	public int max = 1, value, min;
	public boolean visible, flipped;

	public Rect(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	public void setMax(int max) {
		this.max = max > 0 ? max : 1;
		value = max;
		visible = true;
	}

	/** min: the least length shown while value > 0; len: the bar length in 2-pixel cells. */
	public void setRange(int min, int len) {
		this.min = min;
		w = len * 2;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** Draws the bar centred on cx, its top (or bottom when flipped) at y. */
	public void draw(Graphics g, int cx, int y) {
		int fill = value <= 0 ? 0 : Math.max(min * 2, w * value / max);
		int top = flipped ? y : y - h;
		g.setColor(0x400000);
		g.fillRect(cx - w / 2 - 1, top - 1, w + 2, h + 2);
		g.setColor(0xff2020);
		g.fillRect(cx - w / 2, top, Math.min(fill, w), h);
	}
}
