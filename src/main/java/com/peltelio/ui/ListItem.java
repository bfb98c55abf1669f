/*
 * Holds one list row as parsed from the server fields: label, key, declared image size, image file
 * length and alternate key. The image starts null and is set later by ItemCanvas.assignImages,
 * which uses the file length to find the item's bytes.
 */
package com.peltelio.ui;

import javax.microedition.lcdui.Image;

public class ListItem {
	
	private int index;
	private String label;
	private String key;
	private int width;
	private int height;
	private int fileLength;
	private String altKey;
	
	/**
	 * Stays null when the image is missing, oversized or cut short; paint then uses the font
	 * height for the row.
	 */
	private Image image = null;
	
	public ListItem(int index, String label, String key, int width, int height, int fileLength, String altKey) {
		super();
		this.index = index;
		this.label = label;
		this.key = key;
		this.width = width;
		this.height = height;
		this.fileLength = fileLength;
		this.altKey = altKey;
	}
	
	public int getIndex() {
		return index;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getKey() {
		return key;
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	public int getFileLength() {
		return fileLength;
	}
	public String getAltKey() {
		return altKey;
	}
	public Image getImage() {
		return image;
	}
	public void setImage(Image image) {
		this.image = image;
	}
	
}
