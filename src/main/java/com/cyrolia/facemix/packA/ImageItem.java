/*
 * Holds one list entry: an id, an image resource or URL, and a label.
 */
package com.cyrolia.facemix.packA;

public class ImageItem {
	public ImageItem() {}
	public int itemId = 0;
	public int imageResId = -1;
	public String imageUrl = "";
	public String label = "";
}
