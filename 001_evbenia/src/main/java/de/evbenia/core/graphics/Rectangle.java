/*
 * Mutable screen rectangle of four public ints; the empty constructor leaves all at zero.
 */
package de.evbenia.core.graphics;

/**
 * A rectangle on the screen.
 */
public class Rectangle {

	public int x, y, width, height;

	public Rectangle() {
	}

	public Rectangle(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
