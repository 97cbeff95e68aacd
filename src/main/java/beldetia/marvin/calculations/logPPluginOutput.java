/*
 * Formats logP plugin results as separator-joined text rows whose columns line up with a matching
 * header. Both the header and the row walk the plugin's user types in the same order, adding an
 * error column per type when the plugin asks for errors. The plugin parameters can be rewritten to
 * request atomic increments before calculation.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;

/**
 * PluginOutput class for logPPlugin. Returns the logP calculated by
 * the logPPlugin
 *
 */
public class logPPluginOutput extends CalculatorPluginOutput {

    public logPPluginOutput() {
        super();
    }

    public Properties getPluginParameters() throws PluginException {
        // Works on a copy so that adding "increments" to "type" leaves the stored params
        // unchanged.
        Properties prms = (Properties)params.clone();
        if ("true".equalsIgnoreCase(params.getProperty("increments"))) {
            String type = params.getProperty("type");
            // Only a type string naming both logPMicro and logPTrue reaches the exception; e.g.
            // "logPMicro" with increments=true becomes "logPMicro,increments".
            if (type.indexOf("logPMicro") == -1 || type.indexOf("logPTrue") == -1) {
                // Skips appending when increments is already listed, so repeated calls do not
                // duplicate it.
                if (type.indexOf("increments") == -1) {
                    prms.put("type",type+",increments");
                }
            } else {
                throw new PluginException(
                 "Atomic values are defined for single type only.", 3);
            }
        }
        return prms;
    }

    public String getHeader() {
        StringBuffer x = new StringBuffer();
        Object[] types = ((logPPlugin)plugin).getUserTypes();
        for(int i = 0; i < types.length; i++) {
            if(i > 0) {
                x.append(separator);
            }
            x.append(plugin.getTypeString(types[i]));
            // Each type gets its own error column straight after it, which getResult must mirror
            // cell for cell.
            if (isErrorNeeded()) {
                x.append(separator);
                x.append("error");
            }
        }
        return new String(x);
    }


    public String getResult(Molecule mol) throws PluginException {
        StringBuffer x = new StringBuffer();
        Object[] types = ((logPPlugin)plugin).getUserTypes();
        for(int i = 0; i < types.length; i++) {
            if(i > 0) {
                x.append(separator);
            }
            Object type = types[i];
            int count = plugin.getResultCount(type);
            // A type with several results puts them in one column joined by ";", not by the
            // separator, and is followed by a single error cell, as in the header.
            for(int j = 0; j < count; j++) {
                if(j > 0) {
                    x.append(";");
                }
                Object lobj = plugin.getResult(type, j);
                x.append(plugin.getResultAsString(type, j, lobj));
            }
            if (isErrorNeeded()) {
                x.append(separator);
                // Only the error of the first result of the type is shown; a NaN error leaves the
                // cell empty but keeps the column.
                double err = ((logPPlugin)plugin).getStandardError(type,0);
                x.append(Double.isNaN(err) ? "" : 
                						plugin.format(err));
            }
        }
        return new String(x);
    }


    /**
     * The special argument is not used; the plugin is run on mol and its logPTrue value is
     * returned.
     */
    public double getSpecResult(Molecule mol, String special)
    	throws PluginException {
        Calculator.runPlugin(plugin, mol);
        return ((logPPlugin)plugin).getlogPTrue();
    }
    
    private boolean isErrorNeeded() {
    	return ((logPPlugin)plugin).needError();	
    }
}
