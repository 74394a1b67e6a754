package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Shows an image and a question with one command per non-empty label. waitForAnswer blocks the
 * caller until a command is pressed and tells whether it was the yes label.
 */
public final class ConfirmAlert extends Form implements CommandListener
{

	private Command yesCommand;
	private Command noCommand;
	private Command answer;

	public ConfirmAlert(String title, String text, String yesLabel, String noLabel, Image image)
	{
		super(title);
		append(new ImageItem(null, image,
				ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_NEWLINE_AFTER,
				"Imagem inválida"));
		StringItem stringItem = new StringItem("", text);
		stringItem.setLayout(Item.LAYOUT_CENTER);
		append(stringItem);
		if (!yesLabel.equals(""))
		{
			yesCommand = new Command(yesLabel, Command.OK, 1);
			addCommand(yesCommand);
		}
		if (!noLabel.equals(""))
		{
			noCommand = new Command(noLabel, Command.BACK, 1);
			addCommand(noCommand);
		}
		super.setCommandListener(this);
	}

	/**
	 * Left empty so the alert always stays its own listener, as ErrorForm does.
	 */
	public final void setCommandListener(CommandListener _commandListener)
	{

	}

	public final synchronized void commandAction(Command command, Displayable displayable)
	{
		answer = command;
		notify();
	}

	/**
	 * The answer is kept, so a press made before this call is not lost. An interrupt ends the
	 * wait as a no.
	 */
	public final synchronized boolean waitForAnswer()
	{
		try
		{
			while (answer == null)
			{
				wait();
			}
		}
		catch(InterruptedException interruptedexception) { }
		return answer != null && answer == yesCommand;
	}

}
