import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mid extends MIDlet {
	protected void destroyApp(boolean unconditional){}
	protected void pauseApp(){}
	protected void startApp(){
		Display.getDisplay(this).setCurrent(new GameCanvas(this));
	}
}
