/*
 * Ties the MIDlet lifecycle to one MainCanvas through static fields: the constructor builds it and
 * starts its thread, startApp shows it, and pauseApp and destroyApp pass pause and shutdown on to
 * it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {
	
	public static MainCanvas gameCanvas;
	public static Display display;
	public final void startApp()
	{
		// gameCanvas is still null here if building it threw in the constructor.
		display.setCurrent(gameCanvas);
	}
	
    public final void pauseApp() {
		if( gameCanvas != null )
			gameCanvas.hideNotify();
		notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {		
		if(gameCanvas != null){
			MainCanvas.stopThread();
		}
		// Clearing the statics means later pauseApp or destroyApp calls skip the canvas and
		// display steps.
		gameCanvas = null;
		if(display != null)
			display.setCurrent(null);
		display = null;
		notifyDestroyed();
    }
	public final void exit()
	{
		destroyApp(false);
	}
    public GameMidlet() {			
		display = Display.getDisplay(this);
		try{
			gameCanvas = new MainCanvas(this);
			// The thread starts only after the canvas constructor has returned.
			MainCanvas.gameThread.start();
		}catch(Exception e){
			e.printStackTrace();
		}
        }
}
