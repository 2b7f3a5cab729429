/*
 * Assigns experimental methyl NMR peaks to the methyl groups of a protein model through a Swing
 * front end. Settings come from SetupDialog or from a KEY = value parameter file and are kept in
 * static fields that every step reads. First Run reads chemical shifts, PRE values,
 * pre-assignments, methyl proton coordinates and the NOE list. It pairs each NOE line with the
 * experimental peaks its shifts fit, derives expected NOEs from inter-methyl distances, and starts
 * numRepeat AssignmentPredicter tasks on a thread pool; each task anneals a random peak-to-group
 * table, scored as NOE support minus chemical-shift and PRE penalties, and writes a trial file.
 * Sorted lists the trial files by their score lines, showing the checked trials merges them into
 * coloured per-peak buttons, and Set Assignments writes the suggestions to a summary file, so each
 * menu step needs the files or lists the previous step left.
 */
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * methylAssignmentGUI.java
 * compile: $javac methylAssignmentGUI.java 
 * execution : $java methylAssignmentGUI
 */

public class methylAssignmentGUI extends javax.swing.JFrame {

    /**
     * Builds only the menus and panes; every setting lives in the static fields below, so a new
     * frame starts from whatever values the class already holds.
     */
    public methylAssignmentGUI() {
        initComponents();
    }
    
    /**
     * Input paths, filled by SetupDialog's Apply or by importSetupActionPerformed. readPRE and
     * readAssignmentList treat a path shorter than three characters as no file and return 0, while
     * the chemical shift, PDB and NOE readers open the path as given.
     */
    private static String expCSfile = "";
    private static String preCSfile = "";  
    private static String expPREfile = "";
    private static String prePREfile = "";
    private static String pdbFile = "";
    private static String noeFile = "";
    /**
     * Reference used to count correct assignments: the single string "-" compares each peak's
     * residue number with its group's residue number, a path longer than three characters is read
     * as a two-column map from peak residue to expected group residue, and anything else turns the
     * comparison off.
     */
    private static String referFile = "";
    private static String assignedFile = "";
    /**
     * Prefix of the output names: trial files are written as <outInitial>_<n> and the summary as
     * <outInitial>_Sum<count>, all in the directory part of expCSfile.
     */
    private static String outInitial = "TRIAL";
    /**
     * 1-based columns of the NOE list holding the C1, H1, C2 and H2 shifts; readNOE treats 0 as a
     * missing dimension and stores -99.99 for it, which the matching tests skip as below -50.
     */
    private static int[] colNoe = {0,0,0,0};//C1,Hi,C2,Hj
    /**
     * Tolerances in ppm for a NOE dimension to match a peak shift, in the same C1, H1, C2, H2
     * order; they decide which peaks become candidates, while separate Gaussian widths in
     * firstRunActionPerformed score them.
     */
    private static double[] errNoe = {0.2,0.03,0.2,0.02};
    /**
     * Offsets added to predicted shifts only: index 0 to methyl and reference carbon shifts, index
     * 1 to proton shifts. With autoCalCS they are overwritten by mean experimental minus mean
     * predicted shift.
     */
    private static double[] calCS = {0,0};
    /**
     * Multiplies the scaled proton shift difference before it is squared in evaluateScores, so the
     * chemical shift penalty grows with the square of this weight.
     */
    private static double weightCS = 0.2;
    private static boolean autoCalCS = false;
    /**
     * Distance cutoff in Angstrom between the closest protons of two methyl groups for an expected
     * NOE; Val and Leu groups use 90 percent of it.
     */
    private static double cutoffNoe = 7.5;  
    /**
     * Number of independent annealing trials, and the number of trial files
     * sortMenuActionPerformed opens.
     */
    private static int numRepeat = 20;
    
    /**
     * class of setup table
     */
    static class SetupDialog extends JDialog{
        // default constructor of the dialogue box to set up parameter file 
        SetupDialog(){
            // Every field is seeded from the current static value, so reopening the dialog, or
            // opening it after an import, shows the settings now in effect.
            JTextField exp_CSfield = new JTextField(expCSfile);
            JTextField pre_CSfield = new JTextField(preCSfile);
            JTextField pdbFilefield = new JTextField(pdbFile);
            JTextField noeFileField = new JTextField(noeFile);
            JTextField exp_PREfield = new JTextField(expPREfile);
            JTextField pre_PREfield = new JTextField(prePREfile);
            JTextField referFileField = new JTextField(referFile);
            JTextField assignedFileField = new JTextField(assignedFile);
            JTextField outInitialField = new JTextField(outInitial);
            JTextField colNOEC1field = new JTextField(""+colNoe[0],8);
            JTextField colNOEH1field = new JTextField(""+colNoe[1],8);
            JTextField colNOEC2field = new JTextField(""+colNoe[2],8);                      
            JTextField colNOEH2field = new JTextField(""+colNoe[3],8);  
            JTextField errNOEC1field = new JTextField(""+errNoe[0],8);
            JTextField errNOEH1field = new JTextField(""+errNoe[1],8);
            JTextField errNOEC2field = new JTextField(""+errNoe[2],8);                      
            JTextField errNOEH2field = new JTextField(""+errNoe[3],8);              
            JTextField calibrateCSc = new JTextField(""+calCS[0],8);
            JTextField calibrateCSh = new JTextField(""+calCS[1],8);
            JTextField NOECutoff = new JTextField(""+cutoffNoe,12);
            JTextField CSweight = new JTextField(""+weightCS,12);
            JTextField repeatField = new JTextField(""+numRepeat,12);
            JCheckBox autoCal = new JCheckBox("Auto Calibration",autoCalCS);
            JButton okButton = new JButton("Apply");
            JButton cancelButton = new JButton("Close");
            
            this.setTitle("Set up parameters for methyl assignment");
            // Sixteen rows of two cells: fifteen label and value pairs followed by the Apply and
            // Close buttons, so adding a setting needs one more row here.
            this.setLayout(new java.awt.GridLayout(16,2));
            this.add(new JLabel("Experimental Chemical Shifts (PRESS ENTER)"));
            // Pressing Enter in a path field opens a file chooser; the handler writes the chosen
            // path back into whichever field fired the event.
            exp_CSfield.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });
            this.add(exp_CSfield);
            this.add(new JLabel("Predicted Chemical Shifts"));
            pre_CSfield.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });
            this.add(pre_CSfield);
            this.add(new JLabel("Experimental PRE"));
            exp_PREfield.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });
            this.add(exp_PREfield);
            this.add(new JLabel("Predicted PRE"));
            pre_PREfield.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });
            this.add(pre_PREfield);
            this.add(new JLabel("PDB Structure with Protons added"));
            pdbFilefield.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });                                                 
            this.add(pdbFilefield);                           
            this.add(new JLabel("NOE list"));  
            noeFileField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                } 
            });
            this.add(noeFileField);
            this.add(new JLabel("Assignment Reference list"));
            referFileField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });
            this.add(referFileField);                                         
            this.add(new JLabel("Pre-assigned data"));
            assignedFileField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event){
                    selectFileActionPerformed(event);
                }
            });                                                             
            this.add(assignedFileField);
            // The initials field has no chooser because its value is a name prefix, not a file.
            this.add(new JLabel("Suggest the Initials for output files"));
            this.add(outInitialField);
            this.add(new JLabel("Suggest the columns in NOE list corresponding to "));               
            // The four column numbers share one grid cell, so they sit in a FlowLayout panel in
            // the C1, H1, C2, H2 order that colNoe uses.
            JPanel row1 = new JPanel();//rows inside NOE: C1 H1 C2 H2
            row1.setLayout(new FlowLayout());//a row
            row1.add(new JLabel("C1"));
            row1.add(colNOEC1field);
            row1.add(new JLabel("H1"));
            row1.add(colNOEH1field);
            row1.add(new JLabel("C2"));
            row1.add(colNOEC2field);
            row1.add(new JLabel("H2"));
            row1.add(colNOEH2field);
            this.add(row1);
            this.add(new JLabel("Suggest the chemical shift errors (ppm)"
                   + "in NOE list corresponding to "));
            JPanel row2 = new JPanel();//rows inside NOE error: C1 H1 C2 H2
            row2.setLayout(new FlowLayout());//a row
            row2.add(new JLabel("C1"));
            row2.add(errNOEC1field);
            row2.add(new JLabel("H1"));
            row2.add(errNOEH1field);
            row2.add(new JLabel("C2"));
            row2.add(errNOEC2field);
            row2.add(new JLabel("H2"));
            row2.add(errNOEH2field);
            this.add(row2); 
            this.add(new JLabel("Suggest the systematical CS error"
                    + " (exp-pre)"));
            // Manual calibration offsets and the auto calibration switch share one cell; when the
            // box is ticked at run time the typed offsets are replaced by computed ones.
            JPanel row3= new JPanel();
            row3.setLayout(new FlowLayout());
            row3.add(new JLabel("C"));
            row3.add(calibrateCSc);
            row3.add(new JLabel("H"));
            row3.add(calibrateCSh);
            row3.add(autoCal);
            this.add(row3);
            this.add(new JLabel("Suggest the cutoff distance (A) for NOE"));
            this.add(NOECutoff);
            this.add(new JLabel("Suggest the weight of Chemical Shift to NOE"));
            this.add(CSweight);
            this.add(new JLabel("Suggest number of repeated tests"));
            this.add(repeatField);
            
            this.add(okButton);
                // Apply copies every field into the static settings, paths first and parsed
                // numbers after. A number that fails to parse throws from the listener, leaving
                // earlier fields applied and later ones, including the initials, unchanged.
                okButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event){
                        expCSfile = exp_CSfield.getText();
                        preCSfile = pre_CSfield.getText();
                        expPREfile = exp_PREfield.getText();
                        prePREfile = pre_PREfield.getText();
                        pdbFile = pdbFilefield.getText();
                        noeFile = noeFileField.getText();  
                        referFile = referFileField.getText();       
                        assignedFile= assignedFileField.getText();
                        colNoe[0] = Integer.parseInt(colNOEC1field.getText());
                        colNoe[1] = Integer.parseInt(colNOEH1field.getText());
                        colNoe[2] = Integer.parseInt(colNOEC2field.getText()); 
                        colNoe[3] = Integer.parseInt(colNOEH2field.getText());
                        errNoe[0] = Double.parseDouble(errNOEC1field.getText());
                        errNoe[1] = Double.parseDouble(errNOEH1field.getText());
                        errNoe[2] = Double.parseDouble(errNOEC2field.getText()); 
                        errNoe[3] = Double.parseDouble(errNOEH2field.getText());
                        calCS[0] = Double.parseDouble(calibrateCSc.getText());
                        calCS[1] = Double.parseDouble(calibrateCSh.getText());
                        autoCalCS = autoCal.isSelected();
                        cutoffNoe = Double.parseDouble(NOECutoff.getText());   
                        weightCS = Double.parseDouble(CSweight.getText());                    
                        numRepeat = Integer.parseInt(repeatField.getText()); 
                        outInitial = outInitialField.getText();                 
                    }
                });  
                this.add(cancelButton);
                // Close discards edits made since the last Apply, because values reach the static
                // fields only through the Apply listener.
                cancelButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event){
                        setVisible(false);
                        dispose();
                    }
                });                          

            
            // DISPOSE_ON_CLOSE makes the window's close box act like the Close button.
            this.setSize(1040,450);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        }

        // triggered when ENTER is pressed in a file field
        private void selectFileActionPerformed(ActionEvent event){
            // Opens in the working directory; cancelling leaves the field's text as it was.
            JFileChooser chooser = new JFileChooser();
            chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
            int r = chooser.showOpenDialog(this);
            if (r == JFileChooser.APPROVE_OPTION)
                ((JTextField) event.getSource()).setText(chooser.getSelectedFile().getPath());
        }
    }
    
    /**
     * Data shared by an experimental peak and a predicted group. nameID, residue number, residue
     * name and proton name joined by underscores, is the key every reader uses to match file lines
     * to entries and the key used to compare groups.
     */
    class methylClass{
        String aaName;
        char aaCode;
        int aaID;
        /**
         * Index 0 is the methyl proton, 1 the methyl carbon and 2 the reference carbon, the codes
         * returned by methylAtoms.
         */
        String[] atomNames = {"    ","    ","    "};//H,C and CA names
        /**
         * -99.9 marks a shift never read; meanShift skips values below -99.
         */
        double[] chemicalShifts = {-99.9,-99.9,-99.9};//H,C and CA chemical shifts
        /**
         * PRE values in the order readPRE met them, up to ten per methyl. evaluateScores compares
         * position k of a peak with position k of a group, so both PRE files must list a methyl's
         * values in the same order.
         */
        double[] PRE = new double[10];
        double[] PREerror = new double[10];
        int PREnum = 0;
        String nameID(){
            return aaID + "_" + aaName + "_" + atomNames[0];
        }
    }
        
    /**
     * An experimental methyl peak, plus the NOE lines it may appear in and its pre-assignments.
     */
    class methylPeaks extends methylClass{//class of exp methyl peaks
        int peakID;
        /**
         * Set by AssignmentPredicter.run; evaluateNOEmatch adds it to the first row of the peak's
         * residue-type block to find the peak's assignmentTable row.
         */
        int arrayIndex; // index in residues pool.
        /**
         * Indices into the NOE array of lines whose left or right dimensions fit this peak. A peak
         * fitting both sides of one line is recorded twice, and evaluate2Assignments drops the
         * repeats. Holds up to 80.
         */
        int[] relatedNOEpeaks = new int[80];
        int numberNOEpeaks = 0;
        /**
         * Group keys read by readAssignmentList; evaluateScores adds a penalty when the peak is
         * unassigned or its group's key contains none of them.
         */
        String[] preAssignments = new String[20]; // assigned residueID
        int numberPreAssign = 0;
    }
    
    /**
     * A predicted methyl group: shifts and PRE from the prediction files, proton coordinates from
     * the PDB file and the NOEs expected from those coordinates.
     */
    class methylGroups extends methylClass{
        /**
         * x, y, z triples for up to 60 protons, filled in order by insertProtonXYZ;
         * numberOfProtons counts triples, not values.
         */
        double [] coordinatesProtons = new double [180];//x,y,z of protons
        int numberOfProtons = 0;
        /**
         * Groups of another residue within the distance cutoff, built in firstRunActionPerformed,
         * each entry having this group as peak1. Holds up to 40.
         */
        noeAssignments [] expectedNOE = new noeAssignments[40];
        int numberNOE=0;
    }
    
    class atomsPDB{
        int aaID;
        int atomID;
        String aaName;
        String atomName;
        double x,y,z;
    }
    
    /**
     * Serves two roles: a candidate pairing of two experimental peaks for one NOE line, using
     * peak1, peak2, symmetrical and fqDist, or an expected NOE between two predicted groups, using
     * peak1, peak2, dist and scaleDist.
     */
    class noeAssignments{
        methylClass peak1;
        methylClass peak2;
        /**
         * Weight of the pairing in the NOE score: 1 when findSymmetrical finds the mirrored line,
         * 0.4 otherwise.
         */
        double symmetrical=0.4;
        double fqDist;//gaussian match of the NOE peak to the two methyl peaks
        double dist;
        /**
         * Set to 1 + log10(5 / dist): 1 at 5 A, about 1.30 at 2.5 A and about 0.87 at 6.75 A, so
         * closer groups earn more for a matched NOE.
         */
        double scaleDist;
    }
    
    /**
     * One line of the NOE list with the peak pairings that fit it.
     */
    class noePeaks{
        /**
         * C1, H1, C2, H2 in ppm; -99.99 for a dimension with no column.
         */
        double[] ppmArray=new double[4]; 
        long intensity;
        /**
         * Pairings sorted by fqDist, highest first; holds up to 100.
         */
        noeAssignments[] assignments=new noeAssignments[100];
        int numAssignments=0;
        double score=0;
    }
    
    //residue kinds; the ordinals index peaksArray, groupsArray and entrysArray
    enum methylResidues{ALA, ILE, LEU, VAL, VL, MET}
    
    //keys of a parameter file
    enum parameterNames{EXP_CS, PRE_CS, EXP_PRE, PRE_PRE, PDB_H, NOE, COL, ERR,
        /**
         * importSetupActionPerformed looks up the first token of each line with valueOf, so a key
         * must be spelled exactly as here; an unknown key throws IllegalArgumentException and ends
         * the import.
         */
        CUTOFF, NUM_REPEAT, CAL_CS, AUTO_CAL, OUT_INITIAL, WEIGHT_CS, REFER, ASSIGNED}
    
    /**
     * First Run reads every input, prepares the shared NOE and distance data, then hands the
     * annealing to worker tasks and returns at once; results arrive later as trial files and as
     * lines in the text area. Reading order matters: experimental peaks before their PRE and
     * pre-assignments, predicted groups before their PRE and proton coordinates, and all peaks
     * before the NOE matching that fills relatedNOEpeaks.
     */
    private void firstRunActionPerformed(java.awt.event.ActionEvent evt){
        // Room for 2000 NOE lines after readNOE has dropped diagonal peaks.
        noePeaks[] noe = new noePeaks[2000];//up to 2000 lines in noe list
        int protonCounter = 0;
        // Worker tasks later cast illustratePane's view back to JTextArea to append their result,
        // so the trial scores appear in this area.
        JTextArea output = new JTextArea(10, 40);//display screen text area
        illustratePane.setViewportView(output);
        ArrayList expPeaks = new ArrayList<methylPeaks>();
        
        // isPredict is false, so calCS is not added to experimental shifts.
        readChemicalShifts(expCSfile, expPeaks,false,calCS);
        output.append("read in experimental chemical shifts for " 
                + expPeaks.size() + " methyl peaks ... \n");
        output.append("read in " + readPRE(expPREfile, expPeaks) 
                + " experimental PRE ... \n");
        ArrayList predGroups = new ArrayList<methylGroups>();
        // Auto calibration reads the predictions once with zero offsets, takes mean experimental
        // minus mean predicted shift per nucleus, then clears the list so the read below starts
        // fresh with the new offsets. Example: an experimental carbon mean of 20.5 and a predicted
        // mean of 20.0 give calCS[0] = 0.5, added to every predicted carbon shift.
        if(autoCalCS){//systematic error (exp-pre) of the mean methyl shifts, cal = {C, H}
            readChemicalShifts(preCSfile, predGroups,true,new double[]{0,0});
            calCS[0] = meanShift(expPeaks,1) - meanShift(predGroups,1);
            calCS[1] = meanShift(expPeaks,0) - meanShift(predGroups,0);
            predGroups.clear();
            output.append("auto calibration C: " + calCS[0] + " H: " 
                    + calCS[1] + " ... \n");
        }
        // Predicted groups are created here, and only their shifts carry the calibration.
        readChemicalShifts(preCSfile, predGroups,true,calCS);
        output.append("read in predicted chemical shifts for " 
                + predGroups.size() + " methyl groups ... \n");
        output.append("read in " + readPRE(prePREfile, predGroups) 
                + " predicted PRE ... \n");
        // Pre-assignments attach to experimental peaks, so they must be read after those peaks
        // exist.
        output.append("read in " + readAssignmentList(assignedFile, expPeaks) 
                + " assignments ... \n");
        ArrayList pdbAtoms = new ArrayList<atomsPDB>();
        readPDB(pdbFile, pdbAtoms);
        
        int atm,i,j,k;        
        // Only methyl protons, code 0 from methylAtoms, are kept; each is stored on the predicted
        // group with the same residue number whose proton name it starts with.
        for(atm=0;atm<pdbAtoms.size();atm++){//from pdb file
            atomsPDB atmTemp = (atomsPDB) pdbAtoms.get(atm);
            if(methylAtoms(atmTemp.aaName,atmTemp.atomName)==0){
                insertProtonXYZ(atmTemp,predGroups);
                protonCounter++;
            }
        }//insert protons
        output.append("read in " + protonCounter + " methyl proton coordinates "
                + "... \n");
        // readNOE picks columns through colNoe and returns how many lines it kept.
        int numNoe = readNOE(noeFile,noe,colNoe);//read NOE peaks
        output.append("read in " + numNoe + " experimental NOE ... \n");
        // For each NOE line, collect the experimental peaks whose carbon and proton shifts fit its
        // left pair (C1, H1) and its right pair (C2, H2), then score every left-right pairing.
        for(int e=0;e<numNoe;e++){
            noePeaks temp = noe[e];//a noe list line
            ArrayList leftAssignments = new ArrayList<methylPeaks>();
            ArrayList rightAssignments = new ArrayList<methylPeaks>();
            for(i=0;i<expPeaks.size();i++){//for all expPeaks
                methylPeaks comp = (methylPeaks) expPeaks.get(i);//one peak
                // A dimension below -50 has no data and does not constrain the match. Example:
                // with errNoe[0] = 0.2, C1 = 21.0 and a peak carbon of 20.85 differ by 0.15, so
                // the carbon test passes.
                boolean leftSatisfied=true;
                //0: C1;1:H1;2:C2;3:H2  
                if(temp.ppmArray[0]>-50&&
                    Math.abs(temp.ppmArray[0]-comp.chemicalShifts[1])>errNoe[0]){
                    leftSatisfied=false;
                }
                if(temp.ppmArray[1]>-50&&
                    Math.abs(temp.ppmArray[1]-comp.chemicalShifts[0])>errNoe[1]){
                    leftSatisfied=false;
                }
                if(leftSatisfied){
                    leftAssignments.add(comp);
                    //remember the NOE peaks this methyl peak may belong to
                    comp.relatedNOEpeaks[comp.numberNOEpeaks]=e;
                    comp.numberNOEpeaks++;
                }
                boolean rightSatisfied=true;
                if(temp.ppmArray[2]>-50&&
                    Math.abs(temp.ppmArray[2]-comp.chemicalShifts[1])>errNoe[2]){
                    rightSatisfied=false;
                }
                if(temp.ppmArray[3]>-50&&
                    Math.abs(temp.ppmArray[3]-comp.chemicalShifts[0])>errNoe[3]){
                    rightSatisfied=false;
                }
                if(rightSatisfied){
                    rightAssignments.add(comp);
                    comp.relatedNOEpeaks[comp.numberNOEpeaks]=e;
                    comp.numberNOEpeaks++;
                }                
            }
            
            // Every left peak is paired with every right peak, including a peak with itself when
            // it fits both sides.
            ArrayList legalAssignments = new ArrayList<noeAssignments>();
            // Widths for the Gaussian match score, separate from the errNoe tolerances that
            // admitted the peaks. Example: C1 off by 0.15 and H1 off by 0.02, with C2 and H2
            // exact, give tempD = 1 + 1 = 2 and fqDist = exp(-1), about 0.37.
            double[] xyERR={0.15,0.02,0.15,0.01};//C1,H1,C2,H2 widths of the match score
            for(i=0;i<leftAssignments.size();i++){//a peak in left
                methylPeaks leftPeak = (methylPeaks) leftAssignments.get(i);
                for(j=0;j<rightAssignments.size();j++){//a peak in right
                    methylPeaks rightPeak = (methylPeaks) rightAssignments.get(j);
                    noeAssignments assign = new noeAssignments();
                    assign.peak1 = leftPeak;
                    assign.peak2 = rightPeak;
                    // A pairing seen from both sides of the spectrum weighs more: symmetrical
                    // rises from 0.4 to 1 when some line matches peak2 on the left and peak1 on
                    // the right.
                    if(findSymmetrical(noe,numNoe,leftPeak,rightPeak)){
                        assign.symmetrical = 1;
                    }
                    double[] tempXYZ={leftPeak.chemicalShifts[1],
                        leftPeak.chemicalShifts[0],
                        rightPeak.chemicalShifts[1],rightPeak.chemicalShifts[0]};
                    double tempD=0;
                    for(k=0;k<4;k++){//from 4d
                        if(temp.ppmArray[k]<-50){//no data
                            continue;
                        }
                        double fqE=(temp.ppmArray[k]-tempXYZ[k])/xyERR[k];
                        tempD +=  fqE*fqE;
                    }
                    // An exact match scores 1, and the score falls toward 0 as the offsets grow;
                    // missing dimensions add nothing to tempD.
                    assign.fqDist = Math.exp(-0.5*tempD);
                    boolean insert = false;
                    // Inserting before the first weaker pairing keeps the list in descending
                    // fqDist, with equal scores kept in arrival order.
                    for(k=0;k<legalAssignments.size();k++){//sorted by fqDist, highest first
                        noeAssignments tempN=
                                (noeAssignments)legalAssignments.get(k);
                        if(assign.fqDist > tempN.fqDist){
                            insert=true;
                            legalAssignments.add(k,assign);
                            break;
                        }
                    }//from legalAssignments
                    if(!insert){
                        legalAssignments.add(assign);
                    }
                }//from right
            }//from left
            // The sorted list is copied into the fixed array of the NOE line, which holds 100
            // pairings.
            for(j=0;j<legalAssignments.size();j++){
                noeAssignments tempN = 
                        (noeAssignments)legalAssignments.get(j);
                temp.assignments[temp.numAssignments] = tempN;
                temp.numAssignments++;
            }//from legalAssignments
            
        }//from expNOE
        // Expected NOEs: for each predicted group, every group of another residue whose closest
        // protons are near enough. A Val or Leu source uses 0.9 times the cutoff, and a Val or Leu
        // partner must be within 0.9 of that; with a 7.5 A cutoff, Leu to Val needs 6.075 A, Leu
        // to Ala and Ala to Leu 6.75 A, and Ala to Ala 7.5 A. Each group lists only its own
        // partners.
        for(i=0;i<predGroups.size();i++){//from predicts
            methylGroups comp = (methylGroups) predGroups.get(i);
            double tempCutoff = cutoffNoe;
            if(comp.aaName.matches("VAL|LEU") ){
                tempCutoff *= 0.9;
            }
            for(j=0;j<predGroups.size();j++){//from predicts
                methylGroups comp2 = (methylGroups) predGroups.get(j);
                if(comp.aaID==comp2.aaID)continue;//no intra-residual NOE
                double distance=calcDistance(comp,comp2);
                if(distance>tempCutoff)continue;
                if(comp2.aaName.matches("VAL|LEU")&&
                        distance>0.9*tempCutoff)continue;                //no borderline
                noeAssignments tempN=new noeAssignments();
                tempN.peak2=comp2;
                tempN.peak1=comp;                
                tempN.dist=distance;
                tempN.scaleDist = 1+Math.log10(5/distance);
                comp.expectedNOE[comp.numberNOE]=tempN;
                comp.numberNOE++;
            }//from predicts
        }//from predicts
        
        // One pool thread per processor. Each task runs a whole trial with its own tables, scores
        // and output file while reading the shared peak, group and NOE data; run also writes
        // arrayIndex on the shared peaks, the same value in every task because the lists no longer
        // change.
        ExecutorService executor = 
                Executors.newFixedThreadPool(
                  Runtime.getRuntime().availableProcessors());
        output.append("running " + numRepeat + " assignment predictions : \n");
        for(i=0;i<numRepeat;i++){
        // Task ids start at 1 and name the trial files <outInitial>_1 to <outInitial>_<numRepeat>.
        AssignmentPredicter task = 
                new AssignmentPredicter(expPeaks,predGroups,noe,numNoe,i+1);
            executor.execute(task);
        }
        // shutdown lets the queued tasks finish but does not wait for them, so the menu handler
        // returns while trials are still running.
        executor.shutdown();
    }
    
    /**
     * Applet that plots score against step for several trials, one coloured polyline each, with
     * the final score written beside it.
     */
    class TraceDemo2D extends JApplet {
        double[][] array;
        int[] steps;
        int num;
        /**
         * traceScore[i][s] is the score of trial i at step s, traceStep[i] the number of recorded
         * steps of trial i, and size the number of trials drawn.
         */
        TraceDemo2D(double[][] traceScore,int[] traceStep,int size){
            num=size;
            array=traceScore;
            steps=traceStep;
        }
        
        @Override
        public void init() {
        }
        
        @Override
        public void paint(Graphics g) {
            Graphics2D g2d = (Graphics2D) g;  
            Color[] Colors = { Color.black, Color.blue,Color.cyan, Color.gray,
                Color.green, Color.magenta, Color.orange,Color.pink, Color.red,Color.yellow,
            };       

            // Plot box of 600 by 500 pixels with its top-left corner at (20, 20).
            int leftX=20;int topY=20; //Graphics origin at top
            int graphWidth=600; int graphHeight=500;
            int subWidth=0;int pz=250;
            int m=0;
            for(int i=0;i<num;i++){
                if(m<steps[i])m=steps[i];
            }
            // The step axis is rounded up to the next multiple of 5000 above the longest trace:
            // 12000 steps give 15000, and exactly 10000 also gives 15000.
            int subSteps=5000*(1+m/5000);
            // Fixed score range mapped top to bottom: a score of 800 lands on the top edge and
            // -200 on the bottom, so higher scores plot higher.
            double subMin=-200;
            double subMax=800;
            g2d.draw(new Rectangle2D.Double(leftX, topY, graphWidth, graphHeight));
            //draws the curve of score changing with steps
            for (int i=0;i<num;i++){                    
                // Colours repeat after ten trials.
                g2d.setPaint(Colors[i%10]);
                int stepEnd=steps[i]-pz;
                // One segment per 250 steps. With 1000 recorded steps, segments start at 0, 250
                // and 500, so the last point drawn is step 750 and the index stays inside the
                // trace.
                for( int j=0;j<stepEnd;j+=pz){
                    int stepS=leftX+(graphWidth*j)/subSteps;
                    subWidth=leftX+(graphWidth*(j+pz))/subSteps; 
                    int scoreS=topY+(int)(graphHeight*(subMax-array[i][j])/(subMax-subMin));
                    int scoreD=topY+(int)(graphHeight*(subMax-array[i][j+pz])/(subMax-subMin));
                    g2d.draw(new Line2D.Double(stepS,scoreS,subWidth,scoreD)); 
                } //from 0 to end
                // The label sits just right of the last segment and shows the final recorded
                // score; labels step down 30 pixels per trial.
                g2d.drawString("TRIAL_"+(i+1)+" : "+array[i][steps[i]-1], 20+subWidth,topY+30*i+20);
            }
        }
    }
    
    /**
     * Score line of one trial file as read by sortMenuActionPerformed.
     */
    class trialSummary{
        String file;
        double score;
        int numCorrect;
    }
    
    /**
     * Sorted opens trial files 1 to numRepeat, reads each file's summary line and lists the trials
     * best score first, each with a checkbox; the button then merges the checked trials. An
     * unreadable file stops the whole listing with a RuntimeException.
     */
    private void sortMenuActionPerformed(java.awt.event.ActionEvent evt){
        ArrayList trialFiles = new ArrayList<trialSummary>();
        for(int i=0;i<numRepeat;i++){
            //open one trial file
            String fileName = expCSfile.substring(0, expCSfile.lastIndexOf('/')+1)+outInitial+"_"+(i+1);
            int j;
            try{
               File f = new File(fileName);
               RandomAccessFile fh = new RandomAccessFile(f,"r");
               // The summary line is the last line a trial writes, so only the last 1024 bytes are
               // scanned; the first line read after the seek may start mid-line.
               long pos = f.length()-1024;//read the last 1K bytes
               fh.seek(pos);
               String line;
               while((line=fh.readLine())!=null){
                   if(line.contains("score"))break;
               }
               fh.close();
               if(line!=null){
                   // The first line mentioning score is used. For "152 correct, score = 310.25 ,
                   // steps= 380012" the tokens give data[0] = 152 correct assignments and data[4]
                   // = 310.25.
                   String[] data = line.trim().split("\\s+");
                   trialSummary trial = new trialSummary();
                   trial.file = fileName;
                   trial.score = Double.parseDouble(data[4]);
                   trial.numCorrect = Integer.parseInt(data[0]);
                   // Insertion sort, highest score first; a trial with no score line is left out
                   // of the list.
                   boolean insert = false;//sorted by score, highest first
                   for(j=0;j<trialFiles.size();j++){
                       trialSummary tFile = (trialSummary) trialFiles.get(j);
                       if(tFile.score<trial.score){
                           insert = true;
                           trialFiles.add(j,trial);
                           break;
                       }
                   }
                   if(!insert){
                       trialFiles.add(trial);
                   }
               }
            } catch(IOException e){
                throw new RuntimeException(e);
            }
        }
        // The checkboxes are added in the same order as trialFiles, and showMethylAssignments
        // pairs the two lists by index.
        ArrayList selectBoxes = new ArrayList<JCheckBox>();
        JPanel wall=new JPanel();
        // One row for the header and one per listed trial.
        wall.setLayout(new java.awt.GridLayout(trialFiles.size()+1,1));
        illustratePane.setViewportView(wall);
        JPanel row0 = new JPanel();
        row0.setLayout(new java.awt.GridLayout(1,2));
        row0.add(new JLabel("Check the box to select:"));
        JButton butt = new JButton("Show the result");
        row0.add(butt);
        butt.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt){
                // Checkbox states are read when the button is pressed, not when the list is built.
                showMethylAssignments(trialFiles,selectBoxes);
            }
        });
        wall.add(row0);
        for(int i=0;i<trialFiles.size();i++){
            trialSummary trial = (trialSummary) trialFiles.get(i);
            JPanel row = new JPanel(); //a block
            row.setLayout(new FlowLayout());//arrange objects inside a block
            JCheckBox check=new JCheckBox(trial.file,false);
            selectBoxes.add(check);
            row.add(check);
            row.add(new JLabel(" score= "+trial.score+" , correct = "+trial.numCorrect));
            wall.add(row);
        }
    }
    
    /**
     * Hides and releases the main frame.
     */
    private void quitMenuActionPerformed(java.awt.event.ActionEvent evt){
        setVisible(false);
        dispose();
    }
    
    /**
     * Export writes each setting as "KEY = value" with keys from parameterNames, so
     * importSetupActionPerformed can read the file back; values start at the third token because
     * '=' is the second.
     */
    private void exportSetupActionPerformed(java.awt.event.ActionEvent evt){
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
        int r = chooser.showSaveDialog(this);
        if (r == JFileChooser.APPROVE_OPTION){
          // Paths are written as stored; after an import they are already joined with the
          // parameter file's directory.
          String file = chooser.getSelectedFile().getPath();
          try {
                PrintWriter out = new PrintWriter(
                        new BufferedWriter(new FileWriter(file)));
                // An empty path produces a line with only two tokens, which the importer skips, so
                // that setting keeps its current value on import.
                out.println("EXP_CS = "+expCSfile);
                out.println("PRE_CS = "+preCSfile);
                out.println("EXP_PRE = "+expPREfile);
                out.println("PRE_PRE = "+prePREfile);
                out.println("PDB_H = "+pdbFile);
                out.println("NOE = "+noeFile);
                // Extra spaces after '=' do no harm because the importer splits on runs of
                // whitespace.
                out.println("COL =  "+colNoe[0]+" "+colNoe[1]+" "+colNoe[2]+" "+colNoe[3]);
                out.println("ERR =  "+errNoe[0]+" "+errNoe[1]+" "+errNoe[2]+" "+errNoe[3]);
                out.println("CUTOFF =  "+cutoffNoe);
                out.println("NUM_REPEAT =  "+numRepeat);
                out.println("CAL_CS = "+calCS[0]+" "+calCS[1]);
                out.println("AUTO_CAL = "+(autoCalCS?1:0));
                out.println("OUT_INITIAL = "+outInitial);
                out.println("WEIGHT_CS = "+weightCS);
                out.println("REFER = "+referFile);
                out.println("ASSIGNED = "+assignedFile);
                out.close();
          } catch (IOException e) {
                throw new RuntimeException(e);
          }
        }
    }
    
    /**
     * Import reads a parameter file of "KEY = value" lines into the static settings, then opens
     * the setup dialog showing them. Blank lines, lines starting with '#' and lines with fewer
     * than three tokens are skipped.
     */
    private void importSetupActionPerformed(java.awt.event.ActionEvent evt){
        JFileChooser chooser = new JFileChooser();
        chooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
        int r = chooser.showOpenDialog(this);
        if (r == JFileChooser.APPROVE_OPTION){
          String file = chooser.getSelectedFile().getPath();
          // Relative paths in the file are resolved against the directory holding the parameter
          // file, taken as everything before its last '/'.
          String basePath = file.substring(0,file.lastIndexOf('/'));
          try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                String line;
                while((line = in.readLine())!=null){
                    if(line.isBlank() || line.charAt(0) == '#')continue;
                    String data[] = line.trim().split("\\s+");
                    if(data.length<3)continue;
                    parameterNames para = parameterNames.valueOf(data[0]);
                    switch(para) {
                        case EXP_CS:
                            // A value starting with '/' is used as is; anything else is joined to
                            // basePath. Example: "NOE = peaks.list" in /work/setup.par becomes
                            // /work/peaks.list.
                            if(data[2].charAt(0)=='/'){
                            expCSfile = data[2];
                            }
                            else {
                                expCSfile = basePath+'/'+data[2];
                            }                                
                            break;
                        case PRE_CS:
                            if(data[2].charAt(0)=='/'){
                            preCSfile = data[2];
                            }
                            else {
                                preCSfile = basePath+'/'+data[2];
                            }   
                            break;                            
                        case EXP_PRE:
                            if(data[2].charAt(0)=='/'){
                            expPREfile = data[2];
                            }
                            else {
                                expPREfile = basePath+'/'+data[2];
                            }                               
                            break;                            
                        case PRE_PRE:
                            if(data[2].charAt(0)=='/'){
                            prePREfile = data[2];
                            }
                            else {
                                prePREfile = basePath+'/'+data[2];
                            }                               
                            break;
                        case REFER:
                            if(data[2].charAt(0)=='/'){
                                referFile = data[2]; 
                            }
                            else if(data[2].charAt(0)=='-'){
                                referFile = data[2];
                            }
                            else{
                                referFile = basePath+'/'+data[2];
                            }
                           break;
                        case ASSIGNED:
                            if(data[2].charAt(0)=='/'){
                            assignedFile = data[2];
                            }
                            else {
                                assignedFile = basePath+'/'+data[2];
                            }                               
                            break;
                        case PDB_H:
                            if(data[2].charAt(0)=='/'){
                            pdbFile = data[2];
                            }
                            else {
                                pdbFile = basePath+'/'+data[2];
                            }                               
                            break;
                        case NOE:
                            if(data[2].charAt(0)=='/'){
                            noeFile = data[2];
                            }
                            else {
                                noeFile = basePath+'/'+data[2];
                            }                               
                            break;
                        // COL and ERR need four values after '=', six tokens in all.
                        case COL:
                                colNoe[0]=Integer.parseInt(data[2]);
                                colNoe[1]=Integer.parseInt(data[3]);
                                colNoe[2]=Integer.parseInt(data[4]);
                                colNoe[3]=Integer.parseInt(data[5]);                                
                            break;
                        case ERR:
                                errNoe[0]=Double.parseDouble(data[2]);
                                errNoe[1]=Double.parseDouble(data[3]);
                                errNoe[2]=Double.parseDouble(data[4]);
                                errNoe[3]=Double.parseDouble(data[5]);                                 
                            break;
                        case CAL_CS:
                            calCS[0]=Double.parseDouble(data[2]);
                            calCS[1]=Double.parseDouble(data[3]);                               
                            break;                            
                        case AUTO_CAL:
                            // Only a value beginning with '1' turns auto calibration on; '0',
                            // 'true' or 'yes' leave it off.
                            autoCalCS = (data[2].charAt(0)=='1');//boolean                           
                            break;      
                        case CUTOFF:
                            cutoffNoe = Double.parseDouble(data[2]);
                            break;
                        case WEIGHT_CS:
                            weightCS = Double.parseDouble(data[2]);
                            break;
                        case NUM_REPEAT:
                            numRepeat = Integer.parseInt(data[2]);
                            break;
                        case OUT_INITIAL:
                            outInitial = data[2];
                            break;
                    }//switch
                }   
                in.close();
          } catch (IOException e) {
                throw new RuntimeException(e);
          }//try
          // The settings are already applied at this point; the dialog only shows them and allows
          // further edits, which again need Apply.
          SetupDialog dialog=new SetupDialog();//call back set up table
          dialog.setVisible(true);
        }
    }
    
    private void setupInputFilesActionPerformed(java.awt.event.ActionEvent evt) {                                                
        // Only the Setup menu item opens the dialog.
        if(evt.getSource() == setupInputFiles){
            SetupDialog dialog=new SetupDialog();
            dialog.setVisible(true);
        }
    }//setup files

    
    /**
     * One experimental peak as seen across the selected trials: each trial adds one candidate to
     * possibleAssignments, which is kept in score order.
     */
    class assignmentSum{
        String aaName;
        String protonName;
        int aaID;
        ArrayList possibleAssignments = new ArrayList<assignmentCandidate>();
        /**
         * Number of distinct candidates, with all unassigned ones counted as a single choice.
         */
        int numberOfMethyls = 0;
        int numberOfResidues= 0; // 1 when the two distinct candidates come from the same residue
        /**
         * Index in possibleAssignments of the candidate to export, -1 when none is suggested.
         */
        int suggestion = -1;
        String nameID(){
            return aaID + "_" + aaName + "_" + protonName;
        }        
    }
    
    /**
     * The group one trial gave a peak, with that trial's NOE, CS and PRE scores for the peak.
     */
    class assignmentCandidate{
        String file;
        boolean assigned;
        String aaName;
        String protonName;
        int aaID;
        double scoreNOE;
        double scoreCS;
        double scorePRE;
        int numOccurred = 0; // number of occurred in selected trials for one residue
        String nameID(){
            return aaID + "_" + aaName + "_" + protonName;
        }
    }
    
    //action triggered in GUI to show assignment
    //open the selected trials and collect all possible assignments of every methyl peak
    private void showMethylAssignments(ArrayList trialFiles,ArrayList selectBoxes){
        // The first pass reads the checked trials into assignmentSums; the second counts how often
        // each distinct candidate occurs, colours one button per peak and picks suggestions; the
        // last button writes them out.
        ArrayList assignmentSums = new ArrayList<assignmentSum>();
        assignmentSum assigns=null;
        int selected = 0;
        int i,j,m;
        // trialFiles and selectBoxes share indices, so checkbox i selects file i.
        for(i=0;i<trialFiles.size();i++){
            if(((JCheckBox)selectBoxes.get(i)).isSelected()){//trials selected
                selected++;
                trialSummary temp = (trialSummary) trialFiles.get(i);
                try{
                    BufferedReader in = new BufferedReader(new FileReader(temp.file));
                    String line;
                    // Only lines between the "Methyl Assignment Predictions:" header and the final
                    // score line are peak lines.
                    boolean assignStart = false;
                    while((line = in.readLine())!=null){
                        if(line.contains("Methyl")){
                            assignStart=true;
                            continue;
                        }
                        if(line.contains("score"))break;
                        if(!assignStart)continue;
                        // Peak lines read "peak-id name proton >> group-id name proton NOE CS
                        // PRE", so data[3] is ">>" and data[4] is "-" for an unassigned peak.
                        String data[] = line.trim().split("\\s+");
                        // Same key layout as assignmentSum.nameID, so one peak from different
                        // trials lands in one entry.
                        String ID = data[0]+"_"+data[1]+"_"+data[2];
                        boolean find = false;
                        for(j=0;j<assignmentSums.size();j++){//for assignmentSums index for
                            assigns = (assignmentSum) assignmentSums.get(j);
                            if(assigns.nameID().equals(ID)){
                                find = true;
                                break;
                            }
                        } //from assignmentSums index for
                        if(!find){//not yet in a list, add as new to the list
                            assigns = new assignmentSum();
                            assigns.aaID = Integer.parseInt(data[0]);
                            assigns.aaName = data[1];
                            assigns.protonName = data[2];
                            assignmentSums.add(assigns);
                        }
                        assignmentCandidate cand = new assignmentCandidate();
                        cand.file = temp.file;
                        // Unassigned candidates are appended, which keeps them behind every
                        // assigned one.
                        if(data[4].equals("-")){
                            cand.assigned = false;
                            assigns.possibleAssignments.add(cand);
                            continue;
                        }else{
                            cand.assigned =true;
                            cand.aaID = Integer.parseInt(data[4]);
                            cand.aaName = data[5];
                            cand.protonName = data[6];
                            cand.scoreNOE = Double.parseDouble(data[7]);
                            cand.scoreCS = Double.parseDouble(data[8]);
                            cand.scorePRE = Double.parseDouble(data[9]);
                            // Insert before the first unassigned candidate or the first one with a
                            // lower NOE minus CS minus PRE total. Example: with [A at 3.1,
                            // unassigned], a new candidate at 2.0 gives [A, new, unassigned].
                            boolean sort = false;
                            //sorted by total score, unassigned candidates last
                            for(m=0;m<assigns.possibleAssignments.size();m++){
                                assignmentCandidate can = 
                                    (assignmentCandidate) assigns.possibleAssignments.get(m);
                                if(!can.assigned){
                                    sort = true;
                                    assigns.possibleAssignments.add(m,cand);
                                    break;
                                }
                                if(can.scoreNOE-can.scoreCS-can.scorePRE<
                                        cand.scoreNOE-cand.scoreCS-cand.scorePRE){
                                    sort = true;
                                    assigns.possibleAssignments.add(m,cand);
                                    break;
                                }
                            }
                            if(!sort){
                                assigns.possibleAssignments.add(cand);
                            }
                        }
                    }//from each line in one trialfile
                    in.close();
                } catch(IOException e){
                    throw new RuntimeException(e);
                }
            }//if selected trial # for
        }//from selected
        
        // Reference map from peak residue number to expected group residue number, with -100
        // marking no entry; residue numbers must be below 3000 to fit.
        int[] refer = new int[3000];
        for(i=0;i<3000;i++){
            refer[i]=-100;
        }
        // Only a path longer than three characters is read; "-" is handled where the buttons are
        // coloured.
        if( referFile.length()>3){
            try{
               BufferedReader file = new BufferedReader(new FileReader(referFile));
               String line;
               while((line = file.readLine())!=null){
                   String[] data = line.trim().split("\\s+");
                   if(data.length<2)continue;
                   refer[Integer.parseInt(data[0])]=Integer.parseInt(data[1]);
               }
               file.close();
            } catch(IOException e) {
               throw new RuntimeException(e);
            }
        }
        JPanel wall = new JPanel();
        indexPane.setViewportView(wall);
        wall.setLayout(new java.awt.GridLayout(assignmentSums.size()+1,1));
        int index2 = 0;
        for(i=0;i<assignmentSums.size();i++){
            assigns = (assignmentSum) assignmentSums.get(i);
            // Effectively final copy for the listener, since assigns changes every iteration.
            assignmentSum finalAssigns=assigns;
            // One button per peak; clicking it opens assignmentShowFrame with every candidate of
            // that peak.
            JButton topic = new JButton(assigns.nameID());
            wall.add(topic);
            topic.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    assignmentShowFrame show = 
                            new assignmentShowFrame(topic,finalAssigns);
                    show.setVisible(true);
                }
            });
            // calculate numOccurred
            int[] occurred = new int[30];
            // occurred keeps the list index of the first instance of each distinct candidate, and
            // counts accumulate on that instance; all unassigned candidates count as one. Because
            // the list is in score order, occurred[0] is the best-scoring choice. Example: A, A,
            // B, A, unassigned gives occurred = [0, 2, 4] with counts 3, 1 and 1. Room for 30
            // distinct choices.
            int nums = 0;
            for(j=0;j<assigns.possibleAssignments.size();j++){
                assignmentCandidate cand = 
                (assignmentCandidate)assigns.possibleAssignments.get(j);
                boolean occur = false;
                for(m=0;m<nums;m++){
                    assignmentCandidate can = (assignmentCandidate)
                    assigns.possibleAssignments.get(occurred[m]);
                    if(!cand.assigned&&!can.assigned){
                        occur = true;
                        can.numOccurred++;
                        break;
                    }
                    if(cand.nameID().equals(can.nameID())){
                        occur = true;
                        can.numOccurred++;
                        break;
                    }
                }
                if(!occur){
                    cand.numOccurred++;
                    occurred[nums]=j;
                    nums++;
                }
            }
            //drawing by color
            assigns.numberOfMethyls = nums;
            // Two distinct candidates from one residue, such as the two methyls of a Leu, set
            // numberOfResidues to 1.
            if(nums==2){
                assignmentCandidate cand1=
                    (assignmentCandidate)assigns.possibleAssignments.get(occurred[0]);
                assignmentCandidate cand2=
                    (assignmentCandidate)assigns.possibleAssignments.get(occurred[1]);
                if(cand1.aaID==cand2.aaID)assigns.numberOfResidues=1;
            }
            // Green when every trial agrees; otherwise yellow when some candidate appears in more
            // than 70 percent of the candidates (4 of 5 is 0.8, 3 of 5 only 0.6), and red when
            // none does.
            if(nums==1){
                topic.setBackground(Color.green);
                assigns.suggestion=0;
            }else{
                boolean solid = false;
                for(j=0;j<nums;j++){
                    assignmentCandidate can=
                    (assignmentCandidate)assigns.possibleAssignments.get(occurred[j]);
                    // A dominant first choice is suggested. For a same-residue pair the dominant
                    // candidate is suggested wherever it sits, and a red same-residue pair still
                    // suggests the first.
                    if((float)can.numOccurred/assigns.possibleAssignments.size()>0.7){
                        solid=true;
                        if(j==0)assigns.suggestion=0;
                        if(assigns.numberOfResidues==1)assigns.suggestion=occurred[j];
                    }
                }
                if(solid){
                    topic.setBackground(Color.yellow);
                }else{
                    topic.setBackground(Color.red);
                    if(assigns.numberOfResidues==1)assigns.suggestion=0;
                }
            }
            // Suggested peaks are numbered in order. Pink replaces the colour when the suggestion
            // disagrees with the reference, compared directly by residue number for "-" or through
            // the map for a reference file.
            if(assigns.suggestion>-1){
                index2++;
                topic.setText(index2+".  "+assigns.nameID());
                assignmentCandidate candi = 
                    (assignmentCandidate)assigns.possibleAssignments.get(assigns.suggestion);
                if(referFile.equals("-")&&assigns.aaID!=candi.aaID){
                    topic.setBackground(Color.pink);
                }
                if(referFile.length()>3&&refer[assigns.aaID]!=candi.aaID){
                    topic.setBackground(Color.pink);
                }
            }
        }
        
        // The summary name ends in the number of merged trials, for example TRIAL_Sum5 for five
        // checked trials.
        final String fileOut=expCSfile.substring(0, expCSfile.lastIndexOf('/')+1)
            +outInitial+"_Sum"+selected;
        final ArrayList sums = assignmentSums;
        JButton topic2 = new JButton("Set Assignments");
        wall.add(topic2);
        topic2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Stores the merged per-peak list on the frame.
                runningAssignments = sums;
                try {
                    PrintWriter print = new PrintWriter(
                            new BufferedWriter(new FileWriter(fileOut)));
                    assignmentSum assigns2 = null;
                    assignmentCandidate cand2 =null;
                    int k;
                    // One line per peak with a suggestion, in the token layout readAssignmentList
                    // accepts, so a summary can be loaded back as pre-assigned data.
                    for(k=0;k<sums.size();k++){
                        assigns2 = (assignmentSum) sums.get(k);
                        if(assigns2.suggestion>-1){
                            cand2 = (assignmentCandidate) 
                                    assigns2.possibleAssignments.get(assigns2.suggestion);
                            print.format("%6d %5s %5s >> %6d %5s %5s %n",assigns2.aaID,
                                assigns2.aaName,assigns2.protonName,
                                cand2.aaID,cand2.aaName,
                                cand2.protonName );
                        }
                    }
                    print.close();
                } catch (IOException ee) {
                    throw new RuntimeException(ee);
                }
            }
        });
    }
    
    /**
     * Window listing every candidate of one peak, one row per selected trial; rows naming the same
     * group share a colour, and all rows are green when the trials agree.
     */
    class assignmentShowFrame extends JFrame{
        JButton b;
        assignmentSum assignList;
        assignmentShowFrame(JButton bt,assignmentSum list){
            b = bt;
            assignList = list;
            this.setTitle(assignList.nameID());            
            this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            this.setSize(600, 400);
            // distinct collects the first instance of each choice, the only entries to which
            // showMethylAssignments gave a count above zero.
            int size = assignList.possibleAssignments.size();
            int[] distinct = new int[30];
            int nums = 0;
            int i,m,us;
            for(i=0;i<size;i++){
                assignmentCandidate cand = 
                (assignmentCandidate)assignList.possibleAssignments.get(i);
                if(cand.numOccurred>0){
                    distinct[nums] = i;
                    nums++;
                }
            }
            // One grid row per candidate plus one spare.
            this.setLayout(new java.awt.GridLayout(size+1,1));
            Color c = Color.white;
            Color[] C = { Color.black, Color.blue,Color.cyan, Color.red,
                Color.magenta, Color.orange,Color.pink, Color.gray,Color.yellow,
            };
             for(i=0;i<size;i++){
                 assignmentCandidate cand = 
                 (assignmentCandidate)assignList.possibleAssignments.get(i);
                 JPanel row = new JPanel();
                 row.setLayout(new FlowLayout());
                 // The checkboxes start ticked and have no listener here.
                 JCheckBox check = new JCheckBox(cand.file,true);
                 row.add(check);
                 // The colour is chosen by the position of the row's choice among the distinct
                 // ones, cycling through nine colours; unassigned rows all have the key
                 // 0_null_null and so share one colour.
                 if(nums!=1){
                     for(m=0;m<nums;m++){
                         us = distinct[m];
                         assignmentCandidate cand1 = 
                         (assignmentCandidate) assignList.possibleAssignments.get(us);
                         if(cand1.nameID().equals(cand.nameID())){
                             c = C[m%9];
                             break;
                         }
                     }
                 }else{
                     c = Color.green;
                 }
                 String tag;
                 if(cand.assigned){
                     tag = cand.nameID()+" NOE: "+cand.scoreNOE+" CS: "+cand.scoreCS+" PRE: "+cand.scorePRE;
                 }else{
                     tag = "unassigned";
                 }
                 // Alignment 0 centres the label text.
                 JLabel label = new JLabel(tag,0);
                 label. setForeground(c);
                 row.add(label);
                 this.add(row);
             }
        }//end of constructor
    }//assigmentShowFrame
        
    /**
     * One row per experimental peak in a trial. peakClassified and peakIndex locate the peak in
     * peaksArray; when assigned, groupClassified and groupIndex locate its group in groupsArray.
     * Rows are laid out in blocks ALA, ILE, LEU, VAL, VL, the residue enum order, which is how
     * evaluateNOEmatch finds a peak's row from block starts.
     */
    class assignmentTable{
        methylResidues peakClassified;
        /**
         * Placeholder kind for an unassigned row; group lookups happen only when assigned is true.
         */
        methylResidues groupClassified = methylResidues.MET;//initial
        int peakIndex;
        int groupIndex = -1;// Selected residue/Methyl
        int germinalIndex; // I/L index
        boolean assigned = false;
        double scoreCS=0;
        double scoreNOE=0;
        double scorePRE = 0;
    }
    /**
     * One annealing trial: builds a random table, improves it by swapping groups between peaks of
     * one block, and writes the trial file later read through the View menu.
     */
    class AssignmentPredicter implements Runnable{
        ArrayList peakList;
        ArrayList groupList;
        noePeaks[] noeArray;
        int noePeakNum;
        int id;
        /**
         * Keeps references to the shared lists and NOE data; i numbers the trial and its file.
         */
        public AssignmentPredicter(ArrayList exp,ArrayList pre,
                noePeaks[] noe,int Num,int i){
            peakList = exp;
            groupList = pre;
            noeArray = noe;
            noePeakNum = Num;
            id = i;
        }
        /**
         * Groups the data by residue type, builds a random assignment, anneals it, then rescores
         * the best table and writes the report.
         */
        public void run(){
            // This task's NOE score per line, indexed like the shared NOE array.
            double[] scoreNOE = new double[2000];
            methylPeaks[] expAla = new methylPeaks[150];
            methylPeaks[] expIle = new methylPeaks[150];
            methylPeaks[] expLeu = new methylPeaks[150];
            methylPeaks[] expVal = new methylPeaks[150];
            methylPeaks[] expVL = new methylPeaks[300];
            methylGroups[] preAla = new methylGroups[150];
            methylGroups[] preIle = new methylGroups[150];
            methylGroups[] preLeu = new methylGroups[150];
            methylGroups[] preVal = new methylGroups[150];
            methylGroups[] preVL = new methylGroups[300];
            int expAlaNum = 0;
            int expIleNum = 0;
            int expLeuNum = 0;
            int expValNum = 0;
            int expVLNum = 0;
            int preAlaNum = 0;
            int preIleNum = 0;
            int preLeuNum = 0;
            int preValNum = 0;
            int preVLNum = 0;
            //group peaks by residue type and record their array index
            for(int p=0;p<peakList.size();p++){
                // Each experimental peak goes into the array of its residue type and records its
                // position there. An aaName that is not an enum name makes valueOf throw, and MET
                // peaks match no case.
                methylPeaks pk = (methylPeaks) peakList.get(p);
                methylResidues res = methylResidues.valueOf(pk.aaName);//specify res names to convert enum
                switch(res){
                    case ALA:
                        expAla[expAlaNum]=pk;
                        pk.arrayIndex=expAlaNum;
                        expAlaNum++;
                        break;
                    case ILE:
                        expIle[expIleNum]=pk;
                        pk.arrayIndex=expIleNum;
                        expIleNum++;
                        break;
                    case LEU:
                        expLeu[expLeuNum]=pk;
                        pk.arrayIndex=expLeuNum;
                        expLeuNum++;
                        break;
                    case VAL:
                        expVal[expValNum]=pk;
                        pk.arrayIndex=expValNum;
                        expValNum++;
                        break;
                    case VL:
                        expVL[expVLNum] = pk;
                        pk.arrayIndex = expVLNum;
                        expVLNum++;
                        break;
                }//switch
            }//group peaks
            
            // Predicted groups are split the same way, but only for Ala, Ile, Leu and Val; the VL
            // pool is built below from Leu and Val groups left over.
            for(int p=0;p<groupList.size();p++){
                methylGroups gp = (methylGroups) groupList.get(p);
                methylResidues res = methylResidues.valueOf(gp.aaName);//specify res names to convert enum
                switch(res){
                    case ALA:
                        preAla[preAlaNum]=gp;
                        preAlaNum++;
                        break;
                    case ILE:
                        preIle[preIleNum]=gp;
                        preIleNum++;
                        break;
                    case LEU:
                        preLeu[preLeuNum]=gp;
                        preLeuNum++;
                        break;
                    case VAL:
                        preVal[preValNum]=gp;
                        preValNum++;
                        break;
                }//switch
            }//group predicts

            // initial is the working table changed by each swap and current the best table seen;
            // both hold 750 rows.
            assignmentTable[] initial = new assignmentTable[750]; //working assignment
            assignmentTable[] current = new assignmentTable[750];//best assignment found
                int i,j,k,m,n,u;
            boolean assigned; 
            String fileOut = expCSfile.substring(0, expCSfile.lastIndexOf('/')+1)
            +outInitial+"_"+id;
            try {
                PrintWriter out = new PrintWriter(
                        new BufferedWriter(new FileWriter(fileOut)));
                // Blocks are appended in enum order, so row positions match the points offsets in
                // evaluateNOEmatch.
                int finalIndex = initialAssign(initial,0,expAlaNum,preAlaNum,methylResidues.ALA);
                finalIndex = initialAssign(initial,finalIndex,expIleNum,preIleNum,methylResidues.ILE);
                finalIndex = initialAssign(initial,finalIndex,expLeuNum,preLeuNum,methylResidues.LEU);
                // Leu groups that no Leu peak took in the random start are offered to the VL
                // peaks; the rows checked are those of the Leu block just added.
                for(i=0;i<preLeuNum;i++){
                    assigned = false;
                    for(j=finalIndex-expLeuNum;j<finalIndex;j++){
                        if(initial[j].assigned){
                            if(initial[j].groupIndex==i){
                                assigned = true;
                                break;
                            }
                        }
                    }
                    if(assigned)continue;
                    preVL[preVLNum]=preLeu[i];
                    preVLNum++;
                }//group left preLeu to preVL
                // Val groups left free by the Val block join the VL pool the same way.
                finalIndex = initialAssign(initial,finalIndex,expValNum,preValNum,methylResidues.VAL);
                for(i=0;i<preValNum;i++){
                    assigned = false;
                    for(j=finalIndex-expValNum;j<finalIndex;j++){
                        if(initial[j].assigned){
                            if(initial[j].groupIndex==i){
                                assigned = true;
                                break;
                            }
                        }
                    }
                    if(assigned)continue;
                    preVL[preVLNum]=preVal[i];
                    preVLNum++;
                }//group left preVal to preVL
                int[] index = new int[300];
                // VL peaks are matched at random to the pooled leftovers; 300 slots.
                randomSort(index,expVLNum,preVLNum);
                for(i=0;i<expVLNum;i++){
                    assignmentTable expTable = new assignmentTable();
                    expTable.peakClassified = methylResidues.VL;
                    expTable.peakIndex = i;
                    // A VL row is pointed at the real Val or Leu group: the pool index is replaced
                    // by the group's position in preVal or preLeu, found by nameID, and
                    // groupClassified becomes VAL or LEU. Example: a pool entry holding the group
                    // at preLeu[7] gives LEU and 7, so a later swap with a Leu row exchanges real
                    // groups.
                    if(index[i]>=0){
                        expTable.assigned = true;
                        expTable.groupIndex = index[i];
                        methylGroups p = preVL[index[i]];//hold temporal
                        expTable.groupClassified = methylResidues.valueOf(preVL[expTable.groupIndex].aaName);
                        switch(expTable.groupClassified){//then point to the index in the VAL or LEU pool
                            case VAL:
                                for(j=0;j<preValNum;j++){
                                    if(p.nameID().equals(preVal[j].nameID())){
                                        expTable.groupIndex = j;
                                        break;
                                    }
                                }
                                break;
                            case LEU:
                                for(j=0;j<preLeuNum;j++){
                                    if(p.nameID().equals(preLeu[j].nameID())){
                                        expTable.groupIndex = j;
                                        break;
                                    }
                                }
                                break;
                        }
                    }
                    // VL rows follow the Val block, completing the table; finalIndex is then the
                    // row count.
                    initial[finalIndex]=expTable;
                    finalIndex++;
                }//VL group

                double scorePCS=0;
                double seNOE=0;
                double scorePRE=0;
                // Indexed by the residue enum ordinal, ALA 0 to VL 4.
                methylPeaks[][] peaksArray ={expAla,expIle,expLeu,expVal,expVL};
                methylGroups[][] groupsArray={preAla,preIle,preLeu,preVal,preVL};
                int[] entrysArray={expAlaNum,expIleNum,expLeuNum,expValNum,expVLNum};
                
                // Total NOE score of the random start, summed over all lines.
                for(i=0;i<noePeakNum;i++){
                    evaluateNOEmatch(noeArray,i,initial,groupsArray,entrysArray,scoreNOE,false);
                    seNOE+=scoreNOE[i];
                }//NOEMatch
                
                // Rows of current are created here so copyAssignment can fill them. Each assigned
                // row's CS and PRE penalties are subtracted, making seNOE the objective, NOE minus
                // CS minus PRE, that the annealing maximises.
                for(i=0;i<finalIndex;i++){
                    assignmentTable pre= initial[i];
                    current[i]=new assignmentTable();
                    methylPeaks p;
                    if(pre.assigned){
                        p = peaksArray[pre.peakClassified.ordinal()][pre.peakIndex];
                        methylGroups g1 = groupsArray[pre.groupClassified.ordinal()][pre.groupIndex];
                        // Lines tagged !t log the starting assignment.
                        out.format("!t  %6d %5s %5s >> %6d %5s %5s %n",p.aaID,p.aaName,p.atomNames[0],
                            g1.aaID,g1.aaName,g1.atomNames[0]);
                        evaluateScores(initial,i,peaksArray,groupsArray,entrysArray,out);
                        seNOE -= pre.scoreCS + pre.scorePRE;
                        scorePCS+= pre.scoreCS;
                        scorePRE+=pre.scorePRE;
                    }else{
                        p = peaksArray[pre.peakClassified.ordinal()][pre.peakIndex];
                        out.format("!t  %6d %5s %5s >> - %n",p.aaID,p.aaName,p.atomNames[0]);
                    }
                }//evaluate scores in the initial assignment
                // Starting objective, CS total and PRE total.
                out.format("%f %f %f %n",seNOE,scorePCS,scorePRE);
                // The best table starts as the random start.
                copyAssignment(initial,current,finalIndex);
                // originScore and current hold the best objective and table seen so far.
                double originScore = seNOE; // best score so far
                boolean progress = true;
                boolean retry = false;
                // Starting temperature; it falls to 1 by step maxSteps - zeroroom.
                double origin = 3.0;
                double temperatureFactor = origin;
                int steps = 0;
                // The last zeroroom of the maxSteps steps run at a slightly negative temperature,
                // which keeps only strict improvements.
                int maxSteps = 380000;
                int zeroroom = 30000;
                // Every unordered pair of rows inside one block, since swaps only exchange groups
                // between peaks of one residue type. Example: blocks of 3 and 2 rows give (0,1),
                // (0,2), (1,2) and (3,4). Room for 20000 pairs.
                int pairs[][] = new int[20000][2];
                int totalPairs = 0;
                int start = 0;
                //all pairs of peaks within the same residue group
                for(k=0;k<entrysArray.length;k++){
                    for(m=0;m<entrysArray[k];m++){
                        n = start+m;
                        for(i=m+1;i<entrysArray[k];i++){
                            u=start+i;
                            pairs[totalPairs][0]=n;
                            pairs[totalPairs][1]=u;
                            totalPairs++;
                        }
                    }
                    start +=entrysArray[k];
                }
                out.format("%d %n",totalPairs);
                //simulated annealing by swapping the assignments of two peaks
                while(progress){
                    // Each sweep tries every pair in a new random order; the loop ends after a
                    // sweep that keeps no swap or once steps pass maxSteps.
                    progress=false;
                    if(steps>maxSteps)break;  // if accept new assignment, progress true.
                    out.format("Bf= %.1f %n",temperatureFactor);
                    shuffle(pairs,totalPairs);
                    for(k=0;k<totalPairs;k++){
                        //optimize between one pair:
                        n=pairs[k][0];
                        // Both rows' current state is saved so a rejected swap can be undone.
                        u=pairs[k][1];
                        assignmentTable one = initial[n];
                        assignmentTable two = initial[u];
                        boolean assignedOne = one.assigned;//state 0
                        boolean assignedTwo = two.assigned;
                        methylResidues classOne = one.groupClassified;
                        methylResidues classTwo = two.groupClassified;
                        int indexOne = one.groupIndex;
                        int indexTwo = two.groupIndex;
                        // Local score before the swap: minus both rows' CS and PRE penalties, plus
                        // the NOE scores of every line either peak takes part in; lines touching
                        // neither peak cannot change.
                        double score1 = evaluate2Assignments(initial,n,u,peaksArray,
                                groupsArray,entrysArray,out,noeArray,scoreNOE);
                        // Exchanges groups and assigned flags, so swapping with an unassigned row
                        // moves the group to the other peak.
                        one.groupClassified = classTwo;// two to one, one to two
                        one.groupIndex = indexTwo;
                        two.groupClassified = classOne;
                        two.groupIndex = indexOne;
                        one.assigned = assignedTwo;
                        two.assigned = assignedOne;
                        steps++;
                        // The swap is undone when its loss score1 - score2 exceeds the temperature
                        // times a uniform random number, so a swap that does not lower the score
                        // is always kept while the temperature is not negative. Example: at
                        // temperature 2 a loss of 0.5 is kept with probability 0.75.
                        double score2 = evaluate2Assignments(initial,n,u,peaksArray,
                                groupsArray,entrysArray,out,noeArray,scoreNOE);
                        //higher score means better prediction
                        if(score1-score2>temperatureFactor*Math.random()){//rejected, swap back
                            one.groupIndex = indexOne;
                            one.groupClassified = classOne;
                            one.assigned = assignedOne;
                            two.groupIndex = indexTwo;
                            two.groupClassified = classTwo;
                            two.assigned = assignedTwo;
                            
                            // In the final phase the temperature drops below zero; the first
                            // rejection there restores the best table, once, and restarts the
                            // sweep from it.
                            if(steps>maxSteps-zeroroom){//cool to 0 and restart once from the best assignment
                                temperatureFactor = -0.0000001;
                                if(!retry){
                                    copyAssignment(current,initial,finalIndex);
                                    seNOE=originScore;
                                    retry = true;
                                    progress=true;
                                    break;
                                }
                            }else{
                                // Cooling happens only on rejected swaps: T = 1 + 2(1 -
                                // s/350000)^2 with the default numbers, giving 3 at step 0, 1.5 at
                                // step 175000 and 1 at step 350000.
                                temperatureFactor =1+(origin-1)*
                                    (1-(float)steps/(maxSteps-zeroroom))*
                                    (1-(float)steps/(maxSteps-zeroroom));
                            }//temperatureFactor from 3 to 1
                        }
                        else{
                            // The objective is updated by the local difference alone, since lines
                            // outside the two peaks keep their scores.
                            seNOE+=score2-score1;
                            progress =true;
                            if(seNOE>originScore){
                                // copyAssignment copies fields, so current keeps its own row
                                // objects.
                                copyAssignment(initial,current,finalIndex);// save the best score;
                                originScore = seNOE;
                            }
                            // Logs an accepted swap: peak one now holds group two's former group,
                            // and peak two holds group one's.
                            methylPeaks p = peaksArray[one.peakClassified.ordinal()][one.peakIndex];
                            if(assignedTwo){
                                methylGroups g1 = groupsArray[classTwo.ordinal()][indexTwo];
                                out.format("  %6d %5s %5s >> %6d %5s %5s %n",p.aaID,p.aaName,p.atomNames[0],
                                    g1.aaID,g1.aaName,g1.atomNames[0]);
                            }else{
                                out.format("  %6d %5s %5s >> - %n",p.aaID,p.aaName,p.atomNames[0]);
                            }
                            p = peaksArray[two.peakClassified.ordinal()][two.peakIndex];
                            if(assignedOne){
                                methylGroups g1 = groupsArray[classOne.ordinal()][indexOne];
                                out.format("  %6d %5s %5s >> %6d %5s %5s %n",p.aaID,p.aaName,p.atomNames[0],
                                    g1.aaID,g1.aaName,g1.atomNames[0]);
                            }else{
                                out.format("  %6d %5s %5s >> - %n",p.aaID,p.aaName,p.atomNames[0]);
                            }
                            out.println(seNOE);
                        }
                        //a VL peak may also swap with the peaks of the residue group it is assigned to
                        if((initial[n].peakClassified == methylResidues.VL)
                            &&(initial[n].assigned)){
                            // Extra moves for an assigned VL row: try swapping it with each row of
                            // the Val or Leu block its group belongs to, starting at that block's
                            // first row, base. Example: blocks of 10 Ala, 8 Ile and 12 Leu rows
                            // put the Val block at base 30.
                            int base=0;
                            for(j=0;j<initial[n].groupClassified.ordinal();j++){
                                base +=entrysArray[j];
                            }
                            for(j=base;j<base+entrysArray[initial[n].groupClassified.ordinal()];j++){
                                two = initial[j];
                                assignedOne = one.assigned;
                                assignedTwo = two.assigned;
                                classOne = one.groupClassified;
                                classTwo = two.groupClassified;
                                indexOne = one.groupIndex;
                                indexTwo = two.groupIndex;
                                score1 = evaluate2Assignments(initial,n,j,peaksArray,groupsArray,
                                        entrysArray,out,noeArray,scoreNOE);
                                one.groupClassified = classTwo;
                                one.groupIndex = indexTwo;
                                two.groupClassified = classOne;
                                two.groupIndex = indexOne;
                                one.assigned = assignedTwo;
                                two.assigned = assignedOne;
                                steps++;
                                score2 = evaluate2Assignments(initial,n,j,peaksArray,groupsArray,
                                        entrysArray,out,noeArray,scoreNOE);
                                // Same acceptance rule as for the pair swap.
                                if(score1-score2>temperatureFactor*Math.random()){//rejected, swap back
                                    one.groupIndex = indexOne;
                                    one.groupClassified = classOne;
                                    one.assigned = assignedOne;
                                    two.groupIndex = indexTwo;
                                    two.groupClassified = classTwo;
                                    two.assigned = assignedTwo;
                                    if(steps>maxSteps-zeroroom){
                                        temperatureFactor = -0.0000001;
                                        if(!retry){
                                            copyAssignment(current,initial,finalIndex);
                                            seNOE=originScore;
                                            retry = true;
                                            progress=true;
                                            // This break leaves only the loop over the block; the
                                            // sweep then continues with the next pair.
                                            break;
                                        }
                                    }else{
                                        temperatureFactor =1+(origin-1)*
                                    (1-(float)steps/(maxSteps-zeroroom))*
                                    (1-(float)steps/(maxSteps-zeroroom));
                                    }
                                }else{
                                    seNOE+=score2-score1;
                                    progress =true;
                                    if(seNOE>originScore){
                                        copyAssignment(initial,current,finalIndex);// save the best score and the best solution
                                        originScore = seNOE;
                                    }
                                    methylPeaks p = peaksArray[one.peakClassified.ordinal()][one.peakIndex];
                                    if(assignedTwo){
                                        methylGroups g1 = groupsArray[classTwo.ordinal()][indexTwo];
                                        out.format("  %6d %5s %5s >> %6d %5s %5s %n",p.aaID,p.aaName,p.atomNames[0],
                                            g1.aaID,g1.aaName,g1.atomNames[0]);
                                    }else{
                                        out.format("  %6d %5s %5s >> - %n",p.aaID,p.aaName,p.atomNames[0]);
                                    }
                                    p = peaksArray[two.peakClassified.ordinal()][two.peakIndex];
                                    if(assignedOne){
                                       methylGroups g1 = groupsArray[classOne.ordinal()][indexOne];
                                       out.format("  %6d %5s %5s >> %6d %5s %5s %n",p.aaID,p.aaName,p.atomNames[0],
                                            g1.aaID,g1.aaName,g1.atomNames[0]);
                                    }else{
                                      out.format("  %6d %5s %5s >> - %n",p.aaID,p.aaName,p.atomNames[0]);
                                    }
                                    out.println(seNOE);
                                }
                            }//from trading side chains
                        }//complete trading side chains 
                        
                    }//from totalPairs
                }//while progressed
                // The best objective is printed ahead of the final report, since seNOE may have
                // fallen below it.
                out.println(originScore);// seNOE maybe not the best, originScore is the best
                out.println("Methyl Assignment Predictions:");
                double maxN = 0;
                for(i=0;i<finalIndex;i++){
                    // Rescores the best table: evaluateScores zeroes each row's scoreNOE and fills
                    // CS and PRE, then the reporting pass of evaluateNOEmatch shares each line's
                    // NOE score among the rows of its pairings. The order matters because the
                    // second pass adds to scoreNOE.
                    evaluateScores(current,i,peaksArray,groupsArray,entrysArray,out);
                }
                for(i=0;i<noePeakNum;i++){
                    evaluateNOEmatch(noeArray,i,current,groupsArray,entrysArray,scoreNOE,true);
                }//NOEMatch
                // Rows are sorted by NOE minus CS minus PRE, highest first; maxN sums the same
                // values and becomes the trial score.
                ArrayList score = new ArrayList<assignmentTable>();
                for(i=0;i<finalIndex;i++){
                    assignmentTable pre= current[i];
                    double scoreTemp = pre.scoreNOE-pre.scoreCS-pre.scorePRE;
                    maxN+=scoreTemp;
                    boolean insert=false;
                    for(j=0;j<score.size();j++){
                        assignmentTable dock = (assignmentTable) score.get(j);
                        if(scoreTemp > dock.scoreNOE-dock.scoreCS-dock.scorePRE){
                            insert = true;
                            score.add(j,pre);
                            break;
                        }
                    }
                    if(!insert)score.add(pre);
                }//sort by scores
                // Reference map as in showMethylAssignments, from peak residue number to expected
                // group residue number.
                int[] refer = new int[3000];
                for(i=0;i<3000;i++){
                    refer[i]=-100;
                }
                if( referFile.length()>3){
                    try{
                       BufferedReader file = new BufferedReader(new FileReader(referFile));
                       String line;
                       while((line = file.readLine())!=null){
                           String[] data = line.trim().split("\\s+");
                           if(data.length<2)continue;
                           refer[Integer.parseInt(data[0])]=Integer.parseInt(data[1]);
                       }
                       file.close();
                    } catch(IOException e) {
                       throw new RuntimeException(e);
                    }
                }
                int corrects = 0;
                for(i=0;i<score.size();i++){
                    assignmentTable pre = (assignmentTable) score.get(i);
                    methylPeaks p = peaksArray[pre.peakClassified.ordinal()][pre.peakIndex];
                    if(pre.assigned){
                        methylGroups g1 = groupsArray[pre.groupClassified.ordinal()][pre.groupIndex];
                        // Report line parsed by showMethylAssignments: peak, >>, group, then the
                        // NOE, CS and PRE scores.
                        out.format("  %6d %5s %5s >> %6d %5s %5s"
                            + "   %.2f %.2f %.2f %n",p.aaID,p.aaName,p.atomNames[0],
                            g1.aaID,g1.aaName,g1.atomNames[0],
                            pre.scoreNOE,pre.scoreCS,pre.scorePRE);
                        // With "-" a peak counts as correct when it went to its own residue
                        // number; with a reference file, when the map points to the group's
                        // residue.
                        if(referFile.equals("-")){
                            if(p.aaID==g1.aaID)corrects++;
                        }
                        if(referFile.length()>3){
                            if(refer[p.aaID]==g1.aaID)corrects++;
                        }
                    }else{
                        out.format("  %6d %5s %5s >>  - %n",p.aaID,p.aaName,p.atomNames[0]);
                    }
                }//finish reporting
                // Final line read by sortMenuActionPerformed: token 0 is the correct count and
                // token 4 the score.
                out.format("%d correct, score = %.2f , steps= %d%n",corrects,maxN,steps);
                out.close();
                // Appends to the First Run text area from the worker thread.
                JTextArea screen=(JTextArea)illustratePane.getViewport().getView();
                screen.append(fileOut+": score= "+maxN+" , "+corrects+"correct\n");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }//try            
        }//run
    }//subthread to predict methyl assignment
    
    /**
     * Copies the assignment fields over the first len rows; the rows of other must already exist,
     * and scores are not copied because evaluateScores rebuilds them.
     */
    private void copyAssignment(assignmentTable[] original,
        assignmentTable[] other,int len){
        for(int i=0;i<len;i++){
            other[i].assigned=original[i].assigned;
            other[i].groupClassified=original[i].groupClassified;
            other[i].groupIndex=original[i].groupIndex;
            other[i].peakClassified=original[i].peakClassified;
            other[i].peakIndex=original[i].peakIndex;
        }
    }
    
    /**
     * Local objective of rows n and u: evaluateScores refreshes both rows' CS and PRE, and the NOE
     * lines linked to either peak are rescored into scoreNOE and added. Called before and after a
     * swap, the difference is the change of the whole objective, because no other line involves
     * these two peaks.
     */
    private double evaluate2Assignments(assignmentTable[] current,int n,int u,
        methylPeaks[][] peaksArray,methylGroups[][] groupsArray,
        int[] entrysArray,PrintWriter out,noePeaks[] noeArray,
            double[] scoreNOE){
        assignmentTable one = current[n];
        assignmentTable two = current[u];
        evaluateScores(current,n,peaksArray,groupsArray,entrysArray,out);
        evaluateScores(current,u,peaksArray,groupsArray,entrysArray,out);
        double score = -one.scoreCS-two.scoreCS-one.scorePRE-two.scorePRE;
        
        int numNOE = 0;
        int[] related = new int[200];
        int k,m;
        methylPeaks p = peaksArray[one.peakClassified.ordinal()][one.peakIndex];
        // Builds a repeat-free list of both peaks' NOE lines; for example [4, 4, 9] and [9, 12]
        // give [4, 9, 12]. Room for 200.
        for(k=0;k<p.numberNOEpeaks;k++){ // unique list of NOE
            boolean find = false;
            for(m=0;m<numNOE;m++){
                if(p.relatedNOEpeaks[k]==related[m]){
                    find = true;
                    break;
                }
            }
            if(!find){
                related[numNOE]=p.relatedNOEpeaks[k];
                numNOE++;
            }
        }
        p = peaksArray[two.peakClassified.ordinal()][two.peakIndex];
        for(k=0;k<p.numberNOEpeaks;k++){
            boolean find = false;
            for(m=0;m<numNOE;m++){
                if(p.relatedNOEpeaks[k]==related[m]){
                    find = true;
                    break;
                }
            }
            if(!find){
                related[numNOE]=p.relatedNOEpeaks[k];
                numNOE++;
            }
        }
        
        for(k=0;k<numNOE;k++){
            int q = related[k];
            evaluateNOEmatch(noeArray,q,current,groupsArray,entrysArray,scoreNOE,false);
            score+=scoreNOE[q];
        }
        return score;
    }
    
    /**
     * Scores one NOE line under a table. Each pairing whose two peaks are both assigned counts
     * toward cumNOE, and it earns fqDist times symmetrical times scaleDist when the first peak's
     * group lists the second peak's group among its expected NOEs. With report set, the line's
     * score is also shared out to the rows' scoreNOE.
     */
    private void evaluateNOEmatch(noePeaks[] noeArray,int noeIndex,assignmentTable[] current,
            methylGroups[][] groupsArray,int[] entrysArray, double[] scoreNOE,boolean report){
        //traverse noeIndex in the noeArray, to evaluate related matches.
        double scoreN=0;
        noePeaks temp = noeArray[noeIndex];
        int i,j,m;
        // points[j] is the first row of block j: block sizes [3, 2, 4, 0, 1] give [0, 3, 5, 9, 9],
        // so an Ile peak at arrayIndex 1 sits in row 4.
        int[] points = new int[10]; //cumulative entrys
        double scoreTemp = 1; // share of the peak score given to each matched assignment
        double addScore = 1;
        int cumNOE = 0; //number of assignments with both peaks assigned
        for(j=0;j<entrysArray.length;j++){
            points[j]=0;
            for(m=0;m<j;m++){
                points[j]+=entrysArray[m];
            }
        }
        for(i=0;i<temp.numAssignments;i++){
            noeAssignments assign = temp.assignments[i];
            methylPeaks exp1 = (methylPeaks) assign.peak1;
            methylPeaks exp2 = (methylPeaks) assign.peak2;
            m = points[methylResidues.valueOf(exp1.aaName).ordinal()]
                    + exp1.arrayIndex;
            int u = points[methylResidues.valueOf(exp2.aaName).ordinal()]
                + exp2.arrayIndex;
            assignmentTable asn= current[m];
            assignmentTable cor= current[u];
            if((!asn.assigned)||(!cor.assigned))continue;
            cumNOE++;
            methylGroups pre = groupsArray[asn.groupClassified.ordinal()]
                [asn.groupIndex];
            methylGroups ppre = groupsArray[cor.groupClassified.ordinal()]
                [cor.groupIndex];
            boolean NOEmatch = false;
            // Only the first group's list is searched, so the expected NOE is looked up in one
            // direction.
            for(m=0;m<pre.numberNOE;m++){
                if(pre.expectedNOE[m].peak2.nameID().equals(
                        ppre.nameID())){
                    NOEmatch = true;
                    addScore = pre.expectedNOE[m].scaleDist; // scaled to 5A distance
                    break;
                }//back to the matching NOE
            }
            if(!NOEmatch)continue;
            // Example: two matched pairings with fqDist 0.8 and 0.6, both symmetrical and with
            // scaleDist 1.2, add 0.96 and 0.72, giving 1.68.
            scoreN +=assign.fqDist * assign.symmetrical*addScore;
        }//from every NOE assignments of a exp NOE entry
        // A line with no fully assigned pairing neither helps nor hurts.
        if(cumNOE<1){
            scoreNOE[noeIndex]=0;
            return;
        }
        // A line whose assigned pairings find almost no structural support loses 0.2, and
        // scoreTemp becomes the negative share per pairing: -0.2 over two pairings gives -0.1.
        if(scoreN<0.01) {//penalty for an unexplained NOE peak
            scoreN -= 0.2 ;
            scoreTemp = scoreN/cumNOE;
        }
        // Scores above 2 are capped, and scoreTemp scales each pairing's share down so the shares
        // still add to 2: a raw 3 gives scoreTemp 2/3.
        if(scoreN>2){//max =2
            scoreTemp = 2/scoreN;
            scoreN = 2.0;
        }
        scoreNOE[noeIndex]=scoreN;
        if(!report)return;
        // Reporting pass: each pairing's share is split half to each peak's row, so the row scores
        // of a line add up to its scoreN.
        for(i=0;i<temp.numAssignments;i++){
            noeAssignments assign = temp.assignments[i];
            methylPeaks exp1 = (methylPeaks) assign.peak1;
            methylPeaks exp2 = (methylPeaks) assign.peak2;
            m = points[methylResidues.valueOf(exp1.aaName).ordinal()]
                    + exp1.arrayIndex;
            int u = points[methylResidues.valueOf(exp2.aaName).ordinal()]
                + exp2.arrayIndex;
            assignmentTable asn= current[m];
            assignmentTable cor= current[u];
            if((!asn.assigned)||(!cor.assigned))continue;
            // In the penalty case every fully assigned pairing carries the penalty, matched or
            // not.
            if(scoreTemp<0){//penalty shared by both peaks
                asn.scoreNOE += scoreTemp/2;
                cor.scoreNOE += scoreTemp/2;
                continue;
            }
            methylGroups pre = groupsArray[asn.groupClassified.ordinal()]
                    [asn.groupIndex];
            methylGroups ppre = groupsArray[cor.groupClassified.ordinal()]
                    [cor.groupIndex];
            boolean NOEmatch = false;
            for(m=0;m<pre.numberNOE;m++){
                if(pre.expectedNOE[m].peak2.nameID().equals(
                        ppre.nameID())){
                    NOEmatch = true;
                    addScore = pre.expectedNOE[m].scaleDist;                    
                    break;
                }
            }
            if(!NOEmatch)continue;
            double s=assign.fqDist * assign.symmetrical*addScore*scoreTemp/2;
            asn.scoreNOE += s;
            cor.scoreNOE += s;
        }//back to the exp NOE entry                    
    }
    
    /**
     * Recomputes one row's CS and PRE penalties and clears its NOE score. An unassigned row costs
     * penaltyH only when its peak has pre-assignments; an assigned row pays the squared proton
     * shift difference, penaltyH when its group matches none of the pre-assignments, and the
     * squared relative PRE differences.
     */
    private void evaluateScores(assignmentTable[] current,int index
            ,methylPeaks[][] peaksArray,methylGroups[][] groupsArray,
            int[] entrysArray,PrintWriter out){
        //calculate CS and PRE scores of entry index in the current assignments
        double valCS = 0.13;
        double valPRE = 1;
        double penaltyH = 10; //depends on the scoring scale
        assignmentTable entry=current[index];
        entry.scoreCS = 0;
        entry.scoreNOE=0;
        entry.scorePRE = 0;
        methylPeaks expm = peaksArray[entry.peakClassified.ordinal()]
                [entry.peakIndex];
        if(!entry.assigned){
            if(expm.numberPreAssign>0)entry.scoreCS+=penaltyH;//penalty if not assigned but supposed to
            return;
        }
        methylGroups prem = groupsArray[entry.groupClassified.ordinal()]
                [entry.groupIndex];
        //score the proton chemical shift
        double scoreH = (expm.chemicalShifts[0]-prem.chemicalShifts[0])
                /valCS*weightCS;
        // Example: a proton shift difference of 0.13 ppm with weightCS 0.2 gives (1 x 0.2)^2 =
        // 0.04. Carbon shifts are not scored here.
        entry.scoreCS=scoreH*scoreH;
        boolean find=false;
        // A peak without pre-assignments accepts any group.
        if(expm.numberPreAssign==0)find = true;
        for(int k=0;k<expm.numberPreAssign;k++){
            if(prem.nameID().contains(expm.preAssignments[k])){
                find= true;
                break;
            }
        }//from preAssignments
        if(!find)entry.scoreCS+=penaltyH;//penalty if assigned against the pre-assignment
        //score PRE
        for(int k=0;k<expm.PREnum;k++){
            // PRE values below -100 are skipped.
            if(expm.PRE[k]<-100)continue;
            // The larger of the value and its error is the divisor: experimental 20 with error 5
            // against predicted 10 costs ((20 - 10) / 20)^2 = 0.25, while experimental 2 with
            // error 5 is divided by 5.
            double valueE = expm.PRE[k]>expm.PREerror[k]?expm.PRE[k]:
                expm.PREerror[k];
            scoreH = (expm.PRE[k]-prem.PRE[k])/valueE;
            entry.scorePRE +=scoreH*scoreH*valPRE*valPRE;
        }//from exp PRE
    }//scoring residues in a table
    
    /**
     * Appends one row per experimental peak of one residue type, starting at finalIndex, and gives
     * each a random group of the same type or none; returns the next free row.
     */
    private int initialAssign(assignmentTable[] initial,
            int finalIndex,int exp,int pre,methylResidues num){
        int[] index =new int[150];
        randomSort(index,exp,pre);
        for(int j=0;j<exp;j++){
            assignmentTable expTable = new assignmentTable();
            expTable.peakClassified = num;
            expTable.peakIndex = j;
            initial[finalIndex]=expTable;
            finalIndex++;
            if(index[j]<0) continue;  //negative number means unassigned
            expTable.groupClassified = num;
            expTable.groupIndex = index[j];
            expTable.assigned = true;
        }
        return finalIndex;
    }//generate initial assignments randomly for alike resids.
    
    /**
     * Fills the first max(N, M) entries of index with group numbers 0 to M-1, padded with -1 when
     * peaks outnumber groups, then swaps each pair i < j with probability 0.6. Example: N = 3, M =
     * 2 starts from [0, 1, -1], so exactly one peak stays unassigned; with M > N the caller reads
     * only the first N entries, leaving M - N groups unused.
     */
    private void randomSort(int[] index,int N,int M){
        int i,j,temp;
        for(i=0;i<M;i++){
            index[i]=i;
        }
        if(N>M) {
            for(i=M;i<N;i++){
            index[i]=-1;
            }
        }
        int num = N>M?N:M;
        for(i=0;i<num-1;i++){
            for(j=i+1;j<num;j++){
                if(Math.random()>0.6){
                    continue;
                }
                temp = index[i];
                index[i]=index[j];
                index[j]=temp;
            }
        }
    }
    /**
     * Each slot i is exchanged with a random slot m, and the pair moved into slot i is stored with
     * its rows reversed, so either row of a pair can come first as n.
     */
    private void shuffle(int[][] pair,int total) {
        int m,dm1,dm2;
        for(int i=0;i<total;i++){
            m = (int) ((total-1) * Math.random());
            if(i==m)continue;
            dm1 = pair[i][0];
            dm2 = pair[i][1];
            pair[i][0]=pair[m][1];
            pair[i][1]=pair[m][0];
            pair[m][0]=dm1;
            pair[m][1]=dm2;
        }
    }
    /**
     * Smallest distance between any proton of g and any proton of o; 99 when either group has no
     * stored protons, which is above the default 7.5 A cutoff.
     */
    private double calcDistance(methylGroups g,methylGroups o){//one to another
        double distMin = 99;
        for(int i=0;i<g.numberOfProtons;i++){
            int i3=3*i;
            double x=g.coordinatesProtons[i3];
            double y=g.coordinatesProtons[i3+1];
            double z=g.coordinatesProtons[i3+2];
            for(int j=0;j<o.numberOfProtons;j++){
                int j3=3*j;
                double a,b,c,distance;
                a=o.coordinatesProtons[j3]-x;
                b=o.coordinatesProtons[j3+1]-y;
                c=o.coordinatesProtons[j3+2]-z;
                distance=Math.sqrt(a*a+b*b+c*c);
                if(distance<distMin)distMin=distance;
            }
        }//distMin is min distances between any hydrogens
        return distMin;
    }
    
    /**
     * Tells whether any NOE line shows the mirror of a pairing: peak2's carbon and proton on the
     * left and peak1's on the right, each present dimension within its errNoe tolerance.
     */
    private boolean findSymmetrical(noePeaks[] noe,int numNoe,methylPeaks peak1, methylPeaks peak2){
        double[] CS={peak2.chemicalShifts[1],
                peak2.chemicalShifts[0],
                peak1.chemicalShifts[1],
                peak1.chemicalShifts[0]};
        int i,k;
         for(i=0;i<numNoe;i++){
             boolean right=true;
             noePeaks temp = noe[i];
             for(k=0;k<4;k++){//from 4d
             if(temp.ppmArray[k]<-50){//no data
                 continue;
             }//from 4d
             if(Math.abs(temp.ppmArray[k]-CS[k])>errNoe[k]){
               right=false;
               break;
             }
             }
             if(right)return(true);
         }
         return(false);
    }
    
    /**
     * Reads the NOE list with 1-based columns from col, 0 meaning a missing dimension, skipping
     * blank and '#' lines. Diagonal peaks are dropped: carbons within 0.1 ppm and protons within
     * 0.02 ppm of each other. A missing dimension counts as diagonal for its nucleus, so a
     * three-column list drops a line when its two shifts of the other nucleus are close. Returns
     * the number of lines kept.
     */
    private int readNOE(String file, noePeaks[] noe,int[] col){
        int i=0;
        int j=0;
        int numPeaks=0;
        try{
           BufferedReader noeRead = new BufferedReader(new FileReader(file));
           String aLine;
           boolean[] diagonal = {false,false};
           while((aLine = noeRead.readLine())!=null){
               if(aLine.isBlank() || aLine.charAt(0) == '#')continue;
               diagonal[0] = false;
               diagonal[1] = false;
               noePeaks temp = new noePeaks();
               String[] data = aLine.trim().split("\\s+");
               for(i=0;i<4;i++){
                   j = col[i]-1;
                   if(j<0){//column not given
                       temp.ppmArray[i]=-99.99;
                       diagonal[i%2]=true;
                   }else{
                       temp.ppmArray[i]=Double.parseDouble(data[j]);
                   }
               }
               if(Math.abs(temp.ppmArray[2]-temp.ppmArray[0])<0.1)
                   diagonal[0]=true;
               if(Math.abs(temp.ppmArray[3]-temp.ppmArray[1])<0.02)
                   diagonal[1]=true;
               if(diagonal[0]&&diagonal[1])continue;//skip diagonal peaks
               noe[numPeaks]=temp;
               numPeaks++;
           }
           noeRead.close();
           return(numPeaks);
        } catch(IOException e) {
           throw new RuntimeException(e);
        }
    }
    
    /**
     * Stores one methyl proton on every predicted group with its residue number whose proton name
     * is a prefix of the atom name; HD1 takes HD11, HD12 and HD13 but not HD21.
     */
    private void insertProtonXYZ(atomsPDB proton,ArrayList methylList){
        for(int j=0;j<methylList.size();j++){
            methylGroups mGroup = (methylGroups)methylList.get(j);
            if(proton.aaID==mGroup.aaID){
                if(proton.atomName.startsWith(mGroup.atomNames[0])){
                    int i=3*mGroup.numberOfProtons;
                    mGroup.coordinatesProtons[i]=proton.x;
                    mGroup.coordinatesProtons[i+1]=proton.y;
                    mGroup.coordinatesProtons[i+2]=proton.z;
                    mGroup.numberOfProtons++;
                }//found a methyl proton, store its xyz
            }
        }
    }
        
    /**
     * Keeps ATOM lines with at least eight whitespace-separated tokens. The chain column is
     * optional: when token 4 starts with a digit it is the residue number and x, y, z follow,
     * otherwise token 5 is. Example: "ATOM 120 HD11 LEU A 45 1.0 2.0 3.0" gives residue 45.
     */
    private void readPDB(String file,ArrayList list){
        try {
            BufferedReader pdbR = new BufferedReader(new FileReader(file));
            String aLine;
            while((aLine = pdbR.readLine())!=null){
                String[] data = aLine.trim().split("\\s+");
                if((data.length<8)||(!data[0].equals("ATOM")))continue;
                atomsPDB atm=new atomsPDB();
                atm.aaName=data[3];
                atm.atomName=data[2];
                //move a leading digit of the atom name to the end, e.g. 1HD1 --> HD11
                if(Character.isDigit(data[2].charAt(0))){
                    atm.atomName=data[2].substring(1)+data[2].substring(0,1);
                }
                atm.atomID = Integer.parseInt(data[1]);
                if(Character.isDigit(data[4].charAt(0))){
                    atm.aaID=Integer.parseInt(data[4]);
                    atm.x=Double.parseDouble(data[5]);
                    atm.y=Double.parseDouble(data[6]);
                    atm.z=Double.parseDouble(data[7]);
                }else{
                    atm.aaID=Integer.parseInt(data[5]);
                    atm.x=Double.parseDouble(data[6]);
                    atm.y=Double.parseDouble(data[7]);
                    atm.z=Double.parseDouble(data[8]);
                }
                list.add(atm);
            }
            pdbR.close();
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    //file= assigned methyl groups
    private int readAssignmentList(String file,ArrayList list){
        // Reads pre-assignments whose lines give a peak key in tokens 0 to 2 and a group key in
        // tokens 4 to 6, the layout of the Set Assignments summary. Each line attaches to the
        // first peak with that key, up to 20 per peak; returns how many were attached.
        if(file.length()<3)return 0;
        int found=0;
        try{
           BufferedReader in = new BufferedReader(new FileReader(file));
           String aLine;
           while((aLine = in.readLine())!=null){
               if(aLine.isBlank() || aLine.charAt(0) == '#')continue;//remove comment and empty lines
               if(aLine.charAt(0) == 'x')continue;//remove title
               String[] data = aLine.trim().split("\\s+");
               String ID = data[0]+"_"+data[1]+"_"+data[2];
               for(int i=0;i<list.size();i++){
                   methylPeaks peak=(methylPeaks)list.get(i);
                   if(peak.nameID().equals(ID)){
                       peak.preAssignments[peak.numberPreAssign]=
                               data[4]+"_"+data[5]+"_"+data[6];
                       peak.numberPreAssign++;
                       found++;
                       break;
                   }
               }
           }
           in.close();
        } catch(IOException e){
           throw new RuntimeException(e);
        }
        
        return(found);
    }
    //reads PRE values into the matching methyl entries of list
    private int readPRE(String file,ArrayList list){
        // Each line holds a residue code, an atom name, a PRE value and an error. A code whose
        // second character is a digit is a one-letter residue plus number, L45 for LEU 45;
        // otherwise its first two characters are the name, as in VL12. The error is read only when
        // its token is longer than two characters; shorter tokens reuse the previous error, 1 at
        // the start. Returns how many values were attached.
        if(file.length()<3)return(0);
        String nameA = "";
        double errorPRE=1;
        int found=0;
        int aaID;
        try{
           BufferedReader in = new BufferedReader(new FileReader(file));
           String aLine;
           while((aLine = in.readLine())!=null){
               if(aLine.isBlank())continue;//empty line
               String[] data = aLine.trim().split("\\s+");
               double valuePRE=Double.parseDouble(data[2]);
               if(Character.isDigit(data[0].charAt(1))){
                   char r = data[0].charAt(0);
                   if(r == 'A'){
                       nameA = "ALA";
                   }else if(r == 'I'){
                       nameA = "ILE";
                   }else if(r == 'L'){
                       nameA = "LEU";
                   }else if(r == 'V'){
                       nameA = "VAL";
                   }else if(r == 'M'){
                       nameA = "MET";
                   }
                   aaID=Integer.parseInt(data[0].substring(1));
               }else{
                   nameA = data[0].substring(0,2);
                   aaID=Integer.parseInt(data[0].substring(2));
               }
               if(data[3].length()>2){
                   errorPRE=Double.parseDouble(data[3]);
               }
               String ID = aaID+"_"+nameA+"_"+data[1];
               for(int i=0;i<list.size();i++){

                   methylClass member=(methylClass)list.get(i);
                   // Attaches to the first entry with that key; lines that match nothing are
                   // dropped.
                   if(member.nameID().equals(ID)){
                       member.PRE[member.PREnum]=valuePRE;
                       member.PREerror[member.PREnum]=errorPRE;
                       member.PREnum++;
                       found++;
                       break;
                   }
               }
           }//from readLine
           in.close();
        } catch(IOException e){
           throw new RuntimeException(e);
        }
        
        return(found);
    }
    
    /**
     * Reads lines of residue number, residue name, atom name and ppm. Methyl carbons and protons
     * merge into one entry per methyl, keyed by residue and proton name and created on first
     * sight; a reference carbon is copied to every methyl of its residue already present and
     * remembered for methyls that follow. Predicted shifts get the calibration offsets.
     */
    private void readChemicalShifts(String file, ArrayList list,
            boolean isPredict,double[] cal){
        int atom,i;//which atom on this line, temp variables
        String nameV = "";   // residue name of the last reference atom
        String refAtom = ""; // atom name of the last reference atom
        int aaV = 0;
        int aaID;
        double referenceValue=0;
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String aLine;    
            methylGroups methyl;
            methylPeaks peak;
            while((aLine = in.readLine())!=null){
                if(aLine.isBlank() || aLine.charAt(0) == '#')continue;//comment or empty line
                String[] data = aLine.trim().split("\\s+");
                atom = methylAtoms(data[1],data[2]);// -1 if not a methyl related atom
                if(atom<0)continue;//move to next line
                aaID=Integer.parseInt(data[0]);
                double ppm=Double.parseDouble(data[3]);
                // The last reference carbon seen; a new methyl of the same residue number and name
                // takes its shift.
                if(atom==2){
                    referenceValue=ppm;// reference ppm
                    aaV=aaID;
                    nameV=data[1];
                    refAtom=data[2];
                }
                if(isPredict)ppm += atom==0 ? cal[1]:cal[0];//manual calibration, cal = {C, H}
                // Key of the methyl this atom belongs to, the atom name with its first letter
                // replaced by H: CD1 and HD1 of residue 45 both give 45_LEU_HD1.
                String ID = aaID+"_"+data[1]+"_H"+data[2].substring(1);
                int point=9999;//not found

                // An exact key match ends the search; a reference carbon also fills every methyl
                // of the same residue, so both methyls of a Leu get the CG shift.
                for(i=0;i<list.size();i++){
                    methylClass member = (methylClass) list.get(i);
                    if(member.nameID().equals(ID)){
                        point=i;
                        member.atomNames[atom]=data[2];
                        member.chemicalShifts[atom]=ppm;
                        break;
                    }else if(atom==2&&member.nameID().
                            startsWith(aaID+"_"+data[1])){//co-residue
                        point=i;
                        member.atomNames[atom]=data[2];
                        member.chemicalShifts[atom]=ppm;
                    }// found a methyl group, then address the peak on this line
                }//refer to all methyl groups
                // point stays 9999 when nothing matched; only a methyl carbon or proton starts a
                // new entry, never a reference carbon.
                if(point>list.size()&&atom!=2){// not in list
                    if(isPredict){
                        methyl = new methylGroups();
                        methyl.aaID=aaID;
                        methyl.aaName=data[1];
                        methyl.atomNames[atom]=data[2];
                        methyl.chemicalShifts[atom]=ppm;
                        // A carbon line names the proton too, since insertProtonXYZ matches
                        // coordinates by atomNames[0].
                        if(atom==1)
                            methyl.atomNames[0]="H"+data[2].substring(1);
                        if(aaID==aaV&&nameV.equals(data[1])){
                            methyl.atomNames[2]=refAtom;
                            methyl.chemicalShifts[2]=referenceValue;
                        }
                        list.add(methyl);
                    }else{
                        peak = new methylPeaks();
                        peak.aaID=aaID;
                        peak.aaName=data[1];
                        peak.atomNames[atom]=data[2];
                        peak.chemicalShifts[atom]=ppm;
                        if(atom==1)
                            peak.atomNames[0]="H"+data[2].substring(1);
                        if(aaID==aaV&&nameV.equals(data[1])){
                            peak.atomNames[2]=refAtom;
                            peak.chemicalShifts[2]=referenceValue;
                        }

                        list.add(peak);
                    }
                }
            }//from exp_CS txt file to add all methyl peaks
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    //mean chemical shift of one atom (0: H, 1: C) over the methyls where it was read
    private double meanShift(ArrayList list,int atom){
        // Averages only entries with a read shift; with none the result is 0/0, which is NaN.
        double sum=0;
        int num=0;
        for(int i=0;i<list.size();i++){
            methylClass member = (methylClass) list.get(i);
            if(member.chemicalShifts[atom]<-99)continue;//never read
            sum+=member.chemicalShifts[atom];
            num++;
        }
        return sum/num;
    }
    // check all atom names
    private int methylAtoms(String name,String atom){
        // Returns 0 for a methyl proton, 1 for a methyl carbon, 2 for the reference carbon and -1
        // otherwise. The name is checked against the enum first, because valueOf would throw on a
        // residue such as GLY.
        int ret = -1;//general atom name not found
        int i=0;
        for(methylResidues value : methylResidues.values()){
            if(value.name().equals(name))i = 1;
        }
        if(i==0)return(ret);//not a methyl residue
        methylResidues res = methylResidues.valueOf(name);
        switch(res){ //0: methyl proton, 1: methyl carbon, 2: reference carbon
            case ALA:
                if(atom.startsWith("HB"))ret=0;
                if(atom.startsWith("CB"))ret=1;
                if(atom.startsWith("CA"))ret=2;//co-peak                   
                break;
            case ILE:
                if(atom.startsWith("HD1"))ret = 0;
                if(atom.startsWith("CD1"))ret = 1;
                if(atom.startsWith("CG1"))ret = 2;
                break;
            case LEU:
                // Leucine accepts both delta methyls, isoleucine only delta 1.
                if(atom.startsWith("HD"))ret = 0;
                if(atom.startsWith("CD"))ret = 1;
                if(atom.startsWith("CG"))ret = 2;
                break;
            case VAL:
                if(atom.startsWith("HG"))ret = 0;
                if(atom.startsWith("CG"))ret = 1;
                if(atom.startsWith("CB"))ret = 2;
                break;
            case VL:
                // Later tests override earlier ones, so a VL atom name starting with CN is a
                // reference carbon, not a methyl carbon.
                if(atom.startsWith("H"))ret = 0;
                if(atom.startsWith("C"))ret = 1;
                if(atom.startsWith("CN"))ret = 2;
                break;
        }
        return ret;
    }//switch methylAtoms
    
    /**
     * Swing components built in initComponents.
     */
    private javax.swing.JMenuBar assignmentMenu;
    private javax.swing.JMenu calculateMenu;
    private javax.swing.JMenuItem exportSetup;
    private javax.swing.JMenu fileMenu;
    private javax.swing.JMenuItem firstRun;
    /**
     * Left pane: the First Run text area, later the trial list.
     */
    private javax.swing.JScrollPane illustratePane;
    private javax.swing.JMenuItem importSetup;
    /**
     * Right pane: one button per peak once trials are shown.
     */
    private javax.swing.JScrollPane indexPane;
    private javax.swing.JPopupMenu.Separator jSeparator1;
    private javax.swing.JPopupMenu.Separator jSeparator2;
    private javax.swing.JMenuItem quitMenu;
    private javax.swing.JMenuItem setupInputFiles;
    private javax.swing.JMenuItem sortMenu;
    private javax.swing.JMenu viewMenu;
    /**
     * Set by the Set Assignments button to the merged per-peak list.
     */
    ArrayList runningAssignments;
    
    /**
     * Builds the menus File (Setup, Import, Export, Quit), Calc (First Run) and View (Sorted), and
     * places the two scroll panes side by side.
     */
    private void initComponents() {
        illustratePane = new javax.swing.JScrollPane();
        indexPane= new javax.swing.JScrollPane();
        assignmentMenu = new javax.swing.JMenuBar();
        fileMenu = new javax.swing.JMenu();
        setupInputFiles = new javax.swing.JMenuItem();
        importSetup = new javax.swing.JMenuItem();
        exportSetup = new javax.swing.JMenuItem();
        jSeparator1 = new javax.swing.JPopupMenu.Separator();
        jSeparator2 = new javax.swing.JPopupMenu.Separator();
        quitMenu = new javax.swing.JMenuItem();
        calculateMenu = new javax.swing.JMenu();
        firstRun = new javax.swing.JMenuItem();
        viewMenu = new javax.swing.JMenu();
        sortMenu = new javax.swing.JMenuItem();
        
        // Closing the main window ends the program.
        this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
        this.setTitle("Methyl group assignment");
        illustratePane.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        // Mouse-wheel scrolling is off for the left pane.
        illustratePane.setWheelScrollingEnabled( false );
        
        fileMenu.setMnemonic('F');
        fileMenu.setText("File");
        setupInputFiles.setForeground(new java.awt.Color(0, 0, 255));
        setupInputFiles.setMnemonic('S');
        setupInputFiles.setText("Setup");
        setupInputFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setupInputFilesActionPerformed(evt);
            }
        });
        fileMenu.add(setupInputFiles);
        
        importSetup.setMnemonic('I');
        importSetup.setText("Import");
        importSetup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                importSetupActionPerformed(evt);
            }
        });
        fileMenu.add(importSetup);
        
        exportSetup.setMnemonic('E');
        exportSetup.setText("Export");
        exportSetup.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                exportSetupActionPerformed(evt);
            }
        });
        fileMenu.add(exportSetup);
        fileMenu.add(jSeparator1);
        fileMenu.add(jSeparator2);        
        quitMenu.setForeground(new java.awt.Color(255, 0, 0));
        quitMenu.setMnemonic('Q');
        quitMenu.setText("Quit");
        quitMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                quitMenuActionPerformed(evt);
            }
        });

        fileMenu.add(quitMenu);

        assignmentMenu.add(fileMenu);

        calculateMenu.setMnemonic('C');
        calculateMenu.setText("Calc");

        firstRun.setMnemonic('R');
        firstRun.setText("First Run");
        firstRun.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                firstRunActionPerformed(evt);
            }
        });

        calculateMenu.add(firstRun);

        assignmentMenu.add(calculateMenu);

        
        viewMenu.setMnemonic('V');
        viewMenu.setText("View");
        sortMenu.setMnemonic('S');
        sortMenu.setText("Sorted");
        sortMenu.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sortMenuActionPerformed(evt);
            }
        });
        viewMenu.add(sortMenu);
        assignmentMenu.add(viewMenu);
        
        this.setJMenuBar(assignmentMenu);

        // The left pane takes most of the width, preferring 509 pixels against 163 for the right,
        // and both grow with the window.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(illustratePane, javax.swing.GroupLayout.DEFAULT_SIZE, 509, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(indexPane, javax.swing.GroupLayout.DEFAULT_SIZE, 163, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(illustratePane, javax.swing.GroupLayout.DEFAULT_SIZE, 344, Short.MAX_VALUE)
            .addComponent(indexPane, javax.swing.GroupLayout.Alignment.TRAILING)
        );
        pack();
    }


    /**
     * Uses the Nimbus look and feel when it is installed, logs any failure and keeps the default
     * otherwise, then creates the frame on the event thread.
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel if it is available, otherwise stay with the
         * default look and feel.
         */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(methylAssignmentGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(methylAssignmentGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(methylAssignmentGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(methylAssignmentGUI.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new methylAssignmentGUI().setVisible(true);
            }
        });
    }


}
