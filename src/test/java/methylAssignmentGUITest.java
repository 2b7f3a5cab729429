/*
 * Tests the methyl assignment window by driving it on the Swing event thread: each test copies the
 * example inputs into a fresh temporary directory, opens a new window, clicks menu items and
 * buttons, answers the file choosers those clicks open, and then checks the window's components
 * and the files a run wrote. The helpers build on one another: importParameters edits example.par
 * and hands it to importFile, which drives File > Import and closes the Setup dialog it shows;
 * firstRun clicks Calc > First Run and polls the output pane; runAndSort and showBothTrials chain
 * these with View > Sorted. Results that appear later are read through waitFor, which polls
 * instead of assuming timing.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the real window under a display (xvfb-run): menus and buttons are clicked,
 * file choosers are answered from here, and the window and the written files are read.
 */
class methylAssignmentGUITest {

    /**
     * Matches a trial file's whole final line: group 1 is the count correct and group 2 the signed
     * decimal score, while the step count is matched but not captured; for example "7 correct,
     * score = -12.5 , steps= 300" gives "7" and "-12.5".
     */
    static final Pattern LAST_LINE = Pattern.compile("(\\d+) correct, score = (-?[\\d.]+) , steps= \\d+");

    /**
     * JUnit supplies a new directory for every test, so tests can rewrite input files without
     * affecting the resources or each other.
     */
    @TempDir
    Path dir;
    methylAssignmentGUI gui;

    @BeforeEach
    void openWindow() throws Exception {
        // Listing the resource through Paths.get on its URI needs the example folder to be a plain
        // directory on the file system.
        try (var files = Files.list(Paths.get(getClass().getResource("/example").toURI()))) {
            for (Path f : files.collect(Collectors.toList())) {
                Files.copy(f, dir.resolve(f.getFileName()));
            }
        }
        // The window is built and shown on the event thread; invokeAndWait makes sure gui is set
        // before the test body runs.
        SwingUtilities.invokeAndWait(() -> {
            gui = new methylAssignmentGUI();
            gui.setVisible(true);
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including the dialogs and candidate frames a test opened, so none
        // of them is still showing in the next test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    // ---- helpers ----

    static <T> T waitFor(Supplier<T> found) throws Exception {
        // Polls up to 1200 times at 100 ms intervals, so it gives up after about two minutes.
        for (int i = 0; i < 1200; i++) {
            T t = found.get();
            // Both null and Boolean.FALSE mean "not yet", so a condition supplier that returns a
            // Boolean can also be waited on; it returns TRUE once it holds.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Searches depth first and adds each match before its own descendants, so the result follows
     * the containment order; tests that pick fields by index, such as field 8 or 19, depend on
     * this order.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                out.add(type.cast(child));
            }
            if (child instanceof Container) {
                out.addAll(all((Container) child, type));
            }
        }
        return out;
    }

    JMenuItem item(String menu, String text) {
        JMenuBar bar = gui.getJMenuBar();
        for (int m = 0; m < bar.getMenuCount(); m++) {
            JMenu jm = bar.getMenu(m);
            // The menu-name test in the loop condition skips every item of menus with other names;
            // items that are null are skipped so separators do not break the text comparison.
            for (int i = 0; jm.getText().equals(menu) && i < jm.getItemCount(); i++) {
                if (jm.getItem(i) != null && jm.getItem(i).getText().equals(text)) {
                    return jm.getItem(i);
                }
            }
        }
        throw new AssertionError(menu + " > " + text + " not found");
    }

    /** runs the action, then answers the file chooser it opens with the file */
    static void choose(Runnable action, Path file) throws Exception {
        // invokeLater is used because the chooser is modal: the action does not return until the
        // chooser is answered, so waiting for it here would block the test that has to answer it.
        SwingUtilities.invokeLater(action);
        JFileChooser chooser = waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && w instanceof JDialog) {
                    List<JFileChooser> c = all(((JDialog) w).getContentPane(), JFileChooser.class);
                    if (!c.isEmpty()) {
                        return c.get(0);
                    }
                }
            }
            return null;
        });
        // Setting the file and approving it on the event thread closes the chooser as if the user
        // had picked the file.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file.toFile());
            chooser.approveSelection();
        });
    }

    JDialog openSetup() throws Exception {
        SwingUtilities.invokeAndWait(() -> item("File", "Setup").doClick());
        return setupDialog();
    }

    /** the visible Setup dialog; its text fields in the dialog's order */
    static JDialog setupDialog() throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Dialogs are matched by the start of their title, which lets the title carry more
                // text after that prefix.
                if (w.isShowing() && w instanceof JDialog
                        && ((JDialog) w).getTitle().startsWith("Set up parameters")) {
                    return (JDialog) w;
                }
            }
            return null;
        });
    }

    static List<String> fieldTexts(JDialog d) {
        return all(d.getContentPane(), JTextField.class).stream()
                .map(JTextField::getText).collect(Collectors.toList());
    }

    static JButton button(Container c, String text) {
        // Returns the first button whose text matches exactly; get() throws NoSuchElementException
        // when there is none.
        return all(c, JButton.class).stream().filter(b -> b.getText().equals(text)).findFirst().get();
    }

    JDialog importFile(Path par) throws Exception {
        // Import opens a chooser and then shows Setup with the imported values; the closed dialog
        // is returned so that its fields can still be compared.
        choose(() -> item("File", "Import").doClick(), par);
        JDialog setup = setupDialog();
        SwingUtilities.invokeAndWait(() -> button(setup, "Close").doClick());
        return setup;
    }

    /** writes example.par with some keys given other values, imports it and closes the Setup it shows */
    JDialog importParameters(String... keyValues) throws Exception {
        Path par = dir.resolve("example.par");
        List<String> lines = Files.readAllLines(par);
        // Arguments are key/value pairs. Every line that starts with the key followed by a space
        // is replaced, so a line such as "CUTOFF ..." becomes "CUTOFF = 6.5", and "PDB" would not
        // match a "PDB_H" line. A key with no line is left out silently, and an odd count of
        // arguments throws when the value is read.
        for (int k = 0; k < keyValues.length; k += 2) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).startsWith(keyValues[k] + " ")) {
                    lines.set(i, keyValues[k] + " = " + keyValues[k + 1]);
                }
            }
        }
        Files.write(par, lines);
        return importFile(par);
    }

    /** what the window's left (0) or right (1) pane shows */
    Component view(int pane) {
        // The content pane holds two scroll panes; the result is the component inside the chosen
        // one.
        return ((JScrollPane) gui.getContentPane().getComponent(pane)).getViewport().getView();
    }

    JTextArea output() {
        return (JTextArea) view(0);
    }

    /** First Run; waits until each of the trials has reported, returns the run's output */
    String firstRun(int trials) throws Exception {
        SwingUtilities.invokeAndWait(() -> item("Calc", "First Run").doClick());
        return waitFor(() -> {
            String text = output().getText();
            // n occurrences of "score=" split into n+1 pieces, and the limit -1 keeps a trailing
            // empty piece, so "a score= 1 b score= 2" gives 3 > 2 for two trials. With 0 trials,
            // the first text read is returned at once.
            return text.split("score=", -1).length > trials ? text : null;
        });
    }

    static Matcher lastLine(Path trial) throws Exception {
        List<String> lines = Files.readAllLines(trial);
        // matches() has to cover the whole last line, so any extra text after the steps count
        // fails the assertion with that line in the message.
        Matcher m = LAST_LINE.matcher(lines.get(lines.size() - 1));
        assertTrue(m.matches(), trial + " ends in " + lines.get(lines.size() - 1));
        return m;
    }

    /** a trial's final predictions: peak ID to methyl ID, or "-" where unassigned */
    static Map<String, String> predictions(Path trial) throws Exception {
        Map<String, String> map = new HashMap<>();
        List<String> lines = Files.readAllLines(trial);
        // Reads the lines after the header up to the one before the score line. Columns 0 to 2
        // form the peak key, such as "110_VL_H1", and columns 4 to 6 form the methyl, such as
        // "23_LEU_HD1", unless column 4 is "-".
        for (String line : lines.subList(lines.indexOf("Methyl Assignment Predictions:") + 1, lines.size() - 1)) {
            String[] d = line.trim().split("\\s+");
            map.put(d[0] + "_" + d[1] + "_" + d[2], d[4].equals("-") ? "-" : d[4] + "_" + d[5] + "_" + d[6]);
        }
        return map;
    }

    /** imports the example, runs two trials and shows View > Sorted; returns the trial rows */
    Container runAndSort() throws Exception {
        // With no pairs, this imports the copied example.par unchanged.
        importParameters();
        firstRun(2);
        SwingUtilities.invokeAndWait(() -> item("View", "Sorted").doClick());
        return (Container) view(0);
    }

    /** selects both trials and shows the result; returns the panel of peak buttons */
    Container showBothTrials() throws Exception {
        Container rows = runAndSort();
        SwingUtilities.invokeAndWait(() -> {
            // Every trial row's check box is selected before the button is pressed, and the result
            // then shows in the right pane.
            all(rows, JCheckBox.class).forEach(c -> c.setSelected(true));
            button(rows, "Show the result").doClick();
        });
        return (Container) view(1);
    }

    static String peakID(JButton b) {
        // Keeps the text after the last space, so "1.  101_ALA_HB" yields "101_ALA_HB".
        return b.getText().substring(b.getText().lastIndexOf(' ') + 1);
    }

    // ---- one test a job ----

    @Test
    void startOpensTheWindowWithItsMenus() throws Exception {
        // main builds its own window, so the frame is looked up among the showing frames, leaving
        // out the one opened in setup.
        methylAssignmentGUI.main(new String[0]);
        gui = waitFor(() -> Arrays.stream(JFrame.getFrames())
                .filter(f -> f.isShowing() && f != gui && f instanceof methylAssignmentGUI)
                .map(f -> (methylAssignmentGUI) f).findFirst().orElse(null));
        assertEquals("Methyl group assignment", gui.getTitle());
        List<String> menus = new ArrayList<>();
        for (int m = 0; m < gui.getJMenuBar().getMenuCount(); m++) {
            JMenu menu = gui.getJMenuBar().getMenu(m);
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.getItemCount(); i++) {
                if (menu.getItem(i) != null) {
                    items.add(menu.getItem(i).getText());
                }
            }
            menus.add(menu.getText() + " " + items);
        }
        // Separators return null items and are left out, so each list holds only the labelled
        // entries.
        assertEquals(List.of("File [Setup, Import, Export, Quit]", "Calc [First Run]", "View [Sorted]"), menus);
    }

    @Test
    void setupChoosesAFileOnEnterAppliesTypedValuesAndCloses() throws Exception {
        JDialog setup = openSetup();
        List<JTextField> fields = all(setup.getContentPane(), JTextField.class);
        // Pressing Enter in the first field opens a chooser, and the chosen path is written back
        // into the field; waitFor then holds until the text has changed.
        choose(fields.get(0)::postActionEvent, dir.resolve("exp_cs.txt"));
        waitFor(() -> fields.get(0).getText().equals(dir.resolve("exp_cs.txt").toString()));
        SwingUtilities.invokeAndWait(() -> {
            fields.get(8).setText("RUN");
            fields.get(19).setText("6.5");
            fields.get(21).setText("7");
            all(setup.getContentPane(), JCheckBox.class).get(0).setSelected(true);
            button(setup, "Apply").doClick();
            button(setup, "Close").doClick();
        });
        // Close disposes the dialog, so it is no longer displayable.
        assertFalse(setup.isDisplayable());

        // Reopening Setup shows that the typed values and the check box were kept by Apply.
        JDialog again = openSetup();
        List<String> texts = fieldTexts(again);
        assertEquals(dir.resolve("exp_cs.txt").toString(), texts.get(0));
        assertEquals(List.of("RUN", "6.5", "7"), List.of(texts.get(8), texts.get(19), texts.get(21)));
        assertTrue(all(again.getContentPane(), JCheckBox.class).get(0).isSelected());
    }

    @Test
    void importResolvesRelativePathsSkipsCommentsAndShowsSetup() throws Exception {
        Path par = dir.resolve("example.par");
        // Puts an empty line before the PDB_H key; the import must pass over it and still fill
        // every field.
        Files.writeString(par, Files.readString(par).replace("PDB_H", "\nPDB_H"));
        JDialog setup = importParameters();
        String d = dir + "/";
        // Expected texts in the dialog's field order: eight file names resolved against the
        // directory of the .par file, the trial name, and then the numeric settings.
        assertEquals(List.of(d + "exp_cs.txt", d + "pre_cs.txt", d + "exp_pre.txt", d + "pre_pre.txt",
                d + "protein_H.pdb", d + "noe4d.txt", d + "refer.txt", d + "assigned.txt", "TRIAL",
                "2", "3", "4", "5", "0.2", "0.03", "0.2", "0.02", "0.0", "0.0", "7.5", "0.2", "2"),
                fieldTexts(setup));
    }

    @Test
    void exportWritesAllKeysThatImportReadsBack() throws Exception {
        // The dialog returned here keeps the changed values for comparison with the values
        // imported back from the export.
        JDialog changed = importParameters("CUTOFF", "6.5", "AUTO_CAL", "1", "REFER", "-");
        Path out = dir.resolve("out.par");
        choose(() -> item("File", "Export").doClick(), out);
        // The file may be written after the chooser closes, so the test polls until it has 16
        // lines; a read that fails because the file does not exist yet counts as not ready.
        List<String> lines = waitFor(() -> {
            try {
                List<String> l = Files.readAllLines(out);
                return l.size() == 16 ? l : null;
            } catch (Exception e) {
                return null;
            }
        });
        // The set of first words must equal the set of parameterNames constant names, so every key
        // is written and no other key appears.
        assertEquals(Arrays.stream(methylAssignmentGUI.parameterNames.values()).map(Enum::name)
                .collect(Collectors.toSet()),
                lines.stream().map(l -> l.split(" ")[0]).collect(Collectors.toSet()));
        // Numeric values are written with two spaces after "=", as in "CUTOFF =  6.5", while paths
        // and flags get one space; COL holds four numbers.
        assertTrue(lines.containsAll(List.of("EXP_CS = " + dir.resolve("exp_cs.txt"), "CUTOFF =  6.5",
                "AUTO_CAL = 1", "REFER = -", "COL =  2 3 4 5")), lines.toString());

        // The other values are imported first, so the fields can only match the changed dialog if
        // they were read from out.par; the selected check box likewise follows AUTO_CAL = 1 in
        // that file rather than the 0 just imported.
        importParameters("CUTOFF", "7.5", "AUTO_CAL", "0", "REFER", "refer.txt");
        JDialog back = importFile(out);
        assertEquals(fieldTexts(changed), fieldTexts(back));
        assertTrue(all(back.getContentPane(), JCheckBox.class).get(0).isSelected());
    }

    @Test
    void firstRunReadsTheInputsAndWritesOneFileATrial() throws Exception {
        // empty lines, such as a trailing one, are skipped
        for (String f : List.of("exp_cs.txt", "exp_pre.txt", "assigned.txt", "noe4d.txt")) {
            // Adds a leading empty line and a trailing whitespace-only line; the counts checked
            // below must stay the same.
            Files.writeString(dir.resolve(f), "\n" + Files.readString(dir.resolve(f)) + " \n");
        }
        importParameters();
        String out = firstRun(2);
        // 33 = 11 methyls x 3 protons: the PDB has atom names such as 1HD1 and lines with and without a chain id
        for (String read : List.of("experimental chemical shifts for 10 methyl peaks", "10 experimental PRE",
                "predicted chemical shifts for 11 methyl groups", "11 predicted PRE", "1 assignments",
                "33 methyl proton coordinates", "36 experimental NOE")) {
            assertTrue(out.contains("read in " + read + " ... "), out);
        }
        assertTrue(out.contains("running 2 assignment predictions"), out);
        for (int i = 1; i <= 2; i++) {
            // Trial files are named after the trial name plus "_" and a number starting at 1, in
            // the temporary directory.
            Path trial = dir.resolve("TRIAL_" + i);
            Matcher last = lastLine(trial);
            // The correct count cannot exceed the 10 experimental peaks read.
            assertTrue(Integer.parseInt(last.group(1)) <= 10);
            assertTrue(out.contains(trial + ": score= "), out);
            // the VL peak takes a Leu or a Val methyl
            assertTrue(predictions(trial).get("110_VL_H1").matches("\\d+_(LEU_HD|VAL_HG)[12]"),
                    predictions(trial).toString());
        }
    }

    @Test
    void sortedListsTheTrialsBestScoreFirst() throws Exception {
        // The sort relies on two trials having been run.
        Container rows = runAndSort();
        List<JCheckBox> boxes = all(rows, JCheckBox.class);
        List<JLabel> labels = all(rows, JLabel.class);
        assertEquals(2, boxes.size());
        double before = Double.MAX_VALUE;
        for (int i = 0; i < 2; i++) {
            // Each check box's text is the path of its trial file. Labels are offset by one
            // because the first JLabel found does not belong to a trial.
            Matcher last = lastLine(Paths.get(boxes.get(i).getText()));
            double score = Double.parseDouble(last.group(2));
            // The label shows Double.toString of the score, so a file score of "-12.50" is
            // compared as "-12.5".
            assertEquals(" score= " + score + " , correct = " + last.group(1), labels.get(i + 1).getText());
            // Each score must be no larger than the one above it.
            assertTrue(score <= before);
            before = score;
        }
        assertNotEquals(boxes.get(0).getText(), boxes.get(1).getText());
    }

    @Test
    void showTheResultColoursOneButtonAPeakAndOpensItsCandidates() throws Exception {
        // the reference list puts peak 101 on residue 99, which no trial can suggest
        Files.write(dir.resolve("refer.txt"), Files.readAllLines(dir.resolve("refer.txt")).stream()
                .map(l -> l.startsWith("101 ") ? "101 99" : l).collect(Collectors.toList()));
        Container wall = showBothTrials();
        Map<String, String> one = predictions(dir.resolve("TRIAL_1"));
        Map<String, String> two = predictions(dir.resolve("TRIAL_2"));
        Map<String, String> refer = new HashMap<>();
        // Each reference line is the peak number and a residue number separated by one space.
        for (String l : Files.readAllLines(dir.resolve("refer.txt"))) {
            refer.put(l.split(" ")[0], l.split(" ")[1]);
        }
        List<JButton> buttons = all(wall, JButton.class);
        // The last button is Set Assignments; once it is removed, the rest are peak buttons, one
        // for each peak of trial 1.
        assertEquals("Set Assignments", buttons.remove(buttons.size() - 1).getText());
        assertEquals(one.keySet(), buttons.stream().map(methylAssignmentGUITest::peakID).collect(Collectors.toSet()));
        for (JButton b : buttons) {
            String id = peakID(b);
            // When both trials agree, the button is green if the prediction starts with the
            // reference residue and "_", otherwise pink. For example, reference "101 99" against a
            // prediction such as "5_ALA_HB" gives pink. Peaks where the trials disagree only need
            // to be not green.
            if (one.get(id).equals(two.get(id))) {
                boolean contradicts = !one.get(id).startsWith(refer.get(id.split("_")[0]) + "_");
                assertEquals(contradicts ? Color.pink : Color.green, b.getBackground(), id);
            } else {
                assertNotEquals(Color.green, b.getBackground(), id);
            }
        }
        JButton ala = buttons.stream().filter(b -> peakID(b).equals("101_ALA_HB")).findFirst().get();
        // Pink is asserted here whether or not the two trials agree on this peak.
        assertEquals(Color.pink, ala.getBackground());

        // The click opens a frame titled with the peak ID, so it is sent with invokeLater and the
        // frame is polled for.
        SwingUtilities.invokeLater(ala::doClick);
        JFrame candidates = waitFor(() -> Arrays.stream(JFrame.getFrames())
                .filter(f -> f.isShowing() && f.getTitle().equals("101_ALA_HB"))
                .map(f -> (JFrame) f).findFirst().orElse(null));
        assertEquals(2, all(candidates.getContentPane(), JCheckBox.class).size());
        assertTrue(all(candidates.getContentPane(), JLabel.class).get(0).getText().startsWith("5_ALA_HB NOE: "));
    }

    @Test
    void setAssignmentsWritesTheConsensusThatAssignedReadsBack() throws Exception {
        Container wall = showBothTrials();
        // The count of numbered peak buttons, whose text holds ".  ", must equal the count of
        // lines written to TRIAL_Sum2.
        long numbered = all(wall, JButton.class).stream().filter(b -> b.getText().contains(".  ")).count();
        SwingUtilities.invokeAndWait(() -> button(wall, "Set Assignments").doClick());
        List<String> sum = Files.readAllLines(dir.resolve("TRIAL_Sum2"));
        assertEquals(numbered, sum.size());
        Map<String, String> one = predictions(dir.resolve("TRIAL_1"));
        for (String line : sum) {
            String[] d = line.trim().split("\\s+");
            // Each sum line holds a peak ID that trial 1 predicted, followed by ">>" and its
            // assignment.
            assertEquals(">>", d[3]);
            assertTrue(one.containsKey(d[0] + "_" + d[1] + "_" + d[2]), line);
        }

        // With zero repeats, the run only reads its inputs, and it must read back exactly the
        // assignments just written.
        importParameters("ASSIGNED", "TRIAL_Sum2", "NUM_REPEAT", "0");
        assertTrue(firstRun(0).contains("read in " + numbered + " assignments ... "));
    }

    @Test
    void quitDisposesTheWindow() throws Exception {
        SwingUtilities.invokeAndWait(() -> item("File", "Quit").doClick());
        // Quit disposes the main window.
        assertFalse(gui.isDisplayable());
    }

    // ---- the rules the jobs rest on ----

    @Test
    void anNoeColumnSetToZeroLeavesTheDiagonalTestToTheOtherPair() throws Exception {
        // peaks 18 and 27 have C2 far from C1 but H2 within 0.02 ppm of H1
        importParameters("COL", "2 3 0 5", "NUM_REPEAT", "0");
        // With the default columns the example yields 36 NOE; setting the third column to 0 keeps
        // two fewer.
        assertTrue(firstRun(0).contains("read in 34 experimental NOE ... "));
    }

    @Test
    void emptyOptionalFilesReadNothingAndTheRunCompletes() throws Exception {
        // The optional file fields are then blanked in Setup and applied; the run must still
        // finish with 0 entries read from each and 0 correct.
        importParameters("NUM_REPEAT", "1");
        JDialog setup = openSetup();
        SwingUtilities.invokeAndWait(() -> {
            List<JTextField> fields = all(setup.getContentPane(), JTextField.class);
            for (int i : new int[] {2, 3, 6, 7}) { // PRE, predicted PRE, reference, pre-assigned
                fields.get(i).setText("");
            }
            button(setup, "Apply").doClick();
        });
        String out = firstRun(1);
        for (String read : List.of("0 experimental PRE", "0 predicted PRE", "0 assignments")) {
            assertTrue(out.contains("read in " + read + " ... "), out);
        }
        assertEquals("0", lastLine(dir.resolve("TRIAL_1")).group(1));
    }

    @Test
    void autoCalibrationFindsTheOffsetOfThePredictedShifts() throws Exception {
        // Captures the carbon and proton offsets that the run reports from auto calibration.
        Pattern found = Pattern.compile("auto calibration C: (\\S+) H: (\\S+) ");
        importParameters("AUTO_CAL", "1", "NUM_REPEAT", "0");
        Matcher before = found.matcher(firstRun(0));
        assertTrue(before.find());

        Path predicted = dir.resolve("pre_cs.txt");
        // Comment lines are kept. Rows whose third column starts with C are lowered by 0.8 and the
        // others by 0.05, so the found offsets must rise by exactly those amounts, to within 1e-9;
        // a C offset of 0.1 before, for example, must read 0.9 after.
        Files.write(predicted, Files.readAllLines(predicted).stream().map(l -> {
            String[] d = l.split(" ");
            return l.startsWith("#") ? l : d[0] + " " + d[1] + " " + d[2] + " "
                    + (Double.parseDouble(d[3]) - (d[2].startsWith("C") ? 0.8 : 0.05));
        }).collect(Collectors.toList()));
        // example.par already holds AUTO_CAL = 1 from the first import, so calibration runs again
        // here.
        importParameters("NUM_REPEAT", "1");
        Matcher after = found.matcher(firstRun(1));
        assertTrue(after.find());
        double c = Double.parseDouble(after.group(1));
        assertEquals(Double.parseDouble(before.group(1)) + 0.8, c, 1e-9);
        assertEquals(Double.parseDouble(before.group(2)) + 0.05, Double.parseDouble(after.group(2)), 1e-9);
        // The trial file must still end in a well-formed score line.
        lastLine(dir.resolve("TRIAL_1"));

        // Setup field 17 shows the found carbon offset as Double.toString prints it.
        assertEquals("" + c, fieldTexts(openSetup()).get(17));
    }
}
