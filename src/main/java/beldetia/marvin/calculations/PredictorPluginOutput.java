/*
 * Adds an "error" column to the plugin's tabular output when PredictorPlugin.needError is true,
 * appending the formatted standard error after the base result with the same separator.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class PredictorPluginOutput extends CalculatorPluginOutput {
    public String getHeader() {
        // The cast requires the attached plugin to be a PredictorPlugin.
        PredictorPlugin plugin = (PredictorPlugin) this.plugin;
        String err = plugin.needError() ? (separator + "error") : "";
        return super.getHeader() + err;
    }

    public String getResult(Molecule mol) throws PluginException {
        PredictorPlugin plugin = (PredictorPlugin) this.plugin;
        if (!plugin.needError()) {
            return super.getResult(mol);
        }
        return super.getResult(mol) + separator + plugin.format(plugin.getStandardError());
    }

}
