/*
 * Holds a fixed pair of double coordinates, x and y, for the geo search methods.
 */
package com.synevex.sdk.cloudindexdb;

/**
 * 地理坐标点 (x, y)
 */
public class Point {

	private double x;

	private double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
