package unnamed;

import java.util.TimerTask;

import wit.mobileatm.core.TMB;

final class RepaintTask extends TimerTask {
	private final AtmCanvas canvas;
	private long lastRepaint;

	RepaintTask(AtmCanvas canvas) {
		this.canvas = canvas;
		this.lastRepaint = 0;
	}

	// The painting loop
	public final void run() {
		long now = System.currentTimeMillis();
		boolean doPaint = false;

		if (AtmCanvas.isShowingResource(this.canvas) && AtmCanvas.getResourceFrame(this.canvas) > 0) {
			// Normal resource animation uses this shortcut
			doPaint = true;
		} else if (AtmCanvas.getRequest() != null && AtmCanvas.getRequest().finished == false) {
			// There's a request that is not finished yet
			if (AtmCanvas.getOverlayImage() == null && AtmCanvas.getSpinnerImage() == null) {
				// If there's no pending image or resource, repaint
				doPaint = true;
			}
		} else if (AtmCanvas.getOverlayImage() != null) {
			// There's an image that wants to be seen
			if (now >= AtmCanvas.getOverlayUntil()) {
				// Repaint once when the overlay time has been reached
				if (this.lastRepaint < AtmCanvas.getOverlayUntil()) {
					doPaint = true;
				}
			}
		}

		if (this.canvas.isShown() && doPaint == true) {
			TMB.getInstance().getMainScreen().repaint();
			this.lastRepaint = now;
		}
	}
}
