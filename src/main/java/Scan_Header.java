/*
 * Builds an ImageJ window where up to 42 header tag codes can be typed in or loaded from a text
 * file. It then walks a chosen folder and its subfolders, opens each file as an image, and fills a
 * table with the selected tags' values taken from the image info text. Row 0 of that table holds
 * tag codes, row 1 their descriptions, and each later row one image. findValue returns what it
 * finds through the shared description and value fields, so every caller reads them straight after
 * the call. When serieStudy is nonzero, serie() sorts the rows by the campo tag and folds each run
 * of equal keys into one row with mean, deviation, minimum and maximum for the tags in calcola.
 * When dReport is nonzero, stampaTagDose lists, and copies into a Dose_Report folder, the files
 * whose series description matches an entry of dose.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.plugin.filter.Info;
import ij.process.ImageProcessor;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Objects;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import net.percederberg.tetris.Main;

public class Scan_Header extends JFrame implements ActionListener
{
	
private static final long serialVersionUID = 1L;
	
/**
 * numCalc and numDose count the filled entries of calcola and dose; loops stop at these counts,
 * not at the array lengths, so entries past them are ignored.
 */
static int numCalc=0;
static int numDose=0;
/**
 * serieStudy selects series mode when nonzero (1 and 2 only change the message Start writes here);
 * dReport nonzero selects the dose report instead of the tag table.
 */
static int serieStudy=0;
static int dReport=0;
/**
 * Scratch flag set when a tag matched an entry of calcola and put back to 0 once checked, so it
 * must be 0 between tags.
 */
static int pres=0;
/**
 * Each slot is one radio button and one text field; the grid shows three slots per row, so 42
 * slots fill 14 rows.
 */
final static int NTAG = 42;
/**
 * Key tag for series mode: its value fills the last column, which serie() sorts and groups by.
 */
static String campo = "0020,000E";

/**
 * Tag codes whose values become per-series statistics; each entry is compared after trim().
 */
static String calcola[]=new String[NTAG];
/**
 * Series descriptions that pick files for the dose report, compared exactly to the value found for
 * 0008,103E.
 */
static String dose[]=new String[4];

static JTextField tagT[] = new JTextField[NTAG];
static JRadioButton tag[] = new JRadioButton[NTAG];

FileDialog fd = new FileDialog(IJ.getInstance(), "Open", FileDialog.LOAD);
JFileChooser chooser = new JFileChooser();
/**
 * For each slot, the table column holding its value (the first of four for a calcola tag); set
 * when Start builds row 0 and used by stampTag to place the description in row 1.
 */
int[] position=new int[NTAG];

double operation[];

JTextField nameTxt;
JTextField nameFolder;
JButton openTxt;
JButton openFolder;
JButton start;
JButton config;
JButton createTxt;
JButton reset;
String choosertitle;
String imageFolder;
String doseFolder;
String txtFile;

/**
 * Outputs of findValue, overwritten by every call and set to null after a tag that is not found.
 */
String description;
String value;

DefaultTableModel model;
JTable table;
JDialog dialog;

JMenuBar menubar;		// aggiunto per il menu
JMenu menu;				// aggiunto per il menu 
JMenuItem menuItem;		// aggiunto per il menu
JMenuItem exitItem;	    // exit dal programma dal menu
/**
 * Result of mkdir for the Dose_Report folder; it is also false when the folder already exists, and
 * then no files are copied, though rows are still listed.
 */
boolean success;

/**
 * cRow counts the table rows in use, starting at 2 for the code row and description row; cCol is
 * the next free column.
 */
int cRow=2;
int cCol=1;
/**
 * cCount numbers the images in the tag table, dCount the files in the dose report.
 */
int cCount=0;
int dCount=0;
/**
 * Counts slots placed in the current grid row, so an empty label pads every third slot.
 */
int spazio=0;
/**
 * Files counted by recSearch; it only adds to this field, so the caller resets it after each
 * folder selection.
 */
int numFile=0;
/**
 * One flag per column, set once row 1 of that column holds a description, so later images don't
 * rewrite it.
 */
int control[];

	
	/**
	 * Lays out the window: a 7-column grid with the seven controls, a row of separators, the 42
	 * slots, another separator row, and below these the logos and Start.
	 */
	public Scan_Header()
	{
		super ("Scan Header");
		
		setBackground(SystemColor.control);
	
		// creazione Menubar, menu con About this plugin e exit
		menubar = new JMenuBar();
		menu = new JMenu("Scan Header");
		menuItem = new JMenuItem("About this plugin...");
		menuItem.addActionListener(this);
		exitItem = new JMenuItem("Exit");
		exitItem.addActionListener(this);
		menu.add(menuItem);
		menu.add(new JSeparator());
		menu.add(exitItem);
		menubar.add(menu);
		setJMenuBar(menubar);
		
		// creo un panel per tutto il main
		JPanel panelMain = new JPanel();
		panelMain.setBackground(SystemColor.control);
		panelMain.setLayout(new BoxLayout(panelMain, BoxLayout.Y_AXIS));
		
		// creo un panel per la parte superiore
		JPanel panel = new JPanel();
		panel.setBackground(SystemColor.control);
		// Zero rows lets the grid grow by rows of seven cells; each row must be filled exactly for
		// the cells to line up.
		panel.setLayout(new GridLayout(0, 7));
	
		
		openFolder = new JButton("Select Folder");
		openFolder.addActionListener(this);
		nameFolder = new JTextField ("Folder path");
		nameFolder.setEditable (false);
		openTxt = new JButton("Select TXT");
		openTxt.addActionListener(this);
		nameTxt = new JTextField ("TXT File");
		nameTxt.setEditable (false);
		config = new JButton ("Config");
		config.addActionListener(this);
		createTxt = new JButton ("Create TXT");
		createTxt.addActionListener(this);
		reset = new JButton ("Reset");
		reset.addActionListener(this);
		
		
		// creo i josa e le textField
		for (int i=0; i<NTAG; i++)
			{
				tag[i] = new JRadioButton ();
				tag[i].setHorizontalAlignment(SwingConstants.RIGHT);
				tagT[i] = new JTextField ("0000,0000");
			}
		
		// creo il panel ok
		JPanel panelOK = new JPanel();
		panelOK.setBackground(SystemColor.control);
		start = new JButton ("Start!");
		start.addActionListener(this);
		
		// Aggiungo al panel superiore
		panel.add(openFolder);
		panel.add(nameFolder);
		panel.add(openTxt);
		panel.add(nameTxt);
		panel.add(config);
		panel.add (createTxt);
		panel.add (reset);
		
		// Aggiungo dei separatori
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		
		// Three slots make six cells, and the blank label added after every third slot is the
		// seventh.
		for (int i=0; i<NTAG; i++)
			{
				panel.add(tag[i]);
				panel.add(tagT[i]);
				spazio++;
				if (spazio==3)
				{
					panel.add (new JLabel());
					spazio=0;
				}
			}
		
		// Aggiungo dei separatori
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());
		panel.add(new JSeparator());


		// aggiungo al panel ok
		ClassLoader cldr = this.getClass().getClassLoader();
		// The logos are looked up as resources on the class path of this class.
		URL imageURL = cldr.getResource("LogoUniversity.png");
		ImageIcon logo = new ImageIcon (imageURL);
		panelOK.add(new JLabel(logo));
		panelOK.add(new JLabel("                 "));
		panelOK.add(start);
		panelOK.add(new JLabel("                 "));
		imageURL = cldr.getResource("LogoHospital.png");
		logo = new ImageIcon (imageURL);
		panelOK.add(new JLabel(logo));
		
		panelMain.add(panel);
		panelMain.add(panelOK);

		add (panelMain);
		pack();
		setVisible (true);
	}

	
	/**
	 * Dispatches on the event source; each branch is a separate if, and each compares against a
	 * different component.
	 */
	@Override
	public void actionPerformed (ActionEvent e)
	{
		if (e.getSource() == openTxt)           // fase preliminare apro il file txt che contiene i tag
		{
			// reading TXT
			try {
				// The dialog is modal, so getFile is read after it closes; it is null when the
				// user cancels.
				fd.setVisible(true);
				if (fd.getFile()==null) return;
				File f = new File(fd.getDirectory() + fd.getFile());
				FileInputStream fis  = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
				String linea= br.readLine();
				nameTxt.setText(fd.getFile());
				// Each line fills the next slot in order and selects it; slots after the last line
				// keep their previous text, and lines past the last slot are not read.
				int i=0;
				while (linea!=null && i<NTAG)
				{
					tagT[i].setText(linea);
					tag[i].setSelected(true);
					linea=br.readLine();
					i++;
				}
				br.close();
				} catch (FileNotFoundException e1)
					{
						IJ.write("File not found");
						return;
					} catch (IOException e2)
					{
						IJ.write("Error IO");
						return;
					}
			}
		
		if (e.getSource() == openFolder)         // fase preliminare apro la cartella contenente le imagini
		{
			chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
	        chooser.setAcceptAllFileFilterUsed(false);
	        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
	            {
	              IJ.write("No Selected file");
	              return;
	            }
	        // recSearch logs each file path and adds to numFile; the label then shows the folder
	        // name and count, e.g. "scans (120)", and the counter goes back to 0 for the next
	        // selection.
	        imageFolder = (chooser.getSelectedFile()).toString();
			recSearch(imageFolder);
			nameFolder.setText(chooser.getSelectedFile().getName()+" ("+numFile+")");
			numFile=0;
			
		}

		if (e.getSource() == start)              // dopo la fase preliminare avvio il plugin col tasto start
		{
			// Certain words in the first slot show a message, show a picture or start a game, and
			// return without scanning.
			if (tagT[0].getText().equals("BFC"))        //Easter egg =)
			{
				JOptionPane.showMessageDialog(this,"Mi innamoro solo se...");
				JOptionPane.showMessageDialog(this,"vedo segnare il Bologna!");
				return;
			}
			if (tagT[0].getText().equals("Verdi"))
			{
				JOptionPane.showMessageDialog(this,"VERDI è proprio un COGI!");
				return;
			}
			if (tagT[0].getText().equals("Gigi"))
			{
				JOptionPane.showMessageDialog(this,"Un ringraziamento particolare a Mario (Gigi) Bianchi. \n" +
													"Professional image editor.  !!GRAZIE!!");
				return;
			}
			if (tagT[0].getText().equals("Topina"))       //Easter egg
			{
				JOptionPane.showMessageDialog(this,"Ti voglio bene TOPINA!!");
				return;
			}
			if (tagT[0].getText().equals("Spin"))
			{
				JDialog spinDialog = new JDialog (this, "Brachypelma Smithi", true);
				JPanel spinPanel = new JPanel();
				ClassLoader spinCldr = this.getClass().getClassLoader();
				URL spinImageURL = spinCldr.getResource("spin.jpg");
				ImageIcon spinLogo = new ImageIcon (spinImageURL);
				spinPanel.add(new JLabel(spinLogo));
				spinDialog.add(spinPanel);
				spinDialog.pack();
				spinDialog.setVisible(true);
				return;
			}
			if (tagT[0].getText().equals ("Tetris"))
			{
				Main.main(null);
				return;
			}
			// A folder must have been chosen, since the scan starts from it.
			if (imageFolder==null)
			{
				IJ.write("No folder selected");
				return;
			}
			// Only one message is written, tested in this order, so the dose message appears only
			// when serieStudy is 0, though the dose branch below runs whenever dReport is nonzero.
			if (serieStudy==1)
				IJ.write("Seires option active!");
			else if (serieStudy==2)
				IJ.write("Study option active!");
			else if (dReport==1)
			IJ.write("Dose Report option active!");
			else IJ.write("No option active!");
			setVisible(true);
			setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
			// Counters restart for each run; cCol 2 leaves column 0 for the number and column 1
			// for the image name, while series mode adds column 2, moving the name there and
			// leaving column 1 for the image count.
			cRow=2;
			cCol=2;
			cCount=0;
			dCount=0;
			dialog = new JDialog();
			JPanel pTable = new JPanel();
			pTable.setLayout(new BorderLayout());
			model = new DefaultTableModel();
			table = new JTable(model);
			JScrollPane sp = new JScrollPane (table,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			table.setDragEnabled(true);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			dialog.setResizable (true);
			pTable.add (sp, BorderLayout.CENTER);
			dialog.add (pTable);
			// Column identifiers are plain integers; the visible headers are the codes and
			// descriptions written into rows 0 and 1.
			model.addColumn(0);
			model.addColumn(1);
			
			if (serieStudy!=0)
			{
				model.addColumn(2);
				cCol++;
			}
			// The two header rows must exist before setValueAt writes into row 0.
			model.setRowCount(cRow);
			
			if (dReport==0)
				{
					for (int i=0; i<NTAG; i++)
					{
						if (tag[i].isSelected())
						{
							if (serieStudy!=0)
								{
									// A tag listed in calcola gets four columns for mean,
									// deviation, minimum and maximum; e.g. in series mode a first
									// selected calcola tag takes columns 3 to 6 and the next tag
									// starts at 7.
									for (int j=0; j<numCalc; j++)      // se ci sono campi della dose viene fatto un controllo
										{									   // per fare in modo che la dose venga conteggiata come media
											if(tagT[i].getText().equals(calcola[j].trim()))
												{
													position[i]=cCol;
													model.addColumn(cCol);
													table.setValueAt(tagT[i].getText(),0,cCol);
													cCol++;
													model.addColumn(cCol);
													cCol++;
													model.addColumn(cCol);
													cCol++;
													model.addColumn(cCol);
													cCol++;
													pres=1;
												}
										}
									if (pres==0)
										{
										position[i]=cCol;
										model.addColumn(cCol);
										table.setValueAt(tagT[i].getText(),0,cCol);
										cCol++;
										}
									else pres=0;
								}
							else
								{
								position[i]=cCol;
								model.addColumn(cCol);
								table.setValueAt(tagT[i].getText(),0,cCol);
								cCol++;
								}
							}
						}
					// The key column goes last because serie() sorts and compares by column
					// cCol-1.
					if (serieStudy!=0)
						{
							model.addColumn(cCol);
							table.setValueAt(campo,0,cCol);
							cCol++;
						}
					// One flag per column built so far; stampTag indexes it by column.
					control=new int[cCol];
					for (int n=0; n<cCol; n++)
						control[n]=0;
					stampTag(imageFolder);
				}
			else
				{
					JOptionPane.showMessageDialog(this,"Select folder where to save Dose Report");
					chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
			        chooser.setAcceptAllFileFilterUsed(false);
			        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			        {
			        	setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
			        	return;
			        }
					setVisible(true);
					setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					// The report goes into a Dose_Report subfolder of the chosen folder; the
					// trailing slash lets file names be appended directly.
					doseFolder = "" + chooser.getSelectedFile();
					doseFolder+="/Dose_Report/";
					success=new File(doseFolder).mkdir();
					if (success) IJ.write("Ho creato: " + doseFolder);
					else IJ.write ("Impossibile creare: " + doseFolder);
					setVisible(true);
					setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
					// Columns 2 to 4 get fixed tag codes in row 0 and names in row 1;
					// stampaTagDose fills them for each matching file.
					model.addColumn(2);
					model.addColumn(3);
					model.addColumn(4);
					table.setValueAt("0008,0050",0,2);
					table.setValueAt("0010,0010",0,3);
					table.setValueAt("0008,103E",0,4);
					table.setValueAt("Accession Number", 1, 2);
					table.setValueAt("Patient Name", 1, 3);
					table.setValueAt("Series Description", 1, 4);
					stampaTagDose(imageFolder);
				}
			// serie() reads the whole table and rebuilds it grouped by key, so it must run after
			// the scan; its header labels are written afterwards.
			if(serieStudy!=0)
			{
			serie();
			table.setValueAt("Num of img", 1, 1);
			table.setValueAt("Img name", 1, 2);
			}
			else table.setValueAt("Img name", 1, 1);
			table.setValueAt("Num", 0, 0);
			setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
			dialog.pack();
			dialog.setVisible(true);
		}
		
		if (e.getSource() == config)
		{
			new DialogConfig();
		}
		
		if (e.getSource() == createTxt)					// creazione del file di testo
		{
			JOptionPane.showMessageDialog(this,"Select folder where to save TXT file");
			chooser.setFileSelectionMode (JFileChooser.DIRECTORIES_ONLY);
	        chooser.setAcceptAllFileFilterUsed(false);
	        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
	        	return;
	        // Writes one line per selected slot, in slot order, in the format Select TXT reads
	        // back; since reading fills slots from the first, selections in slots 0, 4 and 8
	        // reload into slots 0, 1 and 2.
	        txtFile = chooser.getSelectedFile()+"/Scan.txt";
	        FileOutputStream file = null;
			try {
				file = new FileOutputStream(txtFile);
				PrintStream output = new PrintStream(file);
				for(int i=0; i<NTAG; i++)
					{
						if (tag[i].isSelected())
						{
							output.println(tagT[i].getText());
						}
					}
				IJ.write("Scan.txt creation successfull!");
				}
				catch (Exception except)
				{
					// PrintStream does not throw on write errors, so this catch mostly sees a
					// failure to open the file.
					IJ.write("Impossible to create TXT file");
				}
				finally
				{
					try {
						if (file != null) file.close();
					}
					catch (Exception exc)
					{
						IJ.write("Error: " + exc);
					}
				}
		}
		if (e.getSource() == reset)							// pulizia di tutti i josa e le relative textField a zero
		{
			// Clears every slot and both mode flags; calcola, dose and their counts are left as
			// they are.
			for (int i=0; i< NTAG; i++)
			{
				tag[i].setSelected(false);
				tagT[i].setText("0000,0000");
			}
		serieStudy=0;
		dReport=0;
		}
		if (e.getSource()==menuItem)                        // macro di informazione
			{
				IJ.write ("");
				IJ.write(" Scan Header  v3.3");
				IJ.write ("");
				IJ.write ("Produceed by:   Marco (Pixel) Rossi");
				IJ.write ("Luca Ferri");
				IJ.write ("Paolo Conti");
				IJ.write ("");
				IJ.write ("Mail:   author@mail.example");
				IJ.write ("");
				IJ.write ("Example University");
				IJ.write ("Department of Physics");
				IJ.write ("Medical Imaging");
				IJ.write ("Website:   http://medphys.example/");
			}
		if (e.getSource()==exitItem)
			{
				dispose();
			}
	}

	/**
	 * Walks the folder depth first, logging each file path and adding to numFile, which the caller
	 * reads afterwards.
	 */
	public void recSearch(String dirName)          //ricerca delle subdirectory
	   {
 	    File folder = new File(dirName);
	    File[] listOfFiles = folder.listFiles(); 
	    for (int i = 0; i < listOfFiles.length; i++) 
	      {
	        if (listOfFiles[i].isFile())
        	{
	        IJ.write(""+listOfFiles[i]);
	        numFile++;
	        }
	        else if (listOfFiles[i].isDirectory())
	        {
	        recSearch(""+listOfFiles[i]);
	        }
	      }
	   }
	
	/**
	 * Walks the folder depth first and adds one row per file that opens as an image, filling it
	 * with the selected slots' values in the same column order Start used for row 0.
	 */
	public void stampTag (String dirName)
	{
		IJ.write(dirName);
		File folder = new File(dirName);
	    File[] listOfFiles = folder.listFiles(); 
	    for (int i = 0; i < listOfFiles.length; i++) 
	      {
	        if (listOfFiles[i].isFile())
	        {	
	        	ImagePlus imp = new ImagePlus(""+listOfFiles[i]);
				ImageProcessor ip = imp.getProcessor();
				// A null processor means the file did not open as an image, so it gets no row.
				if(ip!=null)
					{
					cCount++;
					// cCol restarts at the first value column for each image: 2, or 3 in series
					// mode.
					cCol=2;
					if (serieStudy!=0)
						cCol++;
					cRow++;
					// The new row is cRow-1, and the model is kept one row longer, leaving a blank
					// row after it; e.g. the first image moves cRow from 2 to 3, sets 4 rows and
					// writes row 2.
					model.setRowCount(cRow+1);
					table.setValueAt(cCount,cRow-1,0);  
					table.setValueAt(imp.getTitle(), cRow-1, cCol-1);
					for (int y=0; y<NTAG; y++)
						{
							if (tag[y].isSelected())
								{ 
									String nameTag =tagT[y].getText();
									int ret = findValue(nameTag, imp, ip);
									// cCol equals position[y] here, as both walk the selected
									// slots in the same order, so the flag guards the column the
									// description goes into; it is written from the first image
									// where the tag has a description.
									if (ret == 1 && control[cCol]==0)                   //rinomina il campo nella relativa colonna
										{
											table.setValueAt(description,1, position[y]);
											control[cCol]=1;
										}
									if (serieStudy!=0)													// se serie
										{
											for (int j=0; j<numCalc; j++)									// se è uno dei campi da calcolare
											{
												if(nameTag.equals(calcola[j].trim()))
												{
													// The value goes in the first of the four columns;
													// the next three only get their row-1 labels, with
													// their cells left for serie() to fill.
													table.setValueAt(value, cRow-1, cCol);
													cCol++;
													table.setValueAt("Dev std", 1, cCol);
													cCol++;
													table.setValueAt("Min", 1, cCol);
													cCol++;
													table.setValueAt("Max", 1, cCol);
													cCol++;
													pres=1;
												}
											}
											// Every selected slot advances cCol even when the tag
											// is missing and value is null, which keeps later
											// values in their columns.
											if (pres==0)
											{
												table.setValueAt(value, cRow-1, cCol);
												cCol++;
											}
											else pres=0;
										}
									else
									{
									table.setValueAt(value, cRow-1, cCol);
									cCol++;
									}
								}
						}
					if (serieStudy!=0)
					{
						// The key tag is read last, so its value lands in the final column that
						// serie() groups by.
						int ret = findValue(campo, imp, ip);
						if (ret == 1 && control[cCol]==0)
									{
										table.setValueAt(description,1, cCol);        //rinomina il campo nella relativa colonna
										control[cCol]=1;
									}
						table.setValueAt(value, cRow-1, cCol);
						cCol++;
					}
				
					} 
	              	          
	        } 
	        else if (listOfFiles[i].isDirectory()) 
	        {
	            stampTag(""+listOfFiles[i]);
	        }
	      }
	}
	
	
/**
 * Finds the first occurrence of the tag code in the image info text; the description is the text
 * between the code and the next colon, the value the text from that colon to the next newline,
 * both trimmed. E.g. "0008,103E  Series Description: HEAD" gives "Series Description" and "HEAD".
 * Returns 1 only when the code is found and the description is not empty.
 */
public int findValue(String tag, ImagePlus imp, ImageProcessor ip)                // ricerca le stringhe all'interno del file testo del plugin info
	{
		Info info = new Info();
		String infoS = info.getImageInfo(imp, ip);
		int index1 = infoS.indexOf(tag);
		if (index1==-1)
		{
			description=null;
			value=null;
			return 0;
		}
		index1+=tag.length();
		int index2 = infoS.indexOf(':',index1);
		int index3 = infoS.indexOf('\n',index1);
		// index2++ steps past the colon after the description is cut, so the value starts just
		// after it.
		description=infoS.substring(index1,index2++).trim();
		value=infoS.substring(index2,index3).trim();
		if(description.equals(""))
			return 0;
		return 1;
	}

/**
 * Sorts the model's row vector in place with ColumnSorter on the given column, then fires a
 * structure change so any view redraws.
 */
public void sortAllRowsBy(DefaultTableModel model, int colIndex, boolean ascending)       //ordina la tabella in base al colonna colIndex
 {
     Vector data = model.getDataVector();
     Collections.sort(data, new ColumnSorter(colIndex, ascending));
     model.fireTableStructureChanged();
 }

/**
 * Copies the image rows into a scratch table, sorts them by the key in the last column, cuts the
 * main table back to its two header rows, then walks the sorted rows. While a row's key equals the
 * next one, its calcola values are stored in operation and contSerie grows; the last row of a run
 * is stored too and one summary row is written. E.g. keys A, A, B give one row for A with count 2
 * and B copied unchanged.
 */
public void serie()
{
	double[][] operation = new double[numCalc][cRow];          // matrice per il calcolo delle serie
	DefaultTableModel model1 = new DefaultTableModel();
	JTable table1 = new JTable(model1);
	model1.setRowCount(cRow-2);
    model1.setColumnCount(cCol);
    // Only rows below the two header rows are copied, so row i of table1 is row i+2 of table.
    for (int i=0; i<cRow-2; i++)
    	for (int j=0; j<cCol; j++)
    		table1.setValueAt(table.getValueAt(i+2, j), i, j);
    sortAllRowsBy (model1, cCol-1, true);
    int cRow2=2;
    // Shrinking to two rows keeps the tag codes in row 0, which the loops below use to find
    // calcola columns.
    model.setRowCount(cRow2);
    model.setColumnCount(cCol);
    int contSerie=0;
    int[] error = new int[numCalc];
    for (int e=0;e<numCalc;e++)
    	error[e]=0;
    for (int i=0; i<cRow-2; i++)
    	{
    		// i<cRow-3 stops the look-ahead at the last copied row, which always closes its run;
    		// Objects.equals lets rows without a key (null) group together.
    		if ((i<cRow-3) && (Objects.equals(table1.getValueAt(i, cCol-1), table1.getValueAt(i+1, cCol-1))))        //controllo per capire quando ci sono valori dello stesso campo a serie
    		{
    		for (int j=0; j<cCol-1; j++)    
    		 	{
    				for(int n=0; n<numCalc; n++)
    					{
    						// Only the first column of a calcola tag holds its code in row 0, so
    						// each tag is matched once per row.
    						if(table.getValueAt(0, j)!=null && table.getValueAt(0, j).equals(calcola[n].trim()))
    							{
    								// A missing value counts as 0; a value that does not parse
    								// marks its tag so all four of its cells become NaN.
    								if (table1.getValueAt(i, j)!=null)
    									{
    									 try
    									 	{operation[n][contSerie]=Double.parseDouble(table1.getValueAt(i, j).toString());}
    									 catch (Exception exc)
    									 { 
    										IJ.write("ERROR!!");
    										IJ.write("The tag " + table.getValueAt(0, j) + " (" + table1.getValueAt(i, 2) + ")" + " is not a number!");
    										error[n]=1;
    									 }
    									}
    								else operation[n][contSerie]=0;
    							}
    					}
    		 	}
    		contSerie++;
    		}
    		else if (contSerie==0)
    		    {    
    			    cRow2++;
    			    model.setRowCount(cRow2);
    			    for (int j=0; j<cCol; j++)
    			    	{
    			    	 table.setValueAt(table1.getValueAt(i, j), cRow2-1, j);
    			    	}
    		     }
    		else
    		{
    			for (int j=0; j<cCol-1; j++)    
		 		{
    				for(int n=0; n<numCalc; n++)
    					{
    						if(table.getValueAt(0, j)!=null && table.getValueAt(0, j).equals(calcola[n].trim()))
    							{
    								if (table1.getValueAt(i, j)!=null)
									{
    									
    									 try
    									 	{operation[n][contSerie]=Double.parseDouble(table1.getValueAt(i, j).toString());}
    									 catch (Exception exc)
    									 { 
    										IJ.write("ERROR!!");
    										IJ.write("Il campo " + table.getValueAt(0, j) + " (" + table1.getValueAt(i, 2) + ")" + " is not a number!");
    										error[n]=1;
    									 }
    								}
    								else operation[n][contSerie]=0;
    							}
    					}
		 		}
    			// The summary row keeps the Num and other values of the run's last row; column 1
    			// gets the run length.
    			cRow2++;
			    model.setRowCount(cRow2);
			      table.setValueAt(table1.getValueAt(i, 0), cRow2-1, 0);
			   	  table.setValueAt(contSerie+1, cRow2-1, 1);
 		    	for (int j=2; j<cCol; j++)
 		    	{
 		    		table.setValueAt(table1.getValueAt(i, j), cRow2-1, j);
 		    		for(int n=0; n<numCalc; n++)
 		    			{
 		    				if(table.getValueAt(0, j)!=null && table.getValueAt(0, j).equals(calcola[n].trim()))
 		    				{
 		    					if (error[n]==0)
 		    						{
 		    							// Each calcola column's four reserved cells get the
 		    							// statistics of contSerie+1 values, and j skips past them;
 		    							// mean and deviation are shortened with tronca.
 		    							table.setValueAt(""+tronca(cercaAverage(operation[n], contSerie+1)), cRow2-1, j);
 		 	    						table.setValueAt(""+tronca(devStd(operation[n], contSerie+1)), cRow2-1, j+1);
 		 	    						table.setValueAt(""+cercaMin(operation[n], contSerie+1), cRow2-1, j+2);
 		 	    						table.setValueAt(""+cercaMax(operation[n], contSerie+1), cRow2-1, j+3);
 		 	    						j++; j++; j++;
 		    						}
 		    					else
 		    					{
 		    						table.setValueAt("NaN", cRow2-1, j);
 		 	    					table.setValueAt("NaN", cRow2-1, j+1);
 		 	    					table.setValueAt("NaN", cRow2-1, j+2);
 		 	    					table.setValueAt("NaN", cRow2-1, j+3);
 		 	    					j++; j++; j++;
 		    					}
 		    				}
 		    			}
 		    	}
 		    	// Counters and error flags restart for the next run.
 		    	contSerie=0;
 			    for (int e=0;e<numCalc;e++)
 			    	error[e]=0;
    		}
    	}
}

/**
 * Mean of the first num entries, the only ones read because operation rows are sized for the whole
 * table; num 0 gives NaN.
 */
public double cercaAverage (double[] array, int num)          // Calcola i valori di media, devstd, min, max
{
	double average=0;
	for (int i=0; i<num; i++)
		average+= array[i];
	return (average/num);
}

/**
 * Sample standard deviation, dividing by num-1; e.g. 2 and 4 give mean 3, squared deviations
 * summing to 2, and sqrt(2/1) ≈ 1.414. serie() calls it with at least two values.
 */
public double devStd (double[] array, int num)
{
	double average =cercaAverage (array, num);
	double sigma=0;
	for (int i=0; i<num; i++)
		sigma+= Math.pow(array[i]-average, 2);
	return (Math.sqrt(sigma/(num-1)));
}

public double cercaMin (double[] array, int num)
{
	// Starting from the largest double, any value replaces it; num 0 returns Double.MAX_VALUE.
	double min=Double.MAX_VALUE;
	for (int i=0; i<num; i++)
		if (array[i]<min)
			min= array[i];
	return (min);
}

public double cercaMax (double[] array, int num)
{
	// -Double.MAX_VALUE is the lowest finite double, whereas Double.MIN_VALUE is the smallest
	// positive one and would miss negative values.
	double max=-Double.MAX_VALUE;
	for (int i=0; i<num; i++)
		if (array[i]>max)
			max= array[i];
	return (max);
}

/**
 * Walks the folder depth first; each image whose series description equals a dose entry is copied
 * into doseFolder under its own name when the folder was created, and gets a row with number,
 * title, accession number, patient name and the matched entry.
 */
public void stampaTagDose(String dirName)             // calcolo della dose
	   {
		IJ.write(dirName);
		File folder = new File(dirName);
	    File[] listOfFiles = folder.listFiles(); 
	    for (int i = 0; i < listOfFiles.length; i++) 
	      {
	        if (listOfFiles[i].isFile())
	        {
	        	ImagePlus imp = new ImagePlus(""+listOfFiles[i]);
				ImageProcessor ip = imp.getProcessor();
				if(ip!=null)
				{
				    String nameTag ="0008,103E";  
				    int ret = findValue(nameTag, imp, ip);
					if (ret == 1)
					{
						// Kept apart, since the lookups below overwrite value.
						String seriesDescription = value;
						for (int d=0; d<numDose; d++)
						{
							// A description equal to several entries adds a row for each.
							if (seriesDescription.equals(dose[d]))
								{
									if (success)                 //se la directory e' stata creata bene quindi se success=true
									{
										FileChannel in = null, out = null; 
										try {
											in = new FileInputStream(listOfFiles[i]).getChannel();
											File dest = new File(doseFolder + listOfFiles[i].getName());
											out = new FileOutputStream(dest).getChannel();
											long size = in.size();
											// The whole source is mapped read only and written to
											// the destination channel in one call.
											MappedByteBuffer buf = in.map(FileChannel.MapMode.READ_ONLY, 0, size);
											out.write(buf);
											}
										catch (Exception exc)
										{
											IJ.write("Impossible to create" + doseFolder + listOfFiles[i].getName());
										}
										finally
										{
											try { 
												if (in != null) in.close();
												if (out != null) out.close();
												}
											catch (Exception exc)
											{
												IJ.write("Error: " + exc);
											}
										}
									}
									cRow++;
				                    model.setRowCount(cRow+1);
				                    table.setValueAt(dCount+1, cRow-1, 0);  
				                    table.setValueAt(imp.getTitle(), cRow-1, 1);
				                    dCount++;
				                    ret = findValue("0008,0050", imp, ip);
				                    // When a lookup fails the cell stays empty, since value is
				                    // written only on success.
				                    if (ret == 1)
				                    	{
				                    		table.setValueAt(value, cRow-1, 2);
				                    	}
				                    ret = findValue("0010,0010", imp, ip);
				                    if (ret == 1)
				                    	{
				                    		table.setValueAt(value, cRow-1, 3);
				                    	}
				                    table.setValueAt(dose[d], cRow-1, 4);
								}
						}
					}
				}
			}
			// The Dose_Report folder being filled is not scanned again.
			else if (listOfFiles[i].isDirectory() && !listOfFiles[i].equals(new File(doseFolder))) 
	        {
				stampaTagDose(""+listOfFiles[i]);
	        }
	     }
	}

/**
 * Cuts the decimal text, without rounding, at the first nonzero digit from the third decimal on,
 * so small values keep one significant digit. E.g. 3.14159 gives 3.141, 0.0000456 gives 0.00004,
 * and 2.5 stays 2.5.
 */
public double tronca (double num)                                  // funzione per il troncamento e renderli leggibili
{
  String numText="";
  String res="";
  int count=0;
  // Plain digits, as 12345678.9 instead of 1.23456789E7, so no exponent is cut.
  numText=BigDecimal.valueOf(num).toPlainString();
  for (int i=0; i<numText.length(); i++)
  {
    char c=numText.charAt(i);
    res+=c;
    if (c=='.')
      {
        for (int y=i+1; y<numText.length(); y++)
        {
          c=numText.charAt(y);
          res+=c;
          count++;
          if (count>2)
            if(!(c=='0'))
            return (Double.parseDouble(res));
          // Moving i to y puts the outer loop past the decimals already copied, so they are not
          // appended twice.
          i=y;
        }
      }
  }
  return (Double.parseDouble(res));
}
}
