/*
 * Runs a render loop for a BobbingHeadView on its own thread, repeating lock, update, draw and
 * post while setRunning(true) holds.
 */
package bobbing.head.hulk.trial;

import android.graphics.Canvas;

class BobbingHeadThread extends Thread
{
	private volatile boolean _run = false;
	private BobbingHeadView _panel;
	
	public BobbingHeadThread(BobbingHeadView panel)
	{
		this._panel = panel;
	}
	
	public void setRunning(boolean run)
	{
		this._run = run;
	}

	public boolean isRunning() {
		return this._run;
	}
	
	@Override
	public void run()
	{
		Canvas c;
		while(_run)
		{
			c = null;
			try
			{
				c = _panel.getHolder().lockCanvas(null);
				synchronized(_panel.getHolder())
				{
					_panel.update();
					_panel.onDraw(c);
				}
			}
			finally
			{
				// Posting sits in finally so a thrown update or draw still releases the locked
				// canvas.
				if(c != null)
				{
					_panel.getHolder().unlockCanvasAndPost(c);
				}
			}
		}
	}
	
}
