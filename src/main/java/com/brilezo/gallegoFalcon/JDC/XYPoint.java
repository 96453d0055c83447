package com.brilezo.gallegoFalcon.JDC;

/**
 * Position of one finger on the board, in pixels.
 */
public class XYPoint {
	private final int x;
	private final int y;

	public XYPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
