/*
 * Collects people-search criteria and hands them to a people list. performSearch writes the values
 * onto shared midlet fields and then opens FriendListForm as KIND_PEOPLE. That list's prepareItems
 * reads the same fields when it builds its request. Back pops this form and main menu returns
 * home.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class SearchForm extends Form implements CommandListener {
    private FCMIDlet midlet;
    private Command searchCommand = new Command("search", Command.OK, 1);
    private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
    private Command backCommand = new Command("back", Command.BACK, 1);

    private final String[] sexNames = { "any", "male", "female" };
    /**
     * Index 0, "any", sends an empty string for sex.
     */
    private final String[] sexValues = { "", "M", "F" };

    private TextField usernameField = new TextField("username", "", 32, TextField.ANY);
    private ChoiceGroup sexChoice = new ChoiceGroup("sex", ChoiceGroup.EXCLUSIVE, sexNames, null);
    private StringItem ageLabel = new StringItem("", "age");
    /**
     * Both age fields take at most two digits, so 0 to 99; an empty field is passed on as an empty
     * string.
     */
    private TextField fromAgeField = new TextField("from:", "", 2, TextField.NUMERIC);
    private TextField toAgeField = new TextField("to:", "", 2, TextField.NUMERIC);

    private HttpLoader request = null;

    public SearchForm(FCMIDlet midlet) {
        super("search people");

        this.midlet = midlet;

        addCommand(backCommand);
        addCommand(searchCommand);
        addCommand(mainMenuCommand);

        setCommandListener(this);

        append(usernameField);
        append(sexChoice);
        append(ageLabel);
        append(fromAgeField);
        append(toAgeField);

        // Pushed once all items and the listener are in place.
        this.midlet.getScreenManager().pushScreen(this, true);
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == backCommand) {
            midlet.getScreenManager().popScreen(true);
        } else if (com == mainMenuCommand) {
            midlet.getScreenManager().resetToHome();
        } else if (com == searchCommand) {
            submitSearch();
        }
    }

    /**
     * The search command enters here and passes on to performSearch.
     */
    public void submitSearch() {
        if (true) {
            performSearch();
        }
    }

    /**
     * The midlet fields must be written before FriendListForm is created, because its prepareItems
     * reads them. Example: sex index 1 stores "M".
     */
    public void performSearch() {
        midlet.searchUsername = usernameField.getString();
        midlet.searchSex = sexValues[sexChoice.getSelectedIndex()];
        midlet.searchAgeMin = fromAgeField.getString();
        midlet.searchAgeMax = toAgeField.getString();

        // The empty username and display name keep the list from sending a user; KIND_PEOPLE gives
        // the title "people".
        new FriendListForm(midlet, "search", "s", "", "", FriendListForm.KIND_PEOPLE);
    }
}
