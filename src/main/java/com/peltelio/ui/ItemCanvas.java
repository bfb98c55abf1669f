/*
 * Abstract paged list screen that fetches its items in two HTTP steps and draws them as rows with
 * optional images. reload sends a text request with action, image type and page number. onShow
 * then parses the returned fields into ListItems and starts a binary request for image_url. A
 * second onShow slices the concatenated image bytes into the items. The state field records which
 * step the loader callback belongs to, and both steps share one ProgressScreen as halves of its
 * scale. Key handling moves the selection and scroll window, or changes page by reloading.
 */
package com.peltelio.ui;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.FCMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class ItemCanvas
extends Canvas
implements ScreenListener, CommandListener {
	
	protected FCMIDlet midlet;
	
	protected Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
	protected Command backCommand = new Command("back", Command.BACK, 1);
	
	protected boolean hasNextPage = false;
	protected int itemWidth = 0;
	protected int itemHeight = 0;
	
	protected Vector items = new Vector();
	
	/**
	 * Sent as "pg"; the left and right keys change it and call reload.
	 */
	protected int pageNumber = 0;
	
	protected HttpLoader loader = null;
	
	protected String title;
	
	protected ProgressScreen progressScreen = null;
	
	/**
	 * 0 while the text request runs, 1 while the image request runs, -1 when idle; onShow and
	 * onHide branch on it.
	 */
	protected int state = -1;
	
	private String action;
	private String alias;
	
	/**
	 * startPage and pageStep are final, so they must be assigned here; the other index fields are
	 * reset again by reload.
	 */
	public ItemCanvas(FCMIDlet midlet, String action, String alias) {
		
		this.startPage = 0;
		this.pageStep = 1;
		this.params = null;
		
		this.selectedIndex = 0;
		this.topIndex = 0;
		this.lastIndex = 0;
		
		
		this.midlet = midlet;
		
		this.action = action;
		this.alias = alias;
		
	}
	
	/**
	 * Pushes this screen and then calls reload, which starts the first request.
	 */
	protected void setup() {
		
		midlet.getScreenManager().pushScreen(this, false);
		
		this.addCommand(backCommand);
		this.addCommand(mainMenuCommand);
		this.setCommandListener(this);
		
		reload();		
		
	}
	
	/**
	 * When the MIDlet's dirty flag is set, the list is reloaded once on becoming visible and the
	 * flag is cleared.
	 */
	protected void showNotify() {
		if(this.midlet.dirty) {
			reload();
			this.midlet.dirty = false;
		}
	}
	
	/**
	 * Clears selection and items, then builds fresh parameters. prepareItems runs before the
	 * request starts.
	 */
	public void reload() {
		
		selectedIndex = 0;
		topIndex = 0;
		lastIndex = 0;
		
		items.removeAllElements();
		
		params = new QueryBuilder();
		params.addAliasedParam("action", action, alias);
		params.addParam("image_type",(String) midlet.getSetting("image-type"));
		params.addParam("pg", Integer.toString(pageNumber));
		
		prepareItems();
		
		// The loader's callback reads state, so it is set before the loader is created.
		state = 0;
		
		progressScreen = new ProgressScreen(midlet, title, "please wait...");
		// Segment 1 of 2 in text mode: the text reply fills the first half of the progress bar.
		loader = new HttpLoader((String) midlet.getSetting("url-base"), params, this, progressScreen, 1, 2, true);
	}
	
	public abstract void onPageLoaded();
	
	public abstract void onSelectItem(String label);
	
	protected abstract void prepareItems();
	
	protected abstract void onEmpty();
	
	protected abstract ListItem createItem(int index, String label, String key, int width, int height, int fileLength, String altKey);

	/**
	 * A failed text step pops back to this screen and shows error code 3. A failed image step only
	 * pops the top screen, so the items show without images.
	 */
	public void onHide() {
		
		if(state == 0) {
			midlet.getScreenManager().popUntil(this, false);
			midlet.showErrorCode(3);
		}
		else if(state == 1) {
			midlet.getScreenManager().popScreen(true);
			this.repaint();
		}
		
	}

	/**
	 * After the text step, a positive item_count starts the image step as segment 2 of 2 in binary
	 * mode; otherwise onEmpty runs. After the image step the images are attached and state returns
	 * to -1.
	 */
	public void onShow() {
		
		if(state == 0) {
			if(parseItems() > 0) {
				state = 1;
				loader = new HttpLoader(loader.getParam("image_url"), null, this, progressScreen, 2, 2, false);
			}
			else {
				this.onEmpty();
				midlet.getScreenManager().popScreen(true);
				this.repaint();
			}
		}
		else if(state == 1) {
			assignImages();
			state = -1;
			midlet.getScreenManager().popScreen(true);			
			this.repaint();
		}
		
	}
	
	/**
	 * Returns item_count as sent, even when some entries are skipped. An entry is added only when
	 * item, key, image_width, image_height and file_length exist for that index; alt_key is
	 * optional. Unparsable numbers become 0.
	 */
	protected int parseItems() {
		int itemCount = 0;
		
		if(loader.hasParam("item_count")) {
			
			itemCount = Utils.parseIntOr(loader.getParam("item_count"),0);
			
			this.itemWidth = Utils.parseIntOr(loader.getParam("width"),0);
			this.itemHeight = Utils.parseIntOr(loader.getParam("height"),0);
			
			// A next page exists only when has_next_page is present and parses to a nonzero
			// number.
			this.hasNextPage = loader.hasParam("has_next_page") && Utils.parseIntOr(loader.getParam("has_next_page"),0) != 0;
			
			for(int i = 0; i < itemCount; i++) {
				
				String item = "item" + Integer.toString(i);
				
				if(loader.hasParam(item)) {
					String index = Integer.toString(i);
					String key = "key" + index;
					String iw = "image_width" + index;
					String ih = "image_height" + index;
					String fl = "file_length" + index;
					String ak = "alt_key" + index;
					
					if(loader.hasParam(key) && loader.hasParam(iw) && loader.hasParam(ih) && loader.hasParam(fl)) {
						items.addElement(createItem(i,
								loader.getParam(item),
								loader.getParam(key),
								Utils.parseIntOr(loader.getParam(iw),0),
								Utils.parseIntOr(loader.getParam(ih),0),
								Utils.parseIntOr(loader.getParam(fl),0),
								loader.getParam(ak)));
					}
				}
				
			}
		}
		
		return itemCount;
		
	}
	
	/**
	 * Treats the image data as the files of the listed items laid end to end, in list order.
	 */
	protected void assignImages() {
		int bytePos = 0;

		byte[] imageCache = loader.getData();
		if(imageCache == null) return;
		
		for(int i = 0; i < items.size(); i++) {
			ListItem fullItem = (ListItem) items.elementAt(i);
			// Loads an image only if its file lies wholly inside the data and its size is within
			// (0, itemWidth] by (0, itemHeight]. With lengths 300 and 500 and 700 bytes of data,
			// the first image loads from 0 and the second is skipped, since 300 + 500 > 700.
			if(bytePos + fullItem.getFileLength() <= imageCache.length) {
				if(fullItem.getWidth() > 0 && fullItem.getWidth() <= itemWidth && fullItem.getHeight() > 0 && fullItem.getHeight() <= itemHeight)
					fullItem.setImage(Utils.loadImage(imageCache, bytePos, fullItem.getFileLength()));
			}
			// The offset advances even for skipped items, keeping later files aligned.
			bytePos += fullItem.getFileLength();
		}
	}
	
	///////////////////////////////////////////////////////////
	//
	// Canvas specific: Commands, Drawing, and Keys
	//
	///////////////////////////////////////////////////////////
	
	public void commandAction(Command cmd, Displayable displayable) {
		if(cmd == this.backCommand) {
			midlet.getScreenManager().popScreen(true);
		}
		else if(cmd == this.mainMenuCommand) {
			midlet.getScreenManager().resetToHome();
		}
	}
	
	///////////////////////////////////////////////////////////
	//
	// Drawing
	//
	///////////////////////////////////////////////////////////
	
	
	protected final int startPage;
	/**
	 * Rebuilt on every reload.
	 */
	protected final int pageStep;
	
	protected QueryBuilder params = null;	
	
	/**
	 * Draws rows from topIndex until the next row would cross getHeight() minus the margin, and
	 * records the last fully drawn row in lastIndex for keyPressed. title must be non-null here
	 * because its length is read.
	 */
	protected void paint(Graphics g) {
		
		Font font = g.getFont();
		int rowHeight = font.getHeight();
		int emptyMargin = 9;
		int rowMargin = 4;
		
		int rowPadding = 4;
		int verticalPadding = 4;
		int horizontalPadding = 4;
		int tabPadding = 2;
		int startY = 0;
		
		int bkgnColor = 0xffffff;
		int altColor = 0xe7e7ff;
		int selectColor = 0xc0c0d0;
		int outlineColor = 0x7070a0;
		int textColor = 0x000000;
		
		g.setColor(bkgnColor);
		g.fillRect(0, 0, getWidth(), getHeight());
		
		g.setColor(textColor);
		if(title.length() != 0) {
			g.drawString(title, getWidth() / 2, emptyMargin, Graphics.HCENTER | Graphics.TOP);
			
		}
		
		if(items.size() > 0) {
			int offset = verticalPadding + rowHeight + emptyMargin;
			lastIndex = items.size() - 1;
			for(int i = topIndex; i < items.size(); i++) {
				ListItem fullItem = (ListItem) items.elementAt(i);
				int iheight = rowHeight; 
				if(fullItem.getImage() != null) {
					iheight = fullItem.getHeight();
				}
				// A row is as tall as the font, or as its item's declared height when an image is
				// set. If even the first row does not fit, lastIndex becomes topIndex - 1.
				if(offset + iheight > getHeight() - emptyMargin) {
					lastIndex = i - 1;
					break;
				}
				
				if(selectedIndex == i) {
					g.setColor(selectColor);
					g.fillRect(horizontalPadding / 2, startY + offset - verticalPadding / 2, getWidth() - horizontalPadding, iheight + verticalPadding);
					g.setColor(outlineColor);
					g.drawRect(horizontalPadding / 2, startY + offset - verticalPadding / 2, getWidth() - horizontalPadding, iheight + verticalPadding);
				}
				else {
					g.setColor(altColor);
					g.fillRect(horizontalPadding / 2 + 1, startY + offset - verticalPadding / 2 + tabPadding / 2, getWidth() - horizontalPadding - 2, iheight + tabPadding);
				}
				
				g.setColor(textColor);
				
				if(fullItem.getImage() != null) {
					g.drawImage(fullItem.getImage(), rowPadding, startY + offset, Graphics.LEFT | Graphics.TOP);
				}
				
				// Labels start after a fixed itemWidth column whether or not the row has an image,
				// so text lines up, and are centred vertically in the row.
				g.drawString(fullItem.getLabel(), rowPadding + itemWidth + rowMargin, startY + offset + iheight / 2 - rowHeight / 2, Graphics.LEFT | Graphics.TOP);
				
				offset += iheight + verticalPadding;
			
			}
			
			// Arrows: down when rows remain below, up when rows are scrolled off the top, left
			// when a previous page exists, right when hasNextPage.
			if(lastIndex < items.size() - 1) {
				// draw notification pointing down
				
				int px = getWidth() / 2;
				int py = getHeight() - 2;
				int rthick = 5;
				int rthick2 = 5;
				
				g.drawLine(px, py,rthick + px,py - rthick);
				g.drawLine(rthick + px, py - rthick2, px - rthick, py - rthick2);
				g.drawLine(px - rthick, py - rthick, px, py);
				
			}
			
			if(topIndex > 0) {
				// draw notification pointing up
				
				int px = getWidth() / 2;
				int py = 2;
				int rthick = 5;
				int rthick2 = 5;
				
				g.drawLine(px, py,rthick + px,py + rthick);
				g.drawLine(rthick + px, py + rthick2, px - rthick, py + rthick2);
				g.drawLine(px - rthick, py + rthick, px, py);
				
			}
			
			if(pageNumber > 0) {
				// draw notification pointing left
				
				int px = 7;
				int py = getHeight() - 12;
				int rthick = 5;
				int rthick2 = 10;
				
				g.drawLine(px, py, px, py + rthick2);
				g.drawLine(px, py + rthick2, px - rthick, py + rthick);
				g.drawLine(px - rthick, py + rthick, px , py);
				
			}
			
			if(hasNextPage) {
				// draw notification pointing right			
				int px = getWidth() - 7;
				int py = getHeight() - 12;
				int rthick = 5;
				int rthick2 = 10;
				
				g.drawLine(px, py, px, py + rthick2);
				g.drawLine(px, py + rthick2, px + rthick, py + rthick);
				g.drawLine(px + rthick, py + rthick, px, py);			
							
			}
		
		}
		else {
			String emptyString = "(empty)";
			int offset = verticalPadding + rowHeight + emptyMargin;
			g.setColor(altColor);
			g.fillRect(horizontalPadding / 2 + 1, offset - verticalPadding / 2 + tabPadding / 2, getWidth() - horizontalPadding - 2, rowHeight + tabPadding);
			g.setColor(textColor);
			g.drawString(emptyString,getWidth() / 2, offset ,Graphics.HCENTER | Graphics.TOP);
		}
		
	}
	
	
	///////////////////////////////////////////////////////////
	//
	// Controls
	//
	///////////////////////////////////////////////////////////
	
	protected int selectedIndex = 0;
	protected int topIndex = 0;
	protected int lastIndex = 0;
	
	/**
	 * Up and down move the selection and scroll by one row when it reaches the edge of the window
	 * drawn by the last paint. Left and right change page and reload.
	 */
	protected void keyPressed(int keyCode) {
		int key = Utils.resolveKey(keyCode, getKeyName(keyCode), getGameAction(keyCode));
		
		if(Utils.KEY_DOWN == key) {
			// down
			if(selectedIndex < items.size() - 1) {
				// lastIndex comes from the latest paint, so scrolling follows what was actually on
				// screen.
				if(selectedIndex == lastIndex) {
					topIndex++;
				}
				selectedIndex ++;
				this.repaint();
			}
		}
		else if(Utils.KEY_UP == key) {
			// up
			if(selectedIndex > 0) {
				if(selectedIndex == topIndex) {
					topIndex--;
				}
				selectedIndex --;
				this.repaint();
			}
		}
		else if(Utils.KEY_LEFT == key) {
			// left
			if(pageNumber > 0) {
				pageNumber --;
				reload();
			}		
		}
		else if(Utils.KEY_RIGHT == key) {
			// right
			if(hasNextPage) {
				pageNumber++;
				reload();
			}
		}
		
	}
	
}
