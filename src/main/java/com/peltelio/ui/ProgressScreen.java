/*
 * Shows a full-screen canvas with a logo, a title, an optional progress bar and message lines, and
 * pushes itself onto the midlet's screen stack as soon as it is built. Every constructor passes
 * through init to buildUi, which adds the commands, starts an optional dismiss timer and shows the
 * screen. The first paint reports the canvas size to the midlet, which loads the logos this screen
 * then draws. onProgress updates the bar and repaints only the region that paint last computed.
 * Back or the timer pops the screen; exit ends the app.
 */
package com.peltelio.ui;

import com.app.ProgressListener;
import com.app.Utils;
import com.peltelio.FCMIDlet;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ProgressScreen extends Canvas implements CommandListener, ProgressListener {
    String title;
    String message;
    private boolean highlight = false;
    private int progressTotal = 0;
    private int progressValue = 0;
    private int timeoutMillis = 0;
    private Timer timer = null;
    private TimerTask timerTask = null;
    private Vector lines;
    private FCMIDlet midlet;
    /**
     * Computed in paint; until the first paint they are 0, so onProgress repaints the whole
     * canvas.
     */
    private int dirtyX = 0;
    private int dirtyY = 0;
    private int dirtyWidth = 0;
    private int dirtyHeight = 0;
    private Command exitCommand = new Command("exit", Command.EXIT, 1);
    private Command backCommand;

    public ProgressScreen(FCMIDlet midlet, String title, String message) {
        init(midlet, title, message, true, false, 0);
    }

    /**
     * Unlike the three-argument form, this one turns highlight on, so the text is drawn in red.
     */
    public ProgressScreen(FCMIDlet midlet, String title, String message, boolean showBack) {
        init(midlet, title, message, showBack, true, 0);
    }
    
    public ProgressScreen(FCMIDlet midlet, String title, String message, boolean showBack, boolean highlight) {
        init(midlet, title, message, showBack, highlight, 0);
    }

    /**
     * Shows back, no highlight, and dismisses itself after timeoutMillis.
     */
    public ProgressScreen(FCMIDlet midlet, String title, String message, int timeoutMillis) {
        init(midlet, title, message, true, false, timeoutMillis);
    }

    public ProgressScreen(FCMIDlet midlet, String title, String message, boolean showBack, int timeoutMillis) {
        init(midlet, title, message, showBack, true, timeoutMillis);
    }

    public ProgressScreen(FCMIDlet midlet, String title, String message, boolean showBack, boolean highlight, int timeoutMillis) {
        init(midlet, title, message, showBack, highlight, timeoutMillis);
    }

    private void init(FCMIDlet midlet, String title, String message, boolean showBack, boolean highlight, int timeoutMillis) {
        this.midlet = midlet;
        this.title = title;
        this.message = message;
        // The line count chosen here also picks the logo size in paint.
        this.lines = Utils.split(message, "\n");
        this.highlight = highlight;
        if (showBack) {
            backCommand = new Command("back", Command.BACK, 1);
        } else {
            backCommand = null;
        }
        this.timeoutMillis = timeoutMillis;

        buildUi();
    }

    private void buildUi() {
        addCommand(exitCommand);
        if (backCommand != null) {
            addCommand(backCommand);
        }
        // A one-shot DismissTask runs once after timeoutMillis. A value of zero or less starts no
        // timer.
        if (timeoutMillis > 0)
        {
            timer = new Timer();
            timerTask = new DismissTask(this);
            timer.schedule(timerTask, timeoutMillis);
        }
        setCommandListener(this);
        // The screen shows itself, so callers such as FCMIDlet create it and keep no reference.
        midlet.getScreenManager().pushScreen(this, true);
    }

    /**
     * Stores value out of total for paint; serviceRepaints makes the repaint happen before this
     * returns.
     */
    public void onProgress(int value, int total) {
        progressTotal = total;
        progressValue = value;
        if (dirtyWidth > 0 && dirtyHeight > 0) {
            repaint(dirtyX, dirtyY, dirtyWidth, dirtyHeight);
        } else {
            repaint();
        }
        serviceRepaints();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exitCommand) {
            midlet.exitApp();
        } else if (backCommand != null && command == backCommand) {
            dismiss();
        }
    }

    /**
     * The timer is cancelled before the pop, so a pending DismissTask does not run against a screen
     * that is no longer shown.
     */
    public void dismiss() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        midlet.getScreenManager().popScreen(true);
    }

    protected void paint(Graphics g) {
        int y = 1;
        int fontHeight = g.getFont().getHeight();
        if (midlet != null && !midlet.isSizeKnown()) {
            midlet.setCanvasSize(getWidth(), getHeight(), fontHeight);
        }

        String line;
        Image logo = null;
        int logoHeight = 0;
        // One line picks IMAGE_BIG, two pick IMAGE_MEDIUM, and three or more pick IMAGE_SMALL; an
        // empty list is clamped to 0.
        int idx = lines.size() - 1;
        if (idx < 0) {
            idx = 0;
        } else if (idx > 2) {
            idx = 2;
        }
        logo = midlet.getLogo(idx);
        if (logo != null) {
            logoHeight = logo.getHeight();
        }

        // colors
        int WHITE = 0x00ffffff;
        int RED = 0x00ff0000;
        int BLACK = 0x00000000;
        int DARK_GRAY = 0x00707070;
        int LIGHT_GRAY = 0x00c0c0e0;

        // clear screen
        g.setColor(WHITE);
        g.fillRect(0, 0, midlet.getCanvasWidth(), midlet.getCanvasHeight());

        // logo
        if (logo != null) {
            // Centres the logo above a text line. With height 200, logo 60 and font 15, y = 70 -
            // 15 = 55, but never less than 16.
            y = (midlet.getCanvasHeight() - logoHeight) / 2 - fontHeight;
            if (y < fontHeight + 1) {
                y = fontHeight + 1;
            }
            g.drawImage(logo, midlet.getCanvasWidth() / 2 - logo.getWidth() / 2, y, Graphics.TOP | Graphics.LEFT);
        }

        // progress bar
        y = (midlet.getCanvasHeight() + logoHeight + fontHeight) / 2 - fontHeight;
        // The area that onProgress repaints runs from the bar's left edge to the bottom of the
        // canvas. The +1 covers the outline's right edge.
        dirtyX = midlet.getCanvasWidth() / 8;
        dirtyY = y;
        dirtyWidth = midlet.getCanvasWidth() * 3 / 4 + 1;
        dirtyHeight = midlet.getCanvasHeight() - y;
        // A total of 0 skips the bar, which also avoids dividing by zero below.
        if (progressTotal != 0)
        {
            g.setColor(LIGHT_GRAY);
            // The fill is proportional: a width of 176 gives 132 pixels at full, so 50 of 100
            // fills 66.
            g.fillRect(midlet.getCanvasWidth() / 8, y + 1, (midlet.getCanvasWidth() * 3 / 4 * progressValue / progressTotal), (3 * fontHeight / 4) - 2);
            g.setColor(DARK_GRAY);
            g.drawRect(midlet.getCanvasWidth() / 8, y, getWidth() * 3 / 4, (3 * fontHeight / 4) - 1);
            y += fontHeight;
        }

        //  message
        if (highlight) {
            g.setColor(RED);
        } else {
            g.setColor(BLACK);
        }
        if (title.length() > 0) {
            // With height 200 and logo 60, titleY = 70 - 37 = 33, so the title sits above the
            // logo; it is clamped to at least 1.
            int titleY = midlet.getCanvasHeight() - logoHeight;
            titleY /= 2;
            titleY -= ((5 * fontHeight) / 2);
            if (titleY < 1) {
                titleY = 1;
            }
            g.drawString(title, (getWidth() / 2), titleY, Graphics.TOP | Graphics.HCENTER);
        }
        for (int i = 0; i < lines.size(); ++i) {
            line = (String) lines.elementAt(i);
            // Empty lines take no vertical space.
            if (line.length() > 0) {
                g.drawString(line, (getWidth() / 2), y, Graphics.TOP | Graphics.HCENTER);
                y += fontHeight;
                // Once the text reaches the bottom, y is held at the last row, so further lines
                // are drawn over one another there.
                if ((y + fontHeight) > (midlet.getCanvasHeight() - 1)) {
                    y = midlet.getCanvasHeight() - 1 - fontHeight;
                }
            }
        }
    }
    
    /**
     * A null message keeps the previous lines, even though the message field becomes null.
     */
    public void setMessage(String message) {
        this.message = message;
        if (message != null) {
            this.lines = Utils.split(message, "\n");
        }
        repaint();
        serviceRepaints();
    }
}
