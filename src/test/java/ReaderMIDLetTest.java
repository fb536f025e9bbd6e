import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each test starts ReaderMIDLet in MicroEmulator without a window, as the phone starts it, and
 * presses the phone's keys (UP -1, DOWN -2, LEFT -3 on its default device).
 */
public class ReaderMIDLetTest {
	static final int UP = -1, DOWN = -2, LEFT = -3;
	static File home;

	@BeforeClass
	public static void setHome() throws Exception {
		// MicroEmulator keeps the record store reader.ini under user.home/.microemulator.
		home = Files.createTempDirectory("reader").toFile();
		System.setProperty("user.home", home.getPath());
	}

	@Before
	public void deleteStore() {
		File[] suites = new File(home, ".microemulator").listFiles();
		for (int i = 0; suites != null && i < suites.length; i++)
			for (File f : suites[i].listFiles())
				f.delete();
	}

	static ExtViewText start() throws Exception {
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "ReaderMIDLet"});
		// startApp runs asynchronously, and the first paint sets off.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			Object view = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			if (view instanceof ExtViewText && ((ExtViewText) view).off > 0)
				return (ExtViewText) view;
		}
		throw new AssertionError("the reader did not show a page");
	}

	// Keys arrive asynchronously, and the canvas ignores a press within 300 ms of the last one.
	static void press(int key) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		Thread.sleep(400);
	}

	// The rows on screen, each with the character that ends it, as WriteText draws them.
	static String page(ExtViewText view) {
		final StringBuilder rows = new StringBuilder();
		view.WriteText(new Graphics() {
			public void setColor(int rgb) {
			}

			public void fillRect(int x, int y, int width, int height) {
			}

			public void setFont(Font font) {
			}

			public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
				rows.append(data, offset, length);
			}
		});
		return rows.toString();
	}

	static String text() throws Exception {
		return new String(Files.readAllBytes(Paths.get("src/main/resources/text.txt")), "windows-1251");
	}

	static String squeeze(String s) {
		return s.replaceAll("\\s", "");
	}

	@Test
	public void startShowsTheFirstPage() throws Exception {
		String[] rows = page(start()).split("\n");
		String[] lines = text().split("\r\n");
		assertEquals(lines[0], rows[0]);
		assertTrue(lines[1].startsWith(rows[1] + " "));
	}

	@Test
	public void startsWhenReaderIniCannotBeOpened() throws Exception {
		// A folder in the place of the store's file keeps openRecordStore from opening it.
		new File(home, ".microemulator/suite-null/reader.ini.rs").mkdirs();
		assertEquals(text().split("\r\n")[0], page(start()).split("\n")[0]);
	}

	@Test
	public void nextPageGoesThroughTheWholeTextInRowsThatFit() throws Exception {
		ExtViewText view = start();
		String shown = "";
		for (int i = 0; i < 20 && page(view).length() > 0; i++) {
			for (String row : page(view).split("\n"))
				assertTrue(row, row.length() <= view.s_width);
			shown += page(view);
			// The phone may repaint without a key, as when the screen is shown again.
			view.repaint();
			press(i % 2 == 0 ? DOWN : Canvas.KEY_NUM8);
		}
		assertEquals(squeeze(text()), squeeze(shown));
	}

	@Test
	public void previousPageComesBack() throws Exception {
		ExtViewText view = start();
		String first = page(view);
		press(DOWN);
		String second = page(view);
		press(DOWN);
		press(UP);
		assertTrue(squeeze(page(view)).startsWith(squeeze(second)));
		press(Canvas.KEY_NUM2);
		assertTrue(squeeze(page(view)).startsWith(squeeze(first)));
	}

	@Test
	public void firstPageAfterPagingPastTheEnd() throws Exception {
		ExtViewText view = start();
		String first = page(view);
		// MicroEmulator prints what paint throws to System.err.
		PrintStream err = System.err;
		ByteArrayOutputStream thrown = new ByteArrayOutputStream();
		System.setErr(new PrintStream(thrown));
		try {
			for (int i = 0; i < 40; i++)
				press(DOWN);
		} finally {
			System.setErr(err);
		}
		assertEquals("", thrown.toString());
		assertEquals("", page(view));
		press(Canvas.KEY_NUM4);
		assertTrue(squeeze(page(view)).startsWith(squeeze(first)));
		press(DOWN);
		press(LEFT);
		assertTrue(squeeze(page(view)).startsWith(squeeze(first)));
	}

	@Test
	public void key9Exits() throws Exception {
		start();
		press(Canvas.KEY_NUM9);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof ReaderMIDLet);
	}

	@Test
	public void reopensAtThePageOnScreen() throws Exception {
		ExtViewText view = start();
		for (int i = 0; i < 7; i++)
			press(DOWN);
		// Past the oldest page still in the buffer.
		for (int i = 0; i < 9; i++)
			press(UP);
		press(DOWN);
		press(DOWN);
		press(UP);
		String shown = squeeze(page(view));
		press(Canvas.KEY_NUM9);
		assertTrue(shown.startsWith(squeeze(page(start()))));
	}
}
