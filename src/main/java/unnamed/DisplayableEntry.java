package unnamed;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * This class is a wraper for internal use
 * of classes which extends from Displayable.
 * It adds an int code, to identify subclass of
 * Displayable.
 */
public final class DisplayableEntry {
    private Displayable displayable;

    public final Displayable getDisplayable() {return displayable;}

    private int code;

    public final int getCode() {return code;}

    private boolean active;

    private int previousCode;

    /**
     * New entries start active, with previous code 0 by default.
     */
    public DisplayableEntry(Displayable disp, int code) {
        this.displayable = disp;
        this.code = code;
        this.active = true;
    }

    public final void setCommandListener(CommandListener listener) {
        displayable.setCommandListener(listener);
    }

    /**
     * The argument is ignored. This only clears the active flag, and nothing shown sets it back.
     */
    public final void deactivate(final boolean DELETE_ME__NOT_USED) {active = false;}

    public final boolean isActive() {return active;}

    /**
     * Compare to an another DisplayableEntry.
     * DisplayableEntrys are equals when their code
     * is equals.
     * @param obj DisplayableEntry
     * @return true if equals, false otherwise.
     */
    public final boolean equals(Object obj) {
        // Equality depends only on code, so entries wrapping different displayables are equal when
        // their codes match. A non-DisplayableEntry argument throws ClassCastException, and null
        // throws NullPointerException.
        DisplayableEntry src = (DisplayableEntry) obj;

        if(this.code == src.code)
            return true;
        else
            return false;
    }

    public final void setPreviousCode(int previousCode) {
        this.previousCode = previousCode;
    }

    public final int getPreviousCode() {
        return this.previousCode;
    }
}
