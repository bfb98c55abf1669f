package com.app;

import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Manages screen pushing and popping.
 */
public class DisplayStack extends Stack {
    private Display display;
    private Displayable homeScreen;
    private Alert errorAlert;

    public DisplayStack(Display d, Displayable home) {
        // call super construction.
        super();
  		  display = d;
  		  homeScreen = home;
        errorAlert = new Alert("Displayable Stack Error");
        // FOREVER keeps the alert on screen until the user dismisses it.
        errorAlert.setTimeout(Alert.FOREVER);
  	}

    /**
     * With show false the screen is only recorded, and the display keeps what it is showing.
     */
    public void pushScreen(Displayable screen, boolean show) {
        push(screen);

        if (show) {
            display.setCurrent(screen); // display it
        }
    }

    /**
     * Leaves homeScreen as the only entry and shows it.
     */
    public void resetToHome() {
        // clear the stack.
        while (!empty()) {
            pop();
        }
        pushScreen(homeScreen, true); // push home and set it to be displayed.
    }

    private void showTopScreen() {
        if (!empty()) {
            display.setCurrent((Displayable)peek()); // display the screen that is now on top of the stack
        }
        System.gc(); // force the garbage collector.
    }

    /**
     * Pops one screen; the new top is displayed only when killOld is true. On an empty stack,
     * errorAlert is shown and then homeScreen.
     */
    public void popScreen(boolean killOld) {
        if (!empty()) {
            pop(); // kill the old screen
            if (killOld) {
                showTopScreen();
            }
        } else {
            display.setCurrent(errorAlert, homeScreen); // error and go home...
        }
    }

    /**
     * toScreen is popped as well, so the screen below it becomes the top. If toScreen is absent,
     * the stack ends up empty.
     */
    public void popUntil(Displayable toScreen, boolean killOld) {
        while (!empty()) {
            if (pop().equals(toScreen)) {
                break;  // we are there.
            }
        }
        if (killOld) {
            showTopScreen();
        }
    }

    public void setHomeScreen(Displayable home) {
        homeScreen = home;
    }

    // shows the alert on top of another displayable.
    public void showAlert(Alert alert, Displayable home) {
        display.setCurrent(alert, home);
    }
}
