/*
 * MIDlet entry point that creates the game canvas once and shows it each time startApp runs.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
	private GameCanvas canvas;
	protected void destroyApp(boolean unconditional){}
	protected void pauseApp(){}
	protected void startApp(){
		if (canvas == null) canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}
}
