/*
 * High-score table kept as an in-memory Vector of "name=score" strings, with the same entries held
 * as records in a RecordStore. init stores the settings and loads the records in comparator order,
 * and it must run first because it creates the list. qualifies and addScore scan that list in sort
 * order. addScore inserts the new entry, trims the list back to maxEntries, deletes the dropped
 * record and writes the new one. A ScoreForm with focus 0 asks for a name and then shows the
 * table, one with focus 1 shows the score and table, and both return to returnForm.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class ScoreForm extends Form implements CommandListener {
	private Axion game;
	private Form returnForm;
	private Command submitCommand;
	private Command backCommand;
	private Command okCommand;
	private TextField nameField;
	private int score;

	public static final byte ORDER_ASCENDING = 1;
	public static final byte ORDER_DESCENDING = 2;

	private static RecordStore store;
	private static int maxEntries;
	private static String storeName;
	private static byte unusedOrder;
	private static byte sortOrder;
	private static Vector entries;

	/* Orders "name=score" records by the number after '=' */
	static RecordComparator scoreComparator = new RecordComparator() {
		// Compares the numbers after the first '=' in each record, with non-numeric text counting
		// as 0. Example: "ann=50" and "bob=20" in descending order give PRECEDES, so 50 comes
		// first.
		public int compare(byte[] a, byte[] b) {
			int idx = 0;

			while (idx <= a.length && a[idx] != '=')
				idx++;

			// ++idx steps past the '=' itself, so only the digits are parsed.
			String strA = new String(a, ++idx, a.length - idx);
			int scoreA = 0;
			try {
				scoreA = Integer.parseInt(strA);
			} catch (NumberFormatException nfe) {}

			idx = 0;

			while (idx <= b.length && b[idx] != '=')
				idx++;

			String strB = new String(b, ++idx, b.length - idx);
			int scoreB = 0;
			try {
				scoreB = Integer.parseInt(strB);
			} catch (NumberFormatException nfe) {}

			if (scoreA == scoreB)
				return RecordComparator.EQUIVALENT;

			if (scoreA > scoreB)
				return (sortOrder == ORDER_ASCENDING)
					? RecordComparator.FOLLOWS
					: RecordComparator.PRECEDES;

			return (sortOrder == ORDER_ASCENDING)
				? RecordComparator.PRECEDES
				: RecordComparator.FOLLOWS;
		}
	};

	public ScoreForm(Axion game, Form returnForm, String title, int focus, int sc) {
		super(title);
		submitCommand = new Command(Resources.saveText, Command.SCREEN, 1);
		backCommand = new Command(Resources.cancelText, Command.BACK, 2);
		okCommand = new Command(Resources.continueText, Command.BACK, 3);
		this.game = game;
		this.returnForm = returnForm;
		score = sc;

		if (focus == 0) {
			this.append(Resources.scoreLabelText + score);
			// The name field starts as a single space and holds at most 8 characters.
			nameField = new TextField(Resources.nameLabelText, " ", 8,
					TextField.ANY);
			this.append(nameField);
			this.addCommand(submitCommand);
			this.addCommand(backCommand);
		}
		if (focus == 1) {
			this.append(Resources.yourScoreText + score + "\n");
			this.append(ScoreForm.getScoresText());
			this.addCommand(okCommand);
		}

		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s) {
		if (c == submitCommand) {
			String name = nameField.getString();
			if (name.length() >= 9)
				name = name.substring(0, 9);
			ScoreForm.addScore(name, score);
			removeCommand(submitCommand);
			removeCommand(backCommand);
			addCommand(okCommand);
			// Deletes index 1 before index 0, because removing item 0 first would shift the name
			// field down to index 0. This removes both items before the table is appended.
			delete(1);
			delete(0);
			setTitle(Resources.topScoreText);
			append(ScoreForm.getScoresText());
		}
		if (c == backCommand)
			game.display.setCurrent(returnForm);
		if (c == okCommand)
			game.display.setCurrent(returnForm);
	}

	public static void init(String _storeName, int _maxEntries, byte _order) {
		storeName  = _storeName;
		maxEntries = _maxEntries;
		sortOrder  = _order;
		entries    = new Vector(maxEntries);
		load();
	}

	public static boolean qualifies(int sc) {
		int i = 0;

		// While the table is not full, any score qualifies.
		if (entries.size() < maxEntries)
			return true;

		// Looks for the first entry the score ties or beats. Example, descending [90,70,50,30,10]:
		// a score of 40 stops at index 3 and qualifies, a score of 10 ties the last entry and
		// qualifies, and a score of 5 runs past the end and does not.
		while (i < entries.size()) {
			String entry = (String) entries.elementAt(i);
			String num = entry.substring(entry.indexOf('=') + 1, 
					entry.length());
			int entryscore = 0;

			try {
				entryscore = Integer.parseInt(num);
			} catch (NumberFormatException nfe) {}

			if (sortOrder == ORDER_ASCENDING) {
				if (sc <= entryscore)
					break;
			} else {
				if (sc >= entryscore)
					break;
			}
			i++;
		}
		return i < entries.size();
	}

	public static void addScore(String player, int sc) {
		try {
			int i = 0;
			String name = player;
			if (name == null)
				name = "player";

			String entry = name + "=" + sc;

			if (entries.size() != 0) {
				while (i < entries.size()) {
					String current = (String) entries.elementAt(i);
					String num = current.substring(current.indexOf('=') + 1, 
							current.length());
					int entryscore = 0;

					try {
						entryscore = Integer.parseInt(num);
					} catch (NumberFormatException nfe) {}

					if (sortOrder == ORDER_ASCENDING) {
						// The new entry goes ahead of the first one it ties or beats, so it ranks
						// above older equal scores.
						if (sc <= entryscore) {
							entries.insertElementAt(entry, i);
							break;
						}
					} else {
						if (sc >= entryscore) {
							entries.insertElementAt(entry, i);
							break;
						}
					}
					i++;
				}

				// No entry was tied or beaten, so the new entry goes at the end.
				if (i == entries.size())
					entries.addElement(entry);
			} else {
				entries.addElement(entry);
			}

			store = RecordStore.openRecordStore(storeName, true);

			// When over the limit, the last entry is dropped from memory, and the first stored
			// record with identical text is deleted.
			if (entries.size() > maxEntries) {
				String removed = (String) entries.elementAt(entries.size() - 1);
				entries.removeElementAt(entries.size() - 1);
				RecordEnumeration re = store
						.enumerateRecords(null, scoreComparator, false);
				boolean found = false;

				while (re.hasNextElement() && !found) {
					i = re.nextRecordId();
					String entryStr = new String(store.getRecord(i));
					if (entryStr.equals(removed)) {
						found = true;
						store.deleteRecord(i);
					}
				}
			}
			// The new entry's record is written after any trimming, and the store is closed each
			// time.
			store.addRecord(entry.getBytes(), 0, entry.getBytes().length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	private static void load() {
		try {
			store = RecordStore.openRecordStore(storeName, true);
			// Records come back in comparator order, so the list starts out sorted.
			RecordEnumeration re = store.enumerateRecords(null, scoreComparator, false);
			while (re.hasNextElement())
				entries.addElement(new String(re.nextRecord()));

			store.closeRecordStore();
		} catch (Exception e) {}
	}

	public static String getScoresText() {
		StringBuffer contents = new StringBuffer();
		for (int i = 0; i < entries.size(); i++) {
			String entry = (String) entries.elementAt(i);
			// Each line reads "rank. name ... score", with rank starting at 1.
			contents.append(i + 1).append(". ");
			contents.append(entry.substring(0, entry.indexOf('=')));
			contents.append(" ... ");
			contents.append(entry.substring(entry.indexOf('=') + 1,
					entry.length()));
			contents.append("\n");
		}
		System.gc();
		return contents.toString();
	}
}
