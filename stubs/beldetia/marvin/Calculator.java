package beldetia.marvin;

import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the calculator host: runs a plug-in on molecules and prints its results, or shows
 * its display panel in a window.
 * Usage: {@code <logP|logD|predictor> [-gui] [key=value ...] <SMILES or file>...}
 */
public class Calculator {

    public static void runPlugin(CalculatorPlugin plugin, Molecule mol) throws PluginException {
        plugin.setMolecule(mol);
        if (!plugin.run()) {
            throw new PluginException(plugin.getErrorMessage());
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: <logP|logD|predictor> [-gui] [key=value ...] <SMILES or file>...");
            System.exit(2);
        }
        String name = "beldetia.marvin.calculations." + (args[0].equalsIgnoreCase("predictor") ? "Predictor" : args[0]) + "Plugin";
        CalculatorPlugin plugin = (CalculatorPlugin) Class.forName(name).getConstructor().newInstance();
        CalculatorPluginOutput output = (CalculatorPluginOutput) Class.forName(name + "Output").getConstructor().newInstance();
        boolean gui = false;
        Properties params = new Properties();
        List<Molecule> mols = new ArrayList<Molecule>();
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("-gui")) {
                gui = true;
            } else if (args[i].matches("[a-z][A-Za-z0-9]+=.*")) {
                // a parameter key starts in lower case, unlike a SMILES such as C=C
                params.setProperty(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                InputStream in = new File(args[i]).exists() ? new FileInputStream(args[i])
                        : new ByteArrayInputStream(args[i].getBytes(StandardCharsets.UTF_8));
                MolImporter importer = new MolImporter(in);
                for (Molecule m = importer.read(); m != null; m = importer.read()) {
                    mols.add(m);
                }
                importer.close();
            }
        }
        output.setPlugin(plugin, params);
        plugin.setParameters(output.getPluginParameters());
        if (gui) {
            showDisplay(plugin, (CalculatorPluginDisplay) Class.forName(name + "Display").getConstructor().newInstance(), mols);
            return;
        }
        System.out.println(output.getHeader());
        for (Molecule mol : mols) {
            try {
                runPlugin(plugin, mol);
                System.out.println(output.getResult(mol));
            } catch (PluginException e) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    private static void showDisplay(CalculatorPlugin plugin, CalculatorPluginDisplay display, List<Molecule> mols) throws PluginException {
        display.setPlugin(plugin);
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        ParameterPanelHandler panel = display.getParameterPanel();
        if (panel instanceof Component) {
            content.add((Component) panel);
        }
        for (Molecule mol : mols) {
            try {
                runPlugin(plugin, mol);
                display.store();
            } catch (PluginException e) {
                content.add(new JLabel("Error: " + e.getMessage()));
            }
        }
        Component result = display.getResultComponent();
        if (result != null) {
            content.add(result);
        }
        JFrame frame = new JFrame(plugin.getProductName());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(content);
        frame.pack();
        frame.setVisible(true);
    }
}
