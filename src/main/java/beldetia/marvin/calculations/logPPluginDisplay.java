package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;

/**
 * Display for logP results; only heavy atoms get labels.
 */
public class logPPluginDisplay extends CalculatorPluginDisplay{
		
	public logPPluginDisplay() {
	}

    /**
     * Force the display module to label only the heavy atoms
     */
    protected boolean isMSpaceDisplayLabelOnlyOnHeavyAtoms(){
        return true;
    }
    
}
