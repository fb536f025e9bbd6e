import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Shows one page of the file. The first paint of each page formats it in place, and every paint
 * draws its rows up to off.
 */
public class ExtViewText extends Canvas {

	private final ReaderMIDLet midlet;
	private final Display display;
	private StringBuffer curstring = new StringBuffer("");
	private StringBuffer formatted; // Страница, которая уже отформатирована

	// Параметры отображения на экране
	int scr_width = 128, scr_height = 128; //Размеры дисплея
	int compatible = 1; // Получаем размеры с дисплея 1 - да 0 - нет.
	int bgcolor; // Цвет фона
	int fgcolor; // Цвет текста
	int face;	// Гарнитура шрифта
	int style;	// Стиль шрифта
	int size;	// Размер шрифта
	int s_width, s_height; // Ширина и высота экрана в символах текущего шрифта
	int s_div; 	//s_div - расстояние между строками.
	int off = 0;	// Смещение
	int format_enters = 0;
	int inverse = 0;	// Обратная печать - для переключения назад и вперед
	long oldtime; //Задержка возможного нажатия
	IOFile file; // Входная очередь - страницы файла

	static final int border = 2;

	public ExtViewText(ReaderMIDLet midlet, Display display, IOFile file) {
		this.midlet = midlet;
		this.display = display;
		this.file = file;
		if (compatible == 1) {
			scr_width = getWidth();
			scr_height = getHeight();
		}
		bgcolor = 16777215;
		fgcolor = 0;
		size = Font.SIZE_SMALL;
		face = Font.FACE_SYSTEM;
		style = Font.STYLE_PLAIN;
		curstring = file.NextPage();
		count();
	}

	// Вычисление размеров экрана в символах
	private void count() {
		// Only font sizes SIZE_SMALL and SIZE_MEDIUM are handled. Any other size leaves s_width,
		// s_height and s_div unchanged.
		if (size == Font.SIZE_SMALL) {
			// For SIZE_SMALL a character is taken as 7 by 10 pixels. A 128x128 screen is given 20
			// columns by 9 rows instead of the computed 18 by 12.
			s_width = scr_width / 7;
			s_height = scr_height / 10;
			if (scr_width == 128)
				s_width = 20;
			if (scr_height == 128)
				s_height = 9;
			s_div = 10;
		}
		if (size == Font.SIZE_MEDIUM) {
			s_width = scr_width / 14;
			s_height = scr_height / 20;
			if (scr_width == 128)
				s_width = 14;
			if (scr_height == 128)
				s_height = 6;
			s_div = 14;
		}

	}

	// Форматирование назад должно переворачивать экран и вызывать функцию форматирования.
	private void backformat() {
		StringBuffer revstring = new StringBuffer("");
		// Реверсим исходный массив
		int len = curstring.length();
		for (int i = len - 1; i > 0; i--) {
			revstring.append(curstring.charAt(i));
		}
		curstring.delete(0, len);
		for (int i = 0; i < len - 1; i++) {
			curstring.append(revstring.charAt(i));
		}
		// Теперь вызываем forward-формат
		format();
		// Опять ревесим
		revstring.delete(0, len);
		len = curstring.length();
		for (int i = len - 1; i > 0; i--) {
			revstring.append(curstring.charAt(i));
		}
		curstring.delete(0, len);
		for (int i = 0; i < len - 1; i++) {
			curstring.append(revstring.charAt(i));
		}
		// реверснуть байтоффесет.
		off = len + 1 - off;
		System.out.println(off);
	}

	/**
	 * Wraps curstring in place until s_height rows are filled, then sets off to the drawn length
	 * and reports the page length to file.
	 */
	private void format() {
		int lastword = -1; //Последний пробел между словами
		int lasthyp = -1; //Последнее аналогичное при разрыве по дефису.
		int lastent = -1; //Последний перенос строки
		int rowcount = 0; //переменная, помогающая определить на какой строке нужно прекратить.
		int addEnter = 0;
		int len = curstring.length();
		off = 0;
		for (int i = 0; i < len; i++) {
			char block = curstring.charAt(i);
			// Учитываем существующие переносы...
			if (block == '\n') {
				lastent = i;
				rowcount++;
			}
			// ...или запоминаем позицию последнего пробела.
			if (block == ' ')
				lastword = i;
			// A hyphen counts as a break point only inside a word, with a non-space on both sides.
			if ((block == '-') && (i > 0) && (curstring.charAt(i - 1) != ' ')
					&& (i + 1 < curstring.length())
					&& (curstring.charAt(i + 1) != ' ')) lasthyp = i;
			/*
			 * Если строка слишком длинная, то нужно либо заменить последний
			 * пробел переносом, либо перенести после дефиса, либо, если
			 * слово длиннее строки, вставить перенос после s_width
			 * символов.
			 */
			if (i - lastent > s_width) {
				// A space is replaced rather than inserted, so the length is unchanged and
				// addEnter is not counted. It is preferred when it is at or after the last hyphen.
				if ((lastword > lastent) && (lastword >= lasthyp)) {
					curstring.deleteCharAt(lastword);
					curstring.insert(lastword, '\n');
					lastent = lastword;
					rowcount++;
				} else {
					// Breaking after the hyphen is allowed only if the resulting row still fits in
					// s_width.
					if ((lasthyp > lastent) && (lasthyp > lastword)
							&& (lasthyp + 1 - lastent <= s_width)) {
						curstring.insert(lasthyp + 1, '\n');
						lastent = lasthyp + 1;
						rowcount++;
						addEnter++;
						// The insert lengthened the buffer, so the loop bound must grow with it.
						len++;
					} else {
						// No break point on this row, so the word is split at i.
						curstring.insert(i, '\n');
						lastent = i;
						rowcount++;
						addEnter++;
						len++;
					}
				}
			}
			// Когда строк показалось больше, чем влезает на экран - конец.
			if (rowcount >= s_height) {
				// off points just past the newline that ends the last visible row.
				off = lastent + 1;// Размер всей строки
				break;
			}
		}
		// Если строка короче экрана, возвращаем всю её длину.
		if (off == 0) {
			off = len;
		}
		// Вставленные переносы в длину страницы файла не входят
		file.SetPageLength(off - addEnter);
	}

	public void backWriteText(Graphics g) {
		g.setColor(bgcolor);
		g.fillRect(0, 0, scr_width, scr_height);
		g.setColor(fgcolor);
		g.setFont(Font.getFont(face, style, size));
		int row = 0; //Сколько строк записано сейчас.
		char s[] = new char[s_width];
		int c = 0; // Позиция в строке (номер)
		int i = off;
		while (i < curstring.length()) {
			char block = curstring.charAt(i);
			if ((block == '\n') || (i == off - 1)) {
				row++;
				g.drawChars(s, 0, c, border, (row - 1) * s_div, Graphics.TOP
						| Graphics.LEFT);
				c = 0;
			} else {
				s[c] = block;
				c++;
			}
			i++;
		}
	}

	public void WriteText(Graphics g) {
		g.setColor(bgcolor);
		g.fillRect(0, 0, scr_width, scr_height);
		g.setColor(fgcolor);
		g.setFont(Font.getFont(face, style, size));
		int row = 0; //Счетчик строк
		// One extra slot holds the character that ends a row.
		char s[] = new char[s_width + 1];
		int c = 0;
		int i = 0;
		while (i < off) {
			char block = curstring.charAt(i);
			// The last character before off also flushes the row, so a final row without a newline
			// is still drawn.
			if ((block == '\n') || (i == off - 1)) {
				s[c] = block;
				c++;
				g.drawChars(s, 0, c, border, row * s_div, Graphics.TOP
						| Graphics.LEFT);
				row++;
				c = 0;
			} else {
				s[c] = block;
				c++;
			}
			i++;
		}
	}

	// Форматирование новой страницы и вывод на экран. Повторная перерисовка страницу не
	// форматирует, иначе позиция в файле сдвинулась бы ещё раз.
	public void paint(Graphics g) {
		if (formatted != curstring) {
			formatted = curstring;
			format();
		}
		WriteText(g);
	}

	// Управление кнопками
	protected void keyPressed(int keyCode) {
		long newtime;
		newtime = System.currentTimeMillis();
		// Presses within 300 ms of the last accepted one are ignored, and oldtime moves only on an
		// accepted press.
		if (newtime > (oldtime + 300)) {
			switch (keyCode) {
			// Each negative key code is handled together with a keypad digit.
			case -3:
			case Canvas.KEY_NUM4:
				// Листаем начало файла.
				inverse = 0;
				curstring = file.FirstPage();
				repaint();
				break;
			case -2:
			case Canvas.KEY_NUM8:
				// Это и есть следующая страница, форматирование идет в paint.
				inverse = 0;
				curstring = file.NextPage();
				repaint();
				break;
			case -1:
			case Canvas.KEY_NUM2:
				// Предыдущая страница.
				inverse = 1;
				curstring = file.PreviousPage();
				repaint();
				break;
			case Canvas.KEY_NUM9:
				// notifyDestroyed не вызывает destroyApp, поэтому файл закрываем сами.
				midlet.destroyApp(true);
				midlet.notifyDestroyed();
				break;
			default:
				break;
			}
			oldtime = newtime;
		}
	}
}
