/*
 * Text entry item with multi-tap keypad input. Repeated presses of the same digit key within a
 * second cycle through that key's characters. The pending character is drawn after the committed
 * text until a different key, a slow repeat, a letter key or a right move commits it. Committed
 * text lives in text, and the pending character is described by currentKey and tapIndex. The
 * "Apagar" command and the delete key codes remove the pending character first and then the last
 * committed one. Every other command is forwarded to the listener given in setCommand, with the
 * form as the source.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class T9TextItem extends CustomItem implements ItemCommandListener {

	private String label;
	private StringBuffer text;
	private Form form;
	private Font font;
	private int currentKey;
	private int tapIndex;
	private long lastKeyTime;
	private CommandListener commandListener;
	/**
	 * The row index equals the digit. Each row lists lowercase letters, then the digit, then
	 * uppercase letters. For example, three quick presses of 2 leave tapIndex at 2, which is "c".
	 */
	private static String[][] keyMap = {
			{ "0" },
			{ "1" },
			{ "a", "b", "c", "2", "A", "B", "C" },
			{ "d", "e", "f", "3", "D", "E", "F" },
			{ "g", "h", "i", "4", "G", "H", "I" },
			{ "j", "k", "l", "5", "J", "K", "L" },
			{ "m", "n", "o", "6", "M", "N", "O" },
			{ "p", "q", "r", "s", "7", "P", "Q", "R", "S" },
			{ "t", "u", "v", "8", "T", "U", "V" },
			{ "w", "x", "y", "z", "9", "W", "X", "Y", "Z" }
	};

	public T9TextItem(String label, final Form form) {
		super(null);
		this.form = form;
		this.label = new StringBuffer(String.valueOf(label)).append(" :").toString();
		this.text = new StringBuffer("");
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		this.currentKey = -1;
		this.clearCommand = new Command("Apagar", Command.CANCEL, 2);
		super.addCommand(clearCommand);
		super.setItemCommandListener(this);
	}

	public final String getText() {
		// Includes the pending character, so callers see what is on screen without committing it.
		return new StringBuffer().append(this.text).append(this.currentChar())
				.toString();
	}

	protected final int getMinContentHeight() {
		return 30;
	}

	protected final int getMinContentWidth() {
		return this.form.getWidth();
	}

	protected final int getPrefContentHeight(final int width) {
		return 30;
	}

	protected final int getPrefContentWidth(final int height) {
		return this.form.getWidth();
	}

	protected final void paint(final Graphics g, final int width,
			final int height) {
		int padding = 10;
		final int ofx = padding - 4;

		g.setColor(0xFFFFFF); // cor de fundo
		g.fillRect(0, 0, width, height);

		g.setFont(font);
		g.setColor(0x6699);
		padding = 0;
		g.drawString(label, ofx, 10, Graphics.TOP | Graphics.LEFT);

		// The input box starts 10 px after the label. Text is drawn 4 px inside it and centred on
		// y=15 in the 30 px row.
		final int labelWidth = ofx + (font.stringWidth(label) + 10);
		final int textW = form.getWidth();

		g.setColor(0x6699);
		g.drawString(
				new StringBuffer().append(text).append(this.currentChar())
						.toString(), labelWidth + 4, (15)
						- ((font.getHeight() / 2)), Graphics.TOP
						| Graphics.LEFT);

		g.drawRect(labelWidth, 5, textW - labelWidth - 5, 20);

		g.setColor(0x9999);
		g.drawRect(labelWidth + 1, 6, textW - labelWidth - 6, 19);
	}

	private String currentChar() {
		if (currentKey >= 0) {
			// The modulo wraps the cycle: on key 2, tapIndex 7 gives 7 % 7 = 0, which is "a".
			int index = (this.tapIndex % T9TextItem.keyMap[this.currentKey].length);
			return T9TextItem.keyMap[this.currentKey][index];
		}
		return "";
	}

	private void commitChar() {
		this.text.append(this.currentChar());
		// When nothing is pending this appends "", so it is safe to call before starting a new
		// key. tapIndex is reset by callers, not here.
		this.currentKey = -1;
	}

	protected final void keyPressed(final int key) {
		if (key >= '0' && key <= '9') {
			// KEY_NUM0 is the code for '0', so digit falls in 0 to 9.
			int digit = key - Canvas.KEY_NUM0;
			long now = System.currentTimeMillis();
			if (this.currentKey != digit) {
				this.commitChar();
				this.tapIndex = 0;
				this.currentKey = digit;
			} else if (now - this.lastKeyTime <= 1000L
					&& T9TextItem.keyMap[digit].length != 1) {
				this.tapIndex = this.tapIndex + 1;
			} else {
				this.commitChar();
				this.currentKey = digit;
				this.tapIndex = 0;
			}
			this.lastKeyTime = now;
		} else if (key == -8 || key == 8 || key == -11) {
			deleteChar();
		} else if (key >= 'A' && key <= 'z') {
			char ch = (char) key;
			this.commitChar();
			text.append(ch);
		}
		repaint();
	}

	protected final void keyReleased(final int key) {
		super.keyReleased(key);
		// Moving right commits the pending character. KEY_NUM6 is excluded because it can map to
		// the RIGHT game action, and committing on it would cut short typing on key 6.
		if (getGameAction(key) == Canvas.RIGHT && key != Canvas.KEY_NUM6)
			this.commitChar();
	}

	protected final void pointerPressed(final int x, final int y) {
		System.out.println(x);
		System.out.println(y);
	}

	private Command clearCommand;

	public final void setCommand(final Command command,
			final CommandListener listener) {
		super.setDefaultCommand(command);
		this.commandListener = listener;
	}

	public final void commandAction(final Command command, final Item item) {
		if (command == clearCommand) {
			deleteChar();
			return;
		}
		// Requires setCommand to have been called before any command other than the clear command
		// arrives.
		this.commandListener.commandAction(command, this.form);
	}

	private void deleteChar() {
		// Discards the pending character first. Only when none is pending does it remove the last
		// committed character, and it does nothing on empty text.
		if (this.currentKey != -1)
			this.currentKey = -1;
		else {
			int pos = this.text.length() - 1;
			if (pos >= 0) {
				this.text.deleteCharAt(pos);
			}
		}
		this.repaint();
	}
}
