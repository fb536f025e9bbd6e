/*
 * Starts the reader: construction opens the text file and builds the page canvas over it, startApp
 * fetches the Display once and shows that canvas, and destroyApp closes the file and record store.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class ReaderMIDLet extends MIDlet {
	private Display display = null;
	private ExtViewText gtext;
	IOFile file = new IOFile("text.txt");

	public ReaderMIDLet() {
		gtext = new ExtViewText(this, display, file);
	}

	protected void startApp() throws MIDletStateChangeException {
		// setDisplayable relies on this non-null Display, so startApp must run before any call to
		// it.
		if (display == null) {display = Display.getDisplay(this);}
		setDisplayable(gtext);
	}

	protected void pauseApp() {
	}

	/**
	 * Closes the text file and the record store.
	 */
	protected void destroyApp(boolean unconditional) {
		file.Close();
	}

	/**
	 * Sets which UI to view
	 * 
	 * @param current
	 */
	public void setDisplayable(Displayable current) {
		display.setCurrent(current);
	}

}
