/*
 * Form that lists SegmentedBarItem rows, tracks a selected index and relays item commands to the
 * form's CommandListener with the form as the source. A command that arrives within 1000 ms of the
 * last dispatched one is dropped, and the timer resets only when a dispatch happens. Once items
 * exist, the default command lives on the items rather than the form: setDefaultCommand moves it
 * onto each item, and addItem attaches it to rows added later.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;

/**
 * Form customizado que exibe uma lista vertical de itens SegmentedBarItem.
 * Gerencia o comando padrão e repassa os comandos ao listener, ignorando
 * chamadas que chegam a menos de um segundo da anterior.
 */
public final class DebouncedForm extends Form implements ItemCommandListener, ItemStateListener {

    private Command defaultCommand;
    private CommandListener commandListener;

    /**
     * -1 means the form has no items yet. addItem sets this to 0 for the first item and highlights
     * that item; after that only setSelectedIndex changes it.
     */
    private int selectedIndex = -1;
    /**
     * Starts at 0, so the first command always passes the 1000 ms check.
     */
    private long lastCommandTime;
    public DebouncedForm(String title) {
        super(title);
        setItemStateListener(this);
    }

    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
        super.setCommandListener(listener);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int addItem(SegmentedBarItem item) {
        if (selectedIndex == -1) {
            selectedIndex = 0;
            item.setHighlighted(true);
        }
        int index = super.append(item);
        item.setCallback(this, index);
        if (defaultCommand != null) {
        	item.addCommand(defaultCommand);
        	item.setDefaultCommand(defaultCommand);
        }
        item.setItemCommandListener(this);
        return index;
    }

    public final SegmentedBarItem getItem() {
        if (selectedIndex != -1) return (SegmentedBarItem) get(selectedIndex);
        return null;
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public final void removeCommand(Command command) {
        super.removeCommand(command);
        // Only an OK-type command clears the stored default, whichever command was set as default.
        if (command.getCommandType() == Command.OK)
            defaultCommand = null;
    }

    public final void addCommand(Command command) {
        super.addCommand(command);
    }

    public final void setDefaultCommand(Command command) {
        this.defaultCommand = command;
        // With no items yet, nothing is attached now; addItem attaches the stored command to each
        // item appended later.
        if (size() > 0) {
            super.removeCommand(command); // o comando passa a ficar apenas nos itens
            for (int i = 0; i < size(); i++) {
                Item item = get(i);
                item.addCommand(this.defaultCommand);
                item.setDefaultCommand(this.defaultCommand);
            }
        }
    }

    public final void commandAction(Command command, Item item) {
        // Example: if the last dispatch was at t=5000, a command at 5800 has elapsed 800 and is
        // dropped, while one at 6001 is dispatched.
        long elapsed = System.currentTimeMillis() - lastCommandTime;
        if (elapsed > 1000L) dispatchCommand(command);
        // else ignora comandos muito rápidos
    }

    private void dispatchCommand(Command command) {
        // Without a selection nothing is dispatched and lastCommandTime stays unchanged, so the
        // next command is not delayed. commandListener must already be set by this point.
        if (selectedIndex != -1) {
            commandListener.commandAction(command, this);
            lastCommandTime = System.currentTimeMillis();
        }
    }

    /**
     * Uses the same debounce as commandAction but sends a null command, so the listener must
     * handle null.
     */
    public final void notifyCommand() {
        long elapsed = System.currentTimeMillis() - lastCommandTime;
        if (elapsed > 1000L) dispatchCommand(null);
    }

    public final void itemStateChanged(Item item) {
        System.out.println("itemStateChanged");
    }
}
