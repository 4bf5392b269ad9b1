/*
 * Shows a splash image centred on a white screen for 1.5 seconds, then switches to the screen
 * given at construction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SplashCanvas extends Canvas {

	private Image image;
	private Displayable next;
	private final SettingsScreen owner;

	public SplashCanvas(SettingsScreen owner, Image image, Displayable next) {
		this.owner = owner;
		this.image = image;
		this.next = next;
	}

	/**
	 * Blocks the caller for 1.5 s; an interrupt only shortens the wait and the next screen still
	 * appears.
	 */
	public void showFor()  {
		Display.getDisplay(Papla.getInstance()).setCurrent(this);
		repaint();
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
		}
		Display.getDisplay(Papla.getInstance()).setCurrent(next);
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.VCENTER
				| Graphics.HCENTER);
	}

}
