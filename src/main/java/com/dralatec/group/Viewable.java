package com.dralatec.group;

import javax.microedition.lcdui.Graphics;

public interface Viewable {

	// {x, y, width, height} of the visible area
	int[] getBounds();

	// {background colour, tile width, tile height, map rows, map columns}
	int[] getCellInfo();

	int getOriginX();

	int getOriginY();

	void draw(Graphics g, int x, int y, int cell);
}
