/*
 * Shows an image over a centered message with a single back command, and lets another thread block
 * until that command is chosen. The form is its own listener: a press sets a flag under the form's
 * lock and wakes waiters, and waitForDismiss waits on that lock until the flag is set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class ErrorForm extends Form implements CommandListener
{

	private Command okCommand;
	private boolean dismissed;

	public ErrorForm(String title, String label, String commandLabel, Image image)
	{
		super(title);
		okCommand = new Command(commandLabel, Command.BACK, 1);
		append(new ImageItem(null, image, 
				ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER, 
				"Imagem inválida"));
		StringItem stringItem = new StringItem("", label);
		stringItem.setLayout(Item.LAYOUT_CENTER);
		append(stringItem);
		addCommand(okCommand);
		super.setCommandListener(this);
	}

	/**
	 * Left empty so outside code cannot replace the form as listener; the constructor registers
	 * through super instead.
	 */
	public final void setCommandListener(CommandListener _commandListener)
	{

	}
	
	public final void commandAction(Command command, Displayable displayable)
	{
		synchronized(this)
		{
			dismissed = true;
			notify();
		}
	}

	/**
	 * The press is kept, so one made before this call is not lost. An interrupt ends the wait
	 * silently.
	 */
	public final synchronized void waitForDismiss()
	{
		synchronized(this)
		{
			try
			{
				while (!dismissed)
				{
					wait();
				}
			}
			catch(InterruptedException interruptedexception) { }
		}
	}

}
