/*
 * Drives a live Scan_Header window the way a user would and checks what it shows, prints and
 * writes. Each test gets a fresh plugin after its static fields are reset. Buttons are clicked
 * directly, or through press when a modal dialog opens: press clicks on the event thread while a
 * thread from answer waits for the dialog by title and acts on it. File choosers are replaced by
 * ones that return a fixed folder at once, and small DICOM files written by dicom stand in for
 * scanned images. Errors raised in answer threads are kept in failure and rethrown by close after
 * every window is gone.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import ij.IJ;
import ij.ImagePlus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test for each thing a user does in Scan_Header, pressing its buttons and answering its
 * dialogs from another thread as a user would, then the rules those rest on. Runs under Xvfb.
 */
public class ScanHeaderTest
{
	/**
	 * Gives each test a new folder, removed when the test ends, so scans see only the files that
	 * test writes.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Scan_Header sh;
	/**
	 * Set when the test object is built, before open swaps System.out, so close can put the real
	 * stream back.
	 */
	PrintStream console = System.out;
	ByteArrayOutputStream results = new ByteArrayOutputStream();
	/**
	 * Synchronized because answer threads add to it from the event thread while the test thread
	 * reads it after join.
	 */
	List<String> said = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Static and volatile because the static answer thread writes it and close reads it on the
	 * test thread.
	 */
	static volatile Exception failure;

	@Before
	public void open()
	{
		// These fields are static and outlive each test in the same JVM, so they are zeroed before
		// the new window is built; campo starts at the series UID code, which Study mode changes
		// to 0020,000D.
		Scan_Header.numCalc = Scan_Header.numDose = Scan_Header.serieStudy = Scan_Header.dReport = Scan_Header.pres = 0;
		Scan_Header.campo = "0020,000E";
		failure = null;
		// IJ.write prints here when ImageJ's own window is not open
		System.setOut(new PrintStream(results, true));
		sh = new Scan_Header();
	}

	@After
	public void close() throws Exception
	{
		System.setOut(console);
		// Closes dialogs and any Tetris frame too, so the next test's window searches do not find
		// stale windows.
		for (Window w : Window.getWindows())
			w.dispose();
		// Thrown only after cleanup, so a dialog action that failed on another thread still fails
		// this test.
		if (failure != null)
			throw failure;
	}

	@Test
	public void opensTheMainWindow()
	{
		assertTrue(sh.isShowing());
		assertEquals("Scan Header", sh.menu.getText());
		assertEquals("About this plugin...", sh.menu.getItem(0).getText());
		assertEquals("Exit", sh.menu.getItem(2).getText());
		for (String name : new String[] {"Select Folder", "Select TXT", "Config", "Create TXT", "Reset", "Start!"})
			assertNotNull(name, find(sh, AbstractButton.class, name));
		for (int i = 0; i < 42; i++)
			assertTrue(Scan_Header.tagT[i].isShowing() && Scan_Header.tagT[i].getText().equals("0000,0000"));
		// The main window shows exactly two labels whose icons have a non-zero width.
		assertEquals(2, all(sh, JLabel.class).stream().filter(l -> l.getIcon() != null && l.getIcon().getIconWidth() > 0).count());
	}

	@Test
	public void selectFolderListsEveryFile() throws Exception
	{
		File dir = tmp.newFolder("images");
		new File(dir, "sub").mkdir();
		new File(dir, "a.dcm").createNewFile();
		new File(dir, "sub/b.dcm").createNewFile();
		sh.chooser = chooser(dir);
		sh.openFolder.doClick();
		// The second choice of the same folder still counts two files, so choosing again replaces
		// the earlier list instead of adding to it.
		sh.openFolder.doClick();
		assertEquals("images (2)", sh.nameFolder.getText());
		assertTrue(results.toString().contains(new File(dir, "sub/b.dcm").toString()));
	}

	@Test
	public void selectTxtFillsTheSlots() throws Exception
	{
		File txt = tmp.newFile("tags.txt");
		Files.write(txt.toPath(), asList("0008,0050", "0010,0010"));
		// setVisible does nothing, so the dialog never blocks and the directory and file set below
		// are read back as the user's choice.
		sh.fd = new FileDialog((Frame) null)
		{
			@Override
			public void setVisible(boolean b)
			{
			}
		};
		sh.fd.setDirectory(tmp.getRoot() + File.separator);
		sh.fd.setFile("tags.txt");
		sh.openTxt.doClick();
		assertEquals("tags.txt", sh.nameTxt.getText());
		assertEquals("0010,0010", Scan_Header.tagT[1].getText());
		// Lines go to slots in file order and check only those slots: two lines, slots 0 and 1.
		assertTrue(Scan_Header.tag[0].isSelected() && Scan_Header.tag[1].isSelected() && !Scan_Header.tag[2].isSelected());
	}

	@Test
	public void createTxtSavesTheSelectedTags() throws Exception
	{
		select(0, "0008,0050");
		select(5, "0020,000E");
		sh.chooser = chooser(tmp.getRoot());
		press(sh.createTxt, okMessages(1));
		// Scan.txt lands in the chosen folder and holds the checked codes in slot order, one per
		// line.
		assertEquals(asList("0008,0050", "0020,000E"), Files.readAllLines(new File(tmp.getRoot(), "Scan.txt").toPath()));
	}

	@Test
	public void resetClearsEverything()
	{
		select(3, "0008,0050");
		// Nonzero mode flags show that Reset zeroes them as well as the slots.
		Scan_Header.serieStudy = Scan_Header.dReport = 1;
		sh.reset.doClick();
		for (int i = 0; i < 42; i++)
			assertTrue(!Scan_Header.tag[i].isSelected() && Scan_Header.tagT[i].getText().equals("0000,0000"));
		assertEquals(0, Scan_Header.serieStudy + Scan_Header.dReport);
	}

	@Test
	public void configWritesTheModeBack() throws Exception
	{
		select(0, "0008,0050");
		select(1, "0018,0050");
		config("Study", "0018,0050");
		assertEquals(2, Scan_Header.serieStudy);
		assertEquals("0020,000D", Scan_Header.campo);
		assertEquals(1, Scan_Header.numCalc);
		assertEquals("0018,0050", Scan_Header.calcola[0]);
		config("Dose Report", "Dose Info", "999");
		assertEquals(0, Scan_Header.serieStudy);
		assertEquals(1, Scan_Header.dReport);
		assertEquals(asList("Dose Info", "999"), asList(Scan_Header.dose).subList(0, Scan_Header.numDose));
		config("Off");
		assertEquals(0, Scan_Header.serieStudy + Scan_Header.dReport + Scan_Header.numCalc + Scan_Header.numDose);
	}

	@Test
	public void startFillsOneRowPerImage() throws Exception
	{
		File dir = tmp.newFolder();
		new File(dir, "sub").mkdir();
		dicom(dir, "a.dcm", "S1", "1", "CT");
		dicom(new File(dir, "sub"), "b.dcm", "S2", "2", "CT");
		select(0, "0008,0050");
		select(1, "0018,1000");
		select(2, "0010,0010");
		scan(dir);
		// Row 0 holds the tag codes and row 1 their descriptions; a tag absent from the images
		// (0018,1000) leaves a null description, and image rows from row 2 are numbered from 1.
		assertEquals(asList("Num", null, "0008,0050", "0018,1000", "0010,0010"), row(0, 0, 1, 2, 3, 4));
		assertEquals(asList("Img name", "Accession Number", null, "Patient's Name"), row(1, 1, 2, 3, 4));
		assertEquals(asList(1, "a.dcm", "ACC-a.dcm", null, "Doe^a.dcm"), row(2, 0, 1, 2, 3, 4));
		assertEquals(asList(2, "b.dcm", "ACC-b.dcm"), row(3, 0, 1, 2));
		assertTrue(sh.dialog.isShowing());
	}

	@Test
	public void seriesGroupsImagesWithStatistics() throws Exception
	{
		File dir = tmp.newFolder();
		dicom(dir, "a.dcm", "S1", "1", "CT");
		dicom(dir, "b.dcm", "S2", "5", "CT");
		dicom(dir, "c.dcm", "S1", "3", "CT");
		dicom(dir, "d.dcm", null, "2", "CT");
		dicom(dir, "e.dcm", null, "4", "CT");
		select(0, "0018,0050");
		config("Series", "0018,0050");
		scan(dir);
		// Column 3 holds the mean and takes the tag's description, column 4 the deviation, columns
		// 5 and 6 min and max, column 7 the series UID.
		assertEquals(asList("Num of img", "Slice Thickness", "Dev std", "Series Instance UID"), row(1, 1, 3, 4, 7));
		// S1 holds a and c with thicknesses 1 and 3: mean 2, deviation sqrt((1+1)/(2-1)) = 1.414,
		// min 1, max 3.
		assertEquals(asList(2, "2.0", "1.414", "1.0", "3.0", "S1"), row(2, 1, 3, 4, 5, 6, 7));
		// A series with one image (b) shows that image's name and raw value instead of statistics.
		assertEquals(asList(null, "b.dcm", "5", null, "S2"), row(3, 1, 2, 3, 4, 7));
		// d and e lack a series UID and form one group: 2 and 4 give mean 3, deviation 1.414; two
		// header rows plus three groups make five rows.
		assertEquals(asList(2, "3.0", "1.414", "2.0", "4.0", null), row(4, 1, 3, 4, 5, 6, 7));
		assertEquals(5, sh.model.getRowCount());
	}

	// Config OK three times: the dose entries must not pile up past the four slots. The report goes
	// into the image folder itself, and c.dcm has no patient name.
	@Test
	public void doseReportCopiesMatchingImages() throws Exception
	{
		File dir = tmp.newFolder("in");
		// Only a and c match the "Dose Info" description; c also lacks patient name and series.
		File image = dicom(dir, "a.dcm", "S1", "1", "Dose Info");
		dicom(dir, "b.dcm", "S1", "1", "CT");
		dicom(dir, "c.dcm", null, "1", "Dose Info");
		for (int i = 0; i < 3; i++)
			config("Dose Report", "Dose Info", "999");
		sh.chooser = chooser(dir);
		sh.openFolder.doClick();
		press(sh.start, okMessages(1));
		assertEquals(asList(1, 2, null), asList(sh.table.getValueAt(2, 0), sh.table.getValueAt(3, 0), sh.table.getValueAt(4, 0)));
		// Compared as sets because the order in which files are listed is not fixed.
		assertEquals(new HashSet<Object>(asList(asList("a.dcm", "ACC-a.dcm", "Doe^a.dcm", "Dose Info"), asList("c.dcm", "ACC-c.dcm", null, "Dose Info"))),
			new HashSet<Object>(asList(row(2, 1, 2, 3, 4), row(3, 1, 2, 3, 4))));
		assertEquals(new HashSet<String>(asList("a.dcm", "c.dcm")), new HashSet<String>(asList(new File(dir, "Dose_Report").list())));
		// The copy in Dose_Report is byte for byte the source file.
		assertArrayEquals(Files.readAllBytes(image.toPath()), Files.readAllBytes(new File(dir, "Dose_Report/a.dcm").toPath()));
	}

	@Test
	public void startWithoutFolderScansNothing()
	{
		sh.start.doClick();
		assertTrue(results.toString().contains("No folder selected"));
		// With no folder chosen Start prints a message and builds no table model.
		assertNull(sh.model);
	}

	@Test
	public void wordsInTheFirstSlotShowTheirMessage() throws Exception
	{
		Scan_Header.tagT[0].setText("BFC");
		// This word shows two messages in a row, each recorded and closed.
		press(sh.start, okMessages(2));
		Scan_Header.tagT[0].setText("Spin");
		press(sh.start, answer("Brachypelma Smithi", 1, w -> {
			// Records the width of the dialog's icon instead of its message.
			said.add("" + find(w, JLabel.class, null).getIcon().getIconWidth());
			w.dispose();
		}));
		assertEquals(asList("Mi innamoro solo se...", "vedo segnare il Bologna!", "200"), said);
		Scan_Header.tagT[0].setText("Tetris");
		sh.start.doClick();
		assertTrue(asList(Window.getWindows()).stream().anyMatch(w -> w.isShowing() && w instanceof Frame && "Tetris".equals(((Frame) w).getTitle())));
		// Words in the first slot replace the scan: no table model is built.
		assertNull(sh.model);
	}

	@Test
	public void aboutAndExit()
	{
		sh.menuItem.doClick();
		assertTrue(results.toString().contains("Scan Header  v3.3"));
		sh.exitItem.doClick();
		assertFalse(sh.isDisplayable());
	}

	@Test
	public void findValueReadsDescriptionAndValue() throws Exception
	{
		ImagePlus imp = new ImagePlus(dicom(tmp.getRoot(), "a.dcm", "S1", "1.5", "CT").getPath());
		// Returns 1 and sets description and value when the tag is in the header; 0 and both null
		// when it is not.
		assertEquals(1, sh.findValue("0018,0050", imp, imp.getProcessor()));
		assertEquals(asList("Slice Thickness", "1.5"), asList(sh.description, sh.value));
		assertEquals(0, sh.findValue("0018,1000", imp, imp.getProcessor()));
		assertEquals(asList(null, null), asList(sh.description, sh.value));
	}

	@Test
	public void troncaKeepsDigitsToTheFirstNonZeroFromTheThird()
	{
		// The third decimal of 3.14159 is 1, non-zero, so 3.141; in 1.2000456 the third and fourth
		// are 0 and the fifth is 4, so 1.20004; shorter values stay as they are.
		assertEquals(3.141, sh.tronca(3.14159), 0);
		assertEquals(1.20004, sh.tronca(1.2000456), 0);
		assertEquals(2.5, sh.tronca(2.5), 0);
		assertEquals(12345678.9, sh.tronca(12345678.9), 0);
		assertEquals(1.0E-4, sh.tronca(1.0E-4), 0);
	}

	@Test
	public void statisticsReadTheFirstNumValues()
	{
		double[] values = {-2, -4, 100};
		// Only the first two values count, 100 is ignored: mean -3, and the deviation divides by
		// n-1, giving sqrt(2) rather than 1.
		assertEquals(-3, sh.cercaAverage(values, 2), 1e-9);
		assertEquals(Math.sqrt(2), sh.devStd(values, 2), 1e-9);
		assertEquals(-4, sh.cercaMin(values, 2), 0);
		assertEquals(-2, sh.cercaMax(values, 2), 0);
	}

	@Test
	public void columnSorterOrdersByOneColumn()
	{
		List<Vector<Object>> rows = new ArrayList<Vector<Object>>();
		for (Object cell : new Object[] {"b", null, 10, 9, "a"})
			rows.add(new Vector<Object>(asList(cell instanceof Integer ? cell : 0, cell instanceof Integer ? null : cell)));
		Collections.sort(rows, new ColumnSorter(1, true));
		// A null compares as greater (1 - 0), so nulls trail in ascending order and lead once
		// descending negates the result.
		assertEquals(asList("a", "b", null, null, null), column(rows, 1));
		Collections.sort(rows, new ColumnSorter(1, false));
		assertEquals(asList(null, null, null, "b", "a"), column(rows, 1));
		Collections.sort(rows, new ColumnSorter(0, true));
		assertEquals(asList(0, 0, 0, 9, 10), column(rows, 0));
	}

	@Test
	public void serieGivesNaNForAValueThatIsNotANumber() throws Exception
	{
		File dir = tmp.newFolder();
		dicom(dir, "a.dcm", "S1", "1", "CT");
		dicom(dir, "b.dcm", "S1", "thin", "CT");
		select(0, "0018,0050");
		// Sets Series mode directly, skipping the Config dialog.
		Scan_Header.serieStudy = Scan_Header.numCalc = 1;
		Scan_Header.calcola[0] = "0018,0050";
		scan(dir);
		// One value that does not parse makes all four statistics NaN, while the count stays 2.
		assertEquals(asList(2, "NaN", "NaN", "NaN", "NaN"), row(2, 1, 3, 4, 5, 6));
		assertTrue(results.toString().contains("is not a number!"));
	}

	void select(int slot, String code)
	{
		Scan_Header.tagT[slot].setText(code);
		Scan_Header.tag[slot].setSelected(true);
	}

	void scan(File dir)
	{
		sh.chooser = chooser(dir);
		sh.openFolder.doClick();
		sh.start.doClick();
	}

	/** Config, then the mode and the tags or dose entries to check (the others unchecked), then OK. */
	void config(String mode, String... checked) throws Exception
	{
		press(sh.config, answer("Config", 1, w -> {
			find(w, JRadioButton.class, mode).doClick();
			List<Component> cells = all(w, Component.class);
			// Relies on each check box being followed by its text field in component order; a box
			// ends checked only when its field's text is listed.
			for (int i = 0; i + 1 < cells.size(); i++)
				if (cells.get(i) instanceof JRadioButton && cells.get(i + 1) instanceof JTextField)
					((JRadioButton) cells.get(i)).setSelected(asList(checked).contains(((JTextField) cells.get(i + 1)).getText()));
			find(w, AbstractButton.class, "OK").doClick();
		}));
	}

	/** Clicks on the event thread, so that a dialog is answered only once its modal loop runs. */
	static void press(AbstractButton button, Thread user) throws Exception
	{
		// For a modal dialog doClick returns only once the dialog is closed; its modal loop keeps
		// running events, so the user thread's invokeAndWait actions get through.
		SwingUtilities.invokeAndWait(button::doClick);
		user.join();
	}

	/** Presses OK on the next message dialogs, keeping their messages in said. */
	Thread okMessages(int times)
	{
		// JOptionPane message dialogs carry the title "Message".
		return answer("Message", times, w -> {
			said.add("" + find(w, JOptionPane.class, null).getMessage());
			w.dispose();
		});
	}

	/**
	 * Once a dialog with this title shows, acts on it on the event thread, times in a row. When the
	 * action fails, the dialog is closed so that the test goes on, and the test fails.
	 */
	static Thread answer(String title, int times, Consumer<Window> action)
	{
		Thread user = new Thread(() -> {
			// Polls for up to 200 rounds of 50 ms, about ten seconds, and stops early once times
			// dialogs have been handled.
			for (int wait = 0, done = 0; wait < 200 && done < times; wait++)
			{
				for (Window w : Window.getWindows())
					if (done < times && w.isShowing() && w instanceof Dialog && title.equals(((Dialog) w).getTitle()))
					{
						try
						{
							SwingUtilities.invokeAndWait(() -> action.accept(w));
						}
						catch (Exception e)
						{
							failure = e;
							// Disposing ends the modal loop, so the clicking thread in press is
							// released.
							w.dispose();
						}
						done++;
					}
				IJ.wait(50);
			}
		});
		user.start();
		return user;
	}

	static JFileChooser chooser(File dir)
	{
		return new JFileChooser()
		{
			@Override
			public int showOpenDialog(Component parent)
			{
				// The chosen folder is returned as the selection without showing anything.
				setSelectedFile(dir);
				return APPROVE_OPTION;
			}
		};
	}

	List<Object> row(int row, int... columns)
	{
		List<Object> cells = new ArrayList<Object>();
		for (int c : columns)
			cells.add(sh.table.getValueAt(row, c));
		return cells;
	}

	static List<Object> column(List<Vector<Object>> rows, int c)
	{
		List<Object> cells = new ArrayList<Object>();
		for (Vector<Object> row : rows)
			cells.add(row.get(c));
		return cells;
	}

	/**
	 * Depth-first over nested containers; the parent itself is never included.
	 */
	static <T extends Component> List<T> all(Container parent, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : parent.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** The first component of the type whose button text is text, or the first one when text is null. */
	static <T extends Component> T find(Container parent, Class<T> type, String text)
	{
		// A non-null text matches only buttons, so other components are found only with null.
		for (T c : all(parent, type))
			if (text == null || (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())))
				return c;
		return null;
	}

	/**
	 * A 2x2 DICOM image, explicit VR little endian; accession number and patient name come from its
	 * name. Without a series, it has neither series UID nor patient name.
	 */
	static File dicom(File dir, String name, String series, String thickness, String seriesDescription) throws IOException
	{
		File f = new File(dir, name);
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f)))
		{
			// A 128-byte preamble and the "DICM" marker open a DICOM Part 10 file.
			o.write(new byte[128]);
			o.writeBytes("DICM");
			element(o, 0x0002, 0x0010, "UI", "1.2.840.10008.1.2.1");
			element(o, 0x0008, 0x0050, "SH", "ACC-" + name);
			element(o, 0x0008, 0x103E, "LO", seriesDescription);
			// A null value writes no element, so images without a series also lack a patient name.
			element(o, 0x0010, 0x0010, "PN", series == null ? null : "Doe^" + name);
			element(o, 0x0018, 0x0050, "DS", thickness);
			element(o, 0x0020, 0x000D, "UI", "1.2.3");
			element(o, 0x0020, 0x000E, "UI", series);
			// Samples per pixel 1, rows 2, columns 2, bits allocated 16, stored 16, unsigned
			// pixels; each US value is two chars, low byte then 0, which writeBytes turns into a
			// little-endian short.
			for (int[] us : new int[][] {{0x0002, 1}, {0x0010, 2}, {0x0011, 2}, {0x0100, 16}, {0x0101, 16}, {0x0103, 0}})
				element(o, 0x0028, us[0], "US", new String(new char[] {(char) us[1], 0}));
			element(o, 0x0028, 0x0004, "CS", "MONOCHROME2");
			// Eight zero bytes: 2 x 2 pixels of 16 bits.
			element(o, 0x7FE0, 0x0010, "OW", new String(new char[8]));
		}
		return f;
	}

	static void element(DataOutputStream o, int group, int element, String vr, String value) throws IOException
	{
		if (value == null)
			return;
		// DICOM values need an even length, so odd ones get a trailing space.
		if (value.length() % 2 == 1)
			value += " ";
		// DataOutputStream writes big-endian, so the bytes are swapped for little endian.
		o.writeShort(Short.reverseBytes((short) group));
		o.writeShort(Short.reverseBytes((short) element));
		o.writeBytes(vr);
		// OW has two reserved bytes and a 4-byte length; the other VRs used here have a 2-byte
		// length.
		if (vr.equals("OW"))
		{
			o.writeShort(0);
			o.writeInt(Integer.reverseBytes(value.length()));
		}
		else
			o.writeShort(Short.reverseBytes((short) value.length()));
		o.writeBytes(value);
	}
}
