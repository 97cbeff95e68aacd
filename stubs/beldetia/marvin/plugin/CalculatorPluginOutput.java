package beldetia.marvin.plugin;

import beldetia.marvin.Calculator;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * Stand-in for the calculator host's text output of a plug-in: a header and one line per
 * molecule, fields separated by a tab.
 */
public class CalculatorPluginOutput {

    protected CalculatorPlugin plugin;
    protected String separator = "\t";
    protected Properties params = new Properties();

    /**
     * Called by the host before any output.
     */
    public void setPlugin(CalculatorPlugin plugin, Properties params) {
        this.plugin = plugin;
        this.params = params;
    }

    public Properties getPluginParameters() throws PluginException {
        return params;
    }

    public String getHeader() {
        StringBuilder sb = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(i > 0 ? separator : "").append(plugin.getTypeString(types[i]));
        }
        return sb.toString();
    }

    public String getResult(Molecule mol) throws PluginException {
        StringBuilder sb = new StringBuilder();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            sb.append(i > 0 ? separator : "");
            for (int j = 0; j < plugin.getResultCount(types[i]); j++) {
                sb.append(j > 0 ? ";" : "").append(plugin.getResultAsString(types[i], j, plugin.getResult(types[i], j)));
            }
        }
        return sb.toString();
    }

    public double getSpecResult(Molecule mol, String special) throws PluginException {
        Calculator.runPlugin(plugin, mol);
        return ((Number) plugin.getResult(special)).doubleValue();
    }
}
