package unnamed;

import java.util.TimerTask;

/**
 * Timer task of AnimatedTextItem: each run moves the animation to its next frame.
 */
final class RefreshTask extends TimerTask
{

	private AnimatedTextItem item;

	RefreshTask(AnimatedTextItem item)
	{
		this.item = item;
	}

	public final void run()
	{
		item.nextFrame();
	}

}
