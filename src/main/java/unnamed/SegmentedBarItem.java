package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A custom item that paints a title with an optional icon and a row of
 * labelled segments.
 */
public final class SegmentedBarItem extends CustomItem {

	private String label;

	private Image icon;

	private Vector segmentPercents;

	private Vector segmentImages;

	private Vector segmentLabels;

	private int contentWidth;

	private int contentHeight;

	private short totalImageWidth;
	private DebouncedForm callback;
	private int index;
	private boolean highlighted;
	private boolean visible;

	/**
	 * Constructs a segmented bar item with a label, an optional icon and a
	 * determined width. 
	 * 
	 * @param label the title text
	 * @param icon the title icon, may be null
	 * @param width the content width
	 */
	public SegmentedBarItem(String label, Image icon, int width) {
		super(null);
		this.label = label;
		this.icon = icon;
		this.contentWidth = width;

		// 30 while there are no segments; addSegment raises it to 40 to make room for the segment
		// row.
		this.contentHeight = 30;

		segmentImages = new Vector();
		segmentLabels = new Vector();
		segmentPercents = new Vector();
	}

	public final void setHighlighted(boolean state) {
		highlighted = state;
		// Repaints only while shown. showNotify and hideNotify track visibility.
		if (visible) {
			repaint();
		}
	}

	/**
	 * Method used to add a segment in the bar to be painted.
	 * 
	 * @param image the image drawn after the segment, may be null
	 * @param label the segment label
	 * @param percent the segment share of the bar width
	 */
	public final void addSegment(Image image, String label, int percent) {
		this.contentHeight = 40;
		segmentLabels.addElement(label);
		segmentPercents.addElement(new Short((short) percent));
		segmentImages.addElement(image);
		if (image != null) {
			// Image widths are summed so paint can subtract them before sharing the width out by
			// percentage.
			totalImageWidth += image.getWidth();
		}
	}

	/**
	 * An application defined object field.
	 */
	private Object tag;

	/**
	 * Return the application tag value.
	 * 
	 * @return application tag value.
	 */
	public final Object getTag() {
		return tag;
	}

	/**
	 * Set the application tag value.
	 * 
	 * @param tag
	 *            the application tag value.
	 */
	public final void setTag(Object tag) {
		this.tag = tag;
	}

	/**
	 * Implementation of the CustomItem abstract method.
	 * 
	 * {@inheritDoc }
	 */
	protected final int getMinContentHeight() {
		return contentHeight;
	}

	/**
	 * Implementation of the CustomItem abstract method.
	 * 
	 * {@inheritDoc }
	 */
	protected final int getMinContentWidth() {
		return contentWidth;
	}

	/**
	 * Implementation of the CustomItem abstract method.
	 * 
	 * {@inheritDoc }
	 */
	protected final int getPrefContentHeight(final int width) {
		return contentHeight;
	};

	/**
	 * Implementation of the CustomItem abstract method.
	 * 
	 * {@inheritDoc }
	 */
	protected final int getPrefContentWidth(final int height) {
		return contentWidth;
	};

	protected final void paint(Graphics g, int width, int height) {
		try {
			int backgroundColor = 16777215;
			if (highlighted) {
				backgroundColor = 16250032;
				g.setColor(backgroundColor);
				g.fillRect(0, 0, width, height);
			} else {
				g.setColor(backgroundColor);
				g.fillRect(0, 0, width, height);
			}

			g.setColor(26265);
			Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			g.setFont(boldFont);

			int titleCenterY = 12;
			// titleCenterY is the vertical centre of the title: 15 in the 30-pixel layout, 12 when
			// the segment row needs room.
			if (contentHeight == 30) {
				titleCenterY = 15;
			}

			short baseX = 4;
			if (icon != null) {
				g.drawImage(icon, baseX, titleCenterY, Graphics.VCENTER
						| Graphics.LEFT);
				baseX = (short) (baseX + icon.getWidth()
						+ 6);
			}

			g.drawString(label, baseX, titleCenterY - boldFont.getHeight() / 2,
					Graphics.TOP | Graphics.LEFT);

			short segmentCount = (short) segmentLabels.size();
			if (segmentCount > 0) {
				g.setColor(176, 176, 176);
				g.drawLine(0, height - 1, width, height - 1);

				// Each segment's share comes from this width, which excludes segment images and a
				// 4-pixel margin. Example: width 200 and images totalling 20 give 176, so a 50
				// percent segment spans 88 pixels.
				short barWidth = (short) (width - totalImageWidth - 4);
				short segmentX = 0;
				g.setColor(26265);
				Font smallItalicFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
				g.setFont(smallItalicFont);

				int titleY = 30 - smallItalicFont.getHeight() / 2;

				for (int idx = 0; idx < segmentCount; ++idx) {
					Image segmentImage = (Image) segmentImages.elementAt(idx);
					String segmentLabel = (String) segmentLabels.elementAt(idx);
					int segmentPercentage = ((Short) segmentPercents
							.elementAt(idx)).shortValue();

					int segmentWidth = (short) (barWidth * segmentPercentage / 100);

					// The label is right-aligned 4 pixels before the segment's end.
					g.drawString(segmentLabel, segmentX + segmentWidth - 4, titleY,
							Graphics.TOP | Graphics.RIGHT);

					segmentX = (short) (segmentX + segmentWidth);

					if (segmentImage != null) {
						g.drawImage(segmentImage, segmentX, 22,
								Graphics.TOP | Graphics.LEFT);
						segmentX = (short) (segmentX + segmentImage.getWidth());
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	protected final void pointerPressed(int x, int y) {
		System.out.println(x);
		System.out.println(y);
	}

	protected final void keyReleased(int value) {
	}

	protected final void keyPressed(int value) {
		
		int cmd = getGameAction(value);
		switch (cmd) {
			case Canvas.FIRE:  
				// setCallback must be called before the item receives FIRE or traversal.
				callback.notifyCommand();
				break;
		}

	}

	public final void setCallback(DebouncedForm callback, int callbackIndex) {
		this.callback = callback;
		this.index = callbackIndex;
	}

	protected final void traverseOut() {
		setHighlighted(false);
	}

	public final boolean traverse(int dir, int viewportWidth, int viewportHeigh,
			int[] visRect_inout) {
		
		callback.setSelectedIndex(this.index);
		notifyStateChanged();
		
		setHighlighted(true);
		// Returning false keeps no internal traversal. The item only reports its index, notifies
		// listeners and highlights itself.
		return false;
	}
	
	
	protected final void hideNotify() {
        visible = false;
    }

    protected final void showNotify() {
        visible = true;
    }

}
