/*
 * Shows a modal settings dialog that reads its starting state from static fields of Scan_Header
 * and writes the user's choices back to them when OK is pressed. The constructor builds four
 * stacked panels: mode radios, tag rows for Series or Study, dose-report rows, and the OK button.
 * It shows only the rows that match the selected mode, and actionPerformed switches them as the
 * mode changes. The dialog is modal, so the constructor does not return until OK disposes it, and
 * Scan_Header then holds the new settings.
 */
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class DialogConfig implements ActionListener     
  {
  JDialog dialog;
  JPanel  panel, panel1, panelS, panelR, panelOK;
  JButton ok;
  JFrame frame;
  JRadioButton onSerie, onStudy, doseReport, offAll;
  JRadioButton [] calcRadio;
  JTextField [] calcText;
  JRadioButton [] doseRadio = new JRadioButton [5];
  JTextField [] doseText = new JTextField [5];  
  int numTag, spazio;

  public DialogConfig () 
    {
    frame = new JFrame();
    dialog = new JDialog(frame, "Config", true);
    dialog.setBackground(SystemColor.control);
    // Closing the window is ignored, so OK is the only path that disposes the dialog and writes
    // settings.
    dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    panel = new JPanel();
    panel.setBackground(SystemColor.control);
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel1 = new JPanel();
    panel1.setBackground(SystemColor.control);
    panel1.setLayout(new GridLayout(0, 5));
    panelOK = new JPanel();
    panelOK.setBackground(SystemColor.control);
    panelS = new JPanel();
    panelS.setBackground(SystemColor.control);
    panelS.setLayout(new GridLayout(0, 5));
    panelR = new JPanel();
    panelR.setBackground(SystemColor.control);
    panelR.setLayout(new GridLayout(0, 4));  
    onSerie = new JRadioButton ("Series");
    onSerie.addActionListener (this);
    onStudy = new JRadioButton ("Study");
    onStudy.addActionListener (this);
    doseReport = new JRadioButton ("Dose Report");
    doseReport.addActionListener (this);
    offAll = new JRadioButton ("Off");
    offAll.addActionListener (this);

    // serieStudy 1 preselects Series and any other non-zero value preselects Study; when it is 0,
    // dReport 1 preselects Dose Report and anything else preselects Off.
    if (Scan_Header.serieStudy != 0) {  
      if (Scan_Header.serieStudy == 1) onSerie.setSelected(true); else onStudy.setSelected(true);
      }
    else if (Scan_Header.dReport == 1) doseReport.setSelected(true); else offAll.setSelected(true);
    
    // Grouping makes the four mode buttons mutually exclusive, so exactly one stays selected.
    ButtonGroup group = new ButtonGroup();    
    group.add(onSerie);
    group.add(onStudy);
    group.add(doseReport);
    group.add(offAll);

    numTag = 0;
    // Counts the checked tags in Scan_Header to size the row arrays.
    for (int i=0; i<Scan_Header.NTAG; i++) if (Scan_Header.tag[i].isSelected()) numTag++;
    
    // With no tags checked, six blank rows holding placeholder text are offered instead.
    if (numTag == 0) {
      numTag = 6; 
      calcRadio = new JRadioButton [numTag];
      calcText = new JTextField [numTag];
      for (int i=0; i<numTag; i++) {
        calcRadio[i] = new JRadioButton ();
        calcRadio[i].setHorizontalAlignment(SwingConstants.RIGHT);
        calcText[i] = new JTextField ("0000,0000");
        }
      }
    else {  
      calcRadio = new JRadioButton [numTag];
      calcText = new JTextField [numTag];
      // numTag is reset and reused as the write index, so it ends equal to the checked-tag count
      // again.
      numTag = 0;
      for (int i=0; i<Scan_Header.NTAG; i++) {
        if (Scan_Header.tag[i].isSelected()) {
          calcRadio[numTag] = new JRadioButton ();
          calcRadio[numTag].setHorizontalAlignment(SwingConstants.RIGHT);
          calcText[numTag] = new JTextField (Scan_Header.tagT[i].getText());
          numTag++;
          }
        }
      }  

    ok = new JButton ("OK");
    ok.addActionListener (this);
    
    // In the five-column grid, the empty label pushes Off into the fifth column, and five
    // separators then fill one whole row.
    panel1.add(onSerie);
    panel1.add(onStudy);
    panel1.add(doseReport);
    panel1.add(new JLabel(""));
    panel1.add(offAll);
    panel1.add(new JSeparator());
    panel1.add(new JSeparator());
    panel1.add(new JSeparator());
    panel1.add(new JSeparator());
    panel1.add(new JSeparator());
   
    // two tag pairs per row, an empty cell after each pair fills the 5-column grid
    spazio = 0;
    for (int i=0; i<numTag; i++) {  
      spazio++;
      panelS.add (calcRadio[i]);
      panelS.add (calcText[i]);
      if ((spazio % 2) == 0) panelS.add(new JLabel(""));
      } 
    // With 3 tags the cells run pair, pair, blank (5), then pair plus these three blanks, which
    // completes the second row.
    if ((spazio % 2) == 1) {
      panelS.add(new JLabel(""));
      panelS.add(new JLabel(""));
      panelS.add(new JLabel(""));
      }  
    panelS.add(new JSeparator());
    panelS.add(new JSeparator());
    panelS.add(new JSeparator());
    panelS.add(new JSeparator());
    panelS.add(new JSeparator());
    
    for (int i=0; i<4; i++) {  
      doseRadio[i] = new JRadioButton ();
      doseRadio[i].setHorizontalAlignment(SwingConstants.RIGHT);
      doseText[i] = new JTextField ();
      }
    // These replace the empty fields made in the loop, and only the first dose row starts checked.
    doseText[0] = new JTextField ("Rapporto dose");
    doseText[1] = new JTextField ("Dose Info");
    doseText[2] = new JTextField ("999");
    doseText[3] = new JTextField ("Dose report");
    doseRadio[0].setSelected(true);
      
    for (int i=0; i<4; i++) {
      panelR.add (doseRadio[i]);   
      panelR.add (doseText[i]);   
      }
    
    panelR.add(new JSeparator());
    panelR.add(new JSeparator());
    panelR.add(new JSeparator());
    panelR.add(new JSeparator());
   
    panelOK.add (ok);
    
    panel.add(panel1);
    panel.add(panelS);
    panel.add(panelR);
    panel.add(panelOK);
    dialog.add(panel);
    
    // Only the panel that matches the preselected mode is shown; Off shows neither.
    panelS.setVisible (false);
    panelR.setVisible (false);
    if (onSerie.isSelected() || onStudy.isSelected()) panelS.setVisible (true);
    else if (doseReport.isSelected()) panelR.setVisible (true);
    
    dialog.pack();
       
    Rectangle r = frame.getBounds();
    Dimension dim_schermo = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres on screen, for example a 1920-pixel screen, a 400-pixel dialog and a frame at x 0
    // give (1920-400)/2 = 760.
    int posX = ((int) dim_schermo.getWidth() - dialog.getWidth()) / 2 - r.x;
    int posY = ((int) dim_schermo.getHeight() - dialog.getHeight()) / 2 - r.y;

    dialog.setLocation(posX, posY);
    // The call blocks here because the dialog is modal, until dispose runs in actionPerformed.
    dialog.setVisible (true);
    }    

  @Override
  public void actionPerformed (ActionEvent e)  
    { 
    // Every mode change repacks so the dialog resizes to fit the panel now visible.
    if ((e.getSource() == onSerie) || (e.getSource() == onStudy)) {
      panelS.setVisible (true);
      panelR.setVisible (false);
      dialog.pack();
      }
    if (e.getSource() == doseReport) {  
      panelS.setVisible (false);
      panelR.setVisible (true);
      dialog.pack();
      }
    if (e.getSource() == offAll) {  
      panelS.setVisible (false);
      panelR.setVisible (false);
      dialog.pack();
      } 
    if (e.getSource() == ok) {  
      // All outputs are cleared first, so choosing Off leaves both counts and both flags at zero.
      Scan_Header.numCalc = 0; 
      Scan_Header.numDose = 0;
      Scan_Header.serieStudy = 0; 
      Scan_Header.dReport = 0;  
      if (onSerie.isSelected() || onStudy.isSelected()) { 
        for (int i=0; i<numTag; i++) {
          // The row buttons are not grouped, so any number of rows can be checked, and each
          // checked row is appended in display order.
          if (calcRadio[i].isSelected()) {
            Scan_Header.calcola [Scan_Header.numCalc] = calcText[i].getText().trim();
            Scan_Header.numCalc++;
            } 
          }
        // grouping key: Series Instance UID or Study Instance UID
        if (onSerie.isSelected()) {
          Scan_Header.serieStudy = 1;  
          // The DICOM Series Instance UID tag; the Study branch uses Study Instance UID.
          Scan_Header.campo = "0020,000E";
          } 
        else {
          Scan_Header.serieStudy = 2;  
          Scan_Header.campo = "0020,000D";
          }
        }
      else if (doseReport.isSelected()) {
        for (int i=0; i<4; i++) {
          // Each checked dose row is copied in order, so numDose counts the checked rows, from 0
          // to 4.
          if (doseRadio[i].isSelected()) {
            Scan_Header.dose [Scan_Header.numDose] = doseText[i].getText().trim();
            Scan_Header.numDose++;
            } 
          } 
        Scan_Header.dReport = 1;
        }
      // Disposing ends the modal wait in the constructor; the hidden owner frame is released as
      // well.
      dialog.dispose ();
      frame.dispose ();
      return;
      }
    } 
  }
