/*
 * Tests the logP, logD and trained-property plug-ins. It covers which parameter sets they accept
 * or refuse and the exact messages, the parameters and headers their output classes build,
 * molecule checks, and refusal of every run by the licence check. It also checks the
 * trained-predictor panel before and after a training is saved. The Before method gives each test
 * a fresh temporary dot folder, so trainings saved by one test do not reach another.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.training.AtomicContributionBasedTrainer;
import beldetia.calculations.training.TrainerFactory;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.util.DotfileUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Component;
import java.util.Properties;

import static beldetia.calculations.training.logp.StructureTypingTest.smiles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The plug-ins behind the host stand-in, whose licence check always refuses.
 */
public class PluginTest {

    /**
     * A non-static Rule makes a new folder for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void useTemporaryDotFolder() throws Exception {
        System.setProperty(DotfileUtil.DOT_DIR_PROPERTY, folder.newFolder("dot").getPath());
    }

    /**
     * Pairs alternate arguments as key and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Properties params(String... keyValues) {
        Properties p = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }

    /**
     * Passes only if setParameters throws PluginException with exactly this message.
     */
    private static void assertRefused(CalculatorPlugin plugin, Properties params, String message) {
        try {
            plugin.setParameters(params);
            fail();
        } catch (PluginException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void setParametersTakesWhatTheCodeReadsAndRefusesTheRest() throws Exception {
        logPPlugin logP = new logPPlugin();
        // Weights are four colon-separated numbers and type lists result kinds separated by
        // commas. Precision 3 rounds 1.23456 to 1.235.
        logP.setParameters(params("method", "weighted", "weights", "1:1:1:0", "type", "logPTrue,increments", "precision", "3"));
        assertEquals("logP", logP.getTypeString("logPTrue"));
        assertEquals("1.235", logP.format(1.23456));
        logP.setParameters(params("method", "vg", "pH", "7.4"));
        // Setting a pH changes the label of logPTrue.
        assertEquals("logP of major-ms", logP.getTypeString("logPTrue"));
        assertRefused(logP, params("method", "foo"), "No such method: foo");
        // Two weights instead of four are refused.
        assertRefused(logP, params("weights", "1:1"), "Incorrect method weights: 1:1");
        assertRefused(logP, params("method", "user"), "Training ID is not set.");
        assertRefused(logP, params("type", "logX"), "Unknown type: logX");
        // a user share needs a training whatever the method, and a later method without one
        // drops that share
        assertRefused(logP, params("method", "vg", "weights", "1:0:0:1"), "Training ID is not set.");
        logP.setParameters(params("method", "weighted"));

        logDPlugin logD = new logDPlugin();
        // A zero step is accepted when lower equals upper, which gives a single pH. The same step
        // over a wider range is refused.
        logD.setParameters(params("lower", "2", "upper", "2", "step", "0"));
        assertRefused(logD, params("lower", "2", "upper", "4", "step", "0"), "Step size is zero.");
        assertRefused(logD, params("method", "foo"), "No such method: foo");
        assertRefused(logD, params("method", "user"), "Training ID is not set.");
        assertRefused(logD, params("method", "vg", "weights", "1:0:0:1"), "Training ID is not set.");
    }

    @Test
    public void outputsBuildTheirParametersAndHeaders() throws Exception {
        logPPluginOutput logPOut = new logPPluginOutput();
        // With increments true, "increments" is appended to the type unless it is already there.
        logPOut.setPlugin(new logPPlugin(), params("increments", "true", "type", "logPTrue"));
        assertEquals("logPTrue,increments", logPOut.getPluginParameters().getProperty("type"));
        logPOut.setPlugin(new logPPlugin(), params("increments", "true", "type", "logPTrue,increments"));
        assertEquals("logPTrue,increments", logPOut.getPluginParameters().getProperty("type"));
        // Two types with increments are refused only when the parameters are built, not in
        // setPlugin.
        logPOut.setPlugin(new logPPlugin(), params("increments", "true", "type", "logPMicro,logPTrue"));
        try {
            logPOut.getPluginParameters();
            fail();
        } catch (PluginException e) {
            assertEquals("Atomic values are defined for single type only.", e.getMessage());
        }

        logDPluginOutput logDOut = new logDPluginOutput();
        logDOut.setPlugin(new logDPlugin(), params("lower", "0", "upper", "2", "step", "1", "ref1", "7.4"));
        // Lower 0 to upper 2 in steps of 1 gives three grid columns with two decimals, followed by
        // ref1's column with the pH as given.
        assertEquals("pH=0.00\tpH=1.00\tpH=2.00\tlogD[pH=7.4]", logDOut.getHeader());
        logDOut.setPlugin(new logDPlugin(), params("pH", "7.4"));
        assertEquals("logD[pH=7.4]", logDOut.getHeader());

        PredictorPlugin predictor = new PredictorPlugin();
        PredictorPluginOutput predictorOut = new PredictorPluginOutput();
        predictorOut.setPlugin(predictor, params());
        // The header follows the plug-in's parameters at the time it is read, so changes made
        // after setPlugin still show. Setting error to true adds the error column.
        predictor.setParameters(params("trainingid", "prop", "error", "true"));
        assertEquals("prop\terror", predictorOut.getHeader());
        predictor.setParameters(params("trainingid", "prop", "error", "false"));
        assertEquals("prop", predictorOut.getHeader());
    }

    @Test
    public void moleculesAreCheckedAndRunsRefusedByTheLicence() throws Exception {
        CalculatorPlugin[] plugins = {new logPPlugin(), new logDPlugin(), new PredictorPlugin()};
        for (CalculatorPlugin plugin : plugins) {
            plugin.setMolecule(smiles("Cc1ccccc1"));
            try {
                plugin.run();
                fail();
            } catch (PluginException e) {
                // Each run is refused with a message that starts with the plug-in's product name.
                assertTrue(e.getMessage().startsWith("No licence for " + plugin.getProductName()));
            }
        }
        // Only logP and logD are checked here. An empty string in the list means null is passed.
        for (CalculatorPlugin plugin : new CalculatorPlugin[] {plugins[0], plugins[1]}) {
            for (String s : new String[] {"CC>>CCO", "*CC", ""}) {
                try {
                    plugin.setMolecule(s.isEmpty() ? null : smiles(s));
                    fail(s);
                } catch (PluginException e) {
                    assertTrue(e.getMessage().contains(s.isEmpty() ? "No molecule" : s.contains(">") ? "reactions" : "R-groups"));
                }
            }
        }
        logPPlugin tautomers = new logPPlugin();
        tautomers.setParameters(params("considertautomerization", "true"));
        tautomers.setMolecule(smiles("Oc1ccccn1"));
        // With tautomerization on, the atom count after setMolecule is 7.
        assertEquals(7, tautomers.getAtomCount());
    }

    /**
     * Depth-first search that returns the first component of the given type. It looks inside
     * JPanel children only.
     */
    private static Component find(Component c, Class type) {
        if (type.isInstance(c)) {
            return c;
        }
        if (c instanceof JPanel) {
            for (Component child : ((JPanel) c).getComponents()) {
                Component found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void predictorPanelOffersTheTrainings() throws Exception {
        PredictorPluginDisplay display = new PredictorPluginDisplay();
        ParameterPanelHandler empty = display.getParameterPanel();
        assertTrue(((JLabel) find((Component) empty, JLabel.class)).getText().contains("You can run your own trained predictions here."));
        // With no training in the fresh dot folder, the combo box and the button start disabled.
        assertFalse(find((Component) empty, JComboBox.class).isEnabled());
        assertFalse(find((Component) empty, JButton.class).isEnabled());

        AtomicContributionBasedTrainer trainer = TrainerFactory.createAtomicContributionBasedTrainer();
        for (String s : new String[] {"CC", "CCC", "CCCC", "CCCCC"}) {
            // Each value is the length of the SMILES, 2 to 5.
            trainer.add(smiles(s), s.length());
        }
        trainer.saveResults("general", "alkanes");
        // A second call reads the trainings again, so the newly saved one is the single entry and
        // becomes the selected trainingid.
        ParameterPanelHandler panel = display.getParameterPanel();
        JComboBox box = (JComboBox) find((Component) panel, JComboBox.class);
        assertTrue(box.isEnabled());
        assertEquals(1, box.getItemCount());
        assertEquals("alkanes", panel.getParameters().getProperty("trainingid"));
        assertTrue(find((Component) panel, JButton.class).isEnabled());
    }
}
