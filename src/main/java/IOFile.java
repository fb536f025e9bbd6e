import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Holds up to six pages of converted text in buffer. pagelength[1..curpl] are the lengths of pages
 * in it, bufpos is where the next page starts in buffer, and filepos is the position of buffer's
 * start.
 */
class IOFile {

	private String c_filename;

	private InputStream is;
	private int off;
	StringBuffer buffer = new StringBuffer("");
	private RecordStore record;
	// Таблица символов для байтов >= 0x80 (индекс - отрицательное значение байта)
	String letters = new String("o\u044f\u044e\u044d\u044c\u044b\u044a\u0449\u0448\u0447\u0446\u0445\u0444\u0443\u0442\u0441\u0440\u043f\u043e\u043d\u043c\u043b\u043a\u0439\u0438\u0437\u0436\u0435\u0434\u0433\u0432\u0431\u0430\u042f\u042e\u042d\u042c\u042b\u042a\u0429\u0428\u0427\u0426\u0425\u0424\u0423\u0422\u0421\u0420\u041f\u041e\u041d\u041c\u041b\u041a\u0419\u0418\u0417\u0416\u0415\u0414\u0413\u0412\u0411\u0410aaaa\u0430\u0430\u0430\u0451");
	/**
	 * Indexed by the byte value itself, and only codes 33 to 126 are looked up.
	 */
	String eletters = new String("ooooooooooooooooooooooooooooooooo!o#$%oo()*+,-./0123456789:;ooo?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]o_oabcdefghijklmnopqrstuvwxyzooo~");
	int[] pagelength = { 0, 0, 0, 0, 0, 0, 0 };
	private int curpl = 0; // Номер текущей страницы в буфере
	int bufpos = 0, filepos = 0;
	int realpos = 0;
	int oldrealpos = 0;
	// Максимальная длина страницы в символах
	int page_max = 256;
	
	IOFile(String fname) {
		c_filename = fname;
		OpenFile();
		OpenRecordStore();
	}
// Процедура закрытия файла, вызывается при выходе.
	void Close()
	{
		try {
			if (is != null) {
				is.close(); 
			}
		} catch (IOException e) {
		}
		if (record != null) {
			try {
				record.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
	// Открытие файла
	private boolean OpenFile() {
		is = getClass().getResourceAsStream(c_filename);
		if (is == null) {
			System.out.println("Could not find the file " + c_filename);
			return false;
		}
		return true;
	}
	// Открытие файла ini
	private boolean OpenRecordStore() {
		try {
			record = RecordStore.openRecordStore("reader.ini", true);
		} catch (RecordStoreException e) {
		}
			return true;
	}
	// Листание к первой странице
	public StringBuffer FirstPage() {
		StringBuffer tempbuf = new StringBuffer("");
		// Slots 0 and 6 are not reset here.
		for (int i = 1; i < 6; i++)
			pagelength[i] = 0;
		filepos = 0;
		bufpos = 0;
		curpl = 0;
		buffer.delete(0, buffer.length());
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
		}
		is = getClass().getResourceAsStream(c_filename);

		// Заполняем основной буфер шестью максимальными длинами страницы
		buffer = ReadPage(page_max * 6);
		// Конечная позиция равна начальной плюс максимально
		// возможное количество знаков. Защита от выхода за пределы строки.
		int maxend = 0;
		if ((bufpos + page_max) < (buffer.length()))
			maxend = bufpos + page_max;
		else
			maxend = buffer.length();

		// Запись в StringBuffer
		for (int i = bufpos; i <= maxend && i < buffer.length(); i++)
			tempbuf.append(buffer.charAt(i));
		// Сохраняем позицию для последующего открытия.
		SavePosition();
		// The first page is slot 1, so format fills pagelength[1] through SetPageLength.
		curpl += 1;
		return tempbuf;
	}
	// Листание к предыдущей странице
	public StringBuffer PreviousPage() {
		int maxend = 0;
		StringBuffer tempbuf = new StringBuffer("");
		if (curpl >= 2) {
			bufpos -= pagelength[curpl];
			bufpos -= pagelength[curpl - 1];
			curpl -= 1;
			// Fifteen characters beyond the recorded length give format some slack to re-wrap the
			// page.
			maxend = bufpos + pagelength[curpl] + 15;
			if (maxend > buffer.length()) maxend = buffer.length();
			for (int i = bufpos; i < maxend; i++) tempbuf.append(buffer.charAt(i));	
		} else {
			// Если curpl < 2, мы листаем сразу после первой страницы.
			bufpos -= pagelength[curpl];
			for (int i = bufpos; i <= page_max + bufpos && i < buffer.length(); i++)
				tempbuf.append(buffer.charAt(i));
		}
		// Сохраняем позицию для последующего открытия.
		SavePosition();
		return tempbuf;
	}

	// Листание к следующей странице
	public StringBuffer NextPage() {
		int maxend = 0;
		StringBuffer tempbuf = new StringBuffer("");
		// Если очередь переполнится, начинаем выбрасывать данные.
		// Если мы упираемся в предел в 6 страниц,
		// перемещаем смещение (bufpos и filepos) и выбрасываем первую страницу из
		// нумерации.
		if (curpl > 5) {
			bufpos -= pagelength[1];
			filepos += pagelength[1];
			DeleteFirstPage();
		}
		// An empty buffer means the first read, which starts from the saved position.
		if (buffer.length() == 0) {
			SkipBytes(0);
			buffer = ReadPage(page_max * 6);
		}
		// Если в буфере осталось меньше двух страниц, дополняем его
		// двумя максимальными длинами страницы.
		if ((buffer.length() - bufpos) < (page_max * 2)) {
			// Доборка буфера. Если размер буфера превысит шесть максимальных
			// длин страницы, сокращаем его.
			buffer.append(ReadPage(page_max * 2));

			if (buffer.length() > (page_max * 6)) {
				// Удаляем первую страницу из буфера.
				bufpos -= pagelength[1];
				filepos += pagelength[1];
				DeleteFirstPage();
			}
		}
		// Конечная позиция равна начальной плюс максимально
		// возможное количество знаков. Защита от выхода за пределы строки.
		if ((bufpos + page_max) < (buffer.length()))
			maxend = bufpos + page_max;
		else
			maxend = buffer.length();

		// Запись в StringBuffer
		for (int i = bufpos; i < maxend; i++) {
			if (i < buffer.length())
				tempbuf.append(buffer.charAt(i));
			else {
				System.out.println("OVERFLOW!!! " + i);
				break;
			}
		}
		// Сохраняем позицию для последующего открытия.
		SavePosition();
		curpl += 1;
		return tempbuf;
	}

	// Сохранение текущей позиции
	private void SavePosition() {
		// The saved position is where the page about to be shown starts: filepos plus bufpos,
		// counted in converted characters.
		int newpos = filepos + bufpos;
		// Позиция хранится тремя байтами по основанию 100
		int h = newpos / 10000;
		int m = (newpos - h * 10000) / 100;
		int l = newpos - (h * 10000 + m * 100);
		byte[] buf = new byte[3];
		buf[0] = (byte) h;
		buf[1] = (byte) m;
		buf[2] = (byte) l;
		if (record != null) {
			try {
				// setRecord fails while record 1 does not exist, so the first save falls back to
				// addRecord, and a new store's first record gets ID 1.
				record.setRecord(1, buf, 0, 3);
			} catch (RecordStoreException e) {
				try {
					record.addRecord(buf, 0, 3);
				} catch (RecordStoreException gg) {
					System.out.println("Can't write! ");
				}
			}
		}
	}

	// Чтение сохранённой позиции
	private int ReadPosition() {
		byte[] buf = new byte[3];
		buf[0] = 0;
		buf[1] = 0;
		buf[2] = 0;
		// A record store that could not be opened, or a missing record, restarts from position 0.
		if (record == null)
			return 0;
		try {
			record.getRecord(1, buf, 0);
		} catch (RecordStoreException x) {
			return 0;
		}
		return buf[0] * 10000 + buf[1] * 100 + buf[2];
	}

	// пропуск байт
	private void SkipBytes(int pos) {
		// 0 means "use the saved position", so an explicit skip to 0 cannot be requested.
		if (pos == 0)
			pos = ReadPosition();
		try {
			if (is != null)
				for (int i = 0; i < pos; i++) {

					// "\n" в файле не учитываются
					if (is.read() == '\n')
						i--;
				}
		} catch (IOException e) {
		}
		filepos = pos;
	}
	
	// Удаление первой по очереди страницы
	private void DeleteFirstPage() {
		// The first page is dropped even when its length is 0, so curpl always goes down.
		buffer.delete(0, pagelength[1]);
		for (int i = 1; i < 6; i++)
			pagelength[i] = pagelength[i + 1];
		pagelength[6] = 0;
		curpl--;
	}
	
	// Назначить длину страницы
	public void SetPageLength(int l) {
		if (l >= 0) {
			bufpos += l;
			pagelength[curpl] = l;
		}
	}

	// Чтение страницы
	private StringBuffer ReadPage(int length) {
		// A length of 0 reads 1024 bytes.
		if(length==0) length = 1024;
		StringBuffer tempbuf = new StringBuffer("");
		byte[] buf = new byte[length];
		int len = 0;
		try {
			if (is != null) {
				// One read may return fewer bytes than asked for, and -1 at the end of the stream
				// yields an empty result.
				len = is.read(buf, 0, length);
			}
		} catch (IOException xx) {
		}
		if (len > 0)
			tempbuf = ConvertString(buf, len);
		return tempbuf;
	}

	public StringBuffer ConvertString(byte[] input, int length) {
		int i = 0, block = 0;
		if(length==0) length = 1024;
		StringBuffer temp = new StringBuffer();
		for (i = 0; i < length; i++) {
			block = input[i];
			if (block < 0) {
				if (0 - block < letters.length()) {
					temp.append(letters.charAt(0 - block));
				} else {
					temp.append(" ");
				}
			} else {
				// CR becomes a newline and LF is dropped, so CRLF gives one line break and a bare
				// LF gives none.
				if (block == '\r') {
					temp.append("\n");
				} else if(block == '\n') {
					// LF пропускаем, перенос строки даёт CR
				} else {
				if (block == ' ') {
					temp.append(" ");
				} 
				else {
				if (block == '"') {
					temp.append('"');
				} else {
				// Remaining control codes and 127 become spaces.
				if ((block < 33) || (block > 126)) {
					temp.append(" ");
				} else {
					temp.append(eletters.charAt(block));
				}
				}}
				}
			}
		}
		return temp;
	}
}
