/*
 * Builds the text header and the per-molecule row for logD output. getHeader() reads the pH
 * settings from params: a single pH gives one "logD[pH=x]" column; otherwise it produces one
 * column per pH step from lower to upper. It then adds one column for each non-empty ref1 to ref4.
 * getResult() writes the plugin's logD values followed by its reference logD values, joined by
 * separator, so its column order matches the header.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class logDPluginOutput extends CalculatorPluginOutput {
 
	public logDPluginOutput(){
	}

	public String getHeader(){
		StringBuffer hd = new StringBuffer();
		double pH = 0;
		double inc = 0;
		double ph_tmp = 0;
		int n = 0;
		
		String phs = params.getProperty("pH");
		// Falls back to the lowercase "ph" key when "pH" is missing or empty.
		if (phs == null || phs.length() == 0){
			phs = params.getProperty("ph");
		}
		if (phs != null && phs.length() > 0){
			pH = Double.parseDouble(phs);
			inc = 2.;
			ph_tmp = pH + 1;
			n = 0;
			hd.append("logD[pH=" + phs + "]");
		}else{
			inc = Double.parseDouble(params.getProperty("step"));
			pH = Double.parseDouble(params.getProperty("lower"));
			// The range is divided by the step and rounded, and the loop runs n+1 times to include
			// both ends: lower 2, upper 4, step 0.5 gives n = 4 and columns for pH 2, 2.5, 3, 3.5
			// and 4.
			n = (int)Math.round((Double.parseDouble(params.getProperty("upper"))-Double.parseDouble(params.getProperty("lower")))/
						  Double.parseDouble(params.getProperty("step")));
			ph_tmp = pH;
			for(int i = 0; i <= n; ++i){
				if (i > 0){
					hd.append(separator);
				}
				hd.append("pH=" + plugin.format(ph_tmp));
				ph_tmp += inc;
			}
		}

		for(int i = 1; i <=4; ++i){
			phs = params.getProperty("ref" + i);
			if (phs != null && phs.length() > 0){
				hd.append(separator);
				hd.append("logD[pH=" + phs + "]");
			}
		}
		
		return new String(hd);
	}
	
	public String getResult(Molecule mol) throws PluginException{
		StringBuffer sb = new StringBuffer();
		double[] logDs_tmp = ((logDPlugin)plugin).getlogDs();
		for(int i = 0; i < logDs_tmp.length; ++i){
			if (i > 0){
				sb.append(separator);
			}
			sb.append(plugin.format(logDs_tmp[i]));
		}
		
		double[] reflogDs_tmp = ((logDPlugin)plugin).getReflogDs();
		for(int i = 0; i < reflogDs_tmp.length; ++i){
			// Testing the buffer length rather than i adds a separator only when something
			// precedes, so an empty logD array leaves no leading separator.
			if (sb.length() > 0){
				sb.append(separator);
			}
			sb.append(plugin.format(reflogDs_tmp[i]));
		}
		return new String(sb);
	}
	
	public double getSpecResult(Molecule mol, String str) throws PluginException{
		// The plugin is run on mol before reading, and the result named by str must be a Double or
		// the cast throws ClassCastException.
		Calculator.runPlugin(plugin, mol);
		return ((Double)plugin.getResult(str)).doubleValue();
	}

}
