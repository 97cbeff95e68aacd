/*
 * Keeps a history of logD results for display and builds a result view from it. store() appends
 * the plugin's current image molecule together with its reference-pH and regular logD arrays, so
 * the inherited resultMolList and the two history lists grow in step, one entry per call. pop()
 * and clear() trim or empty the two histories alongside the superclass's own pop and clear.
 * getResultComponent() turns the history into two text tables, one per pH set, and, when the chart
 * module loads, a chart of the regular logD values with the stored molecules as legend images.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;

public class logDPluginDisplay extends CalculatorPluginDisplay{
		
	/**
	 * One double[] per store() call, holding that run's logD values at the reference pHs; null
	 * until the first store.
	 */
	private ArrayList reflogDHistory = null;
	private ArrayList logDHistory = null;

	public logDPluginDisplay() {
	}

	public void pop(){
		super.pop();
		// The null and size checks leave an empty or never-created history untouched.
		if ((reflogDHistory != null) && (reflogDHistory.size() > 0)){
			reflogDHistory.remove(reflogDHistory.size() - 1);
		}
		if ((logDHistory != null) && (logDHistory.size() > 0)){
			logDHistory.remove(logDHistory.size() - 1);
		}
	}

	public void  clear(){
		super.clear();
		if (reflogDHistory != null) reflogDHistory.clear();
		if (logDHistory != null) logDHistory.clear();
	}

	public void store() throws PluginException{
		// All three values come from the plugin's current state, so one call records one run.
		logDPlugin p = (logDPlugin)getPlugin();
		Molecule mol_tmp = p.getImageMolecule();
		// Without a molecule nothing is recorded, which keeps the molecule list and both histories
		// the same length.
		if (mol_tmp!= null){
			if (resultMolList == null){
			    resultMolList = new ArrayList();
			}
			resultMolList.add(mol_tmp);
			
			if (reflogDHistory == null){
            	reflogDHistory = new ArrayList();
			}
			reflogDHistory.add(p.getReflogDs());
			
			if (logDHistory == null){
				logDHistory = new ArrayList();
			}
			logDHistory.add(p.getlogDs());
		}
	}

	public java.awt.Component getResultComponent() throws PluginException {
		// Nothing stored means no component at all.
		if ((resultMolList == null) || (resultMolList.isEmpty())){
			return null;
		}
		
		logDPlugin p = (logDPlugin)getPlugin();
		ResultView rv = createResultView("logD", parent instanceof MolPanel ? (MolPanel)parent : null);
		
		int n_mol = resultMolList.size();
		// One logD column per stored molecule: one molecule gives "| pH|logD", three give "|
		// pH|logD1|logD2|logD3".
		String sh = "| pH";
		if (n_mol == 1){
			sh += "|logD";
		}else{
			for(int i = 1; i <= n_mol; ++i){
				sh += "|logD"  +	i;
			}
		}
		// Each row of the array is one stored run's values, in the order they were stored.
		double[][] reflogDvs_tmp = new double[reflogDHistory.size()][];
		reflogDHistory.toArray(reflogDvs_tmp);
		double[][] logD_tmp = new double[logDHistory.size()][];
		logDHistory.toArray(logD_tmp);
		
		double[] reflogDpHs_tmp = p.getRefpHs();
		double[] logDpHs_tmp = p.getpHs();
		
		String[] ref = getLabels(reflogDpHs_tmp);
		String[] log = getLabels(logDpHs_tmp);

		rv.setTopTextArea(getTableText(sh, ref, reflogDvs_tmp));
		rv.setBottomTextArea(getTableText(sh, log, logD_tmp));

		rv.setMenu(new String[]{"logD at reference pH's","Open Viewer"});

		MarvinModule c = (MarvinModule)MarvinModule.load("MChart", null);
		if (c != null){
			c.modfunc(new Object[]{"setTitle", "logD"});
			c.modfunc(new Object[]{"setSampleLabels", log});
			c.modfunc(new Object[]{"setSampleValues", logD_tmp});
			c.modfunc(new Object[]{"setRange", new double[]{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY}});
			
			Molecule[] mols = new Molecule[n_mol];
			resultMolList.toArray(mols);
			
			c.modfunc(new Object[]{"setLegendImages", mols});
			c.modfunc(new Object[]{"setSampleHighlightOn", new Boolean(false)});
			rv.setChart(c);
		}else{
			// The view is still built, just without a chart.
			System.err.println("Could not load chart.jar.");
		}
		rv.build();
		return rv;
	}
    
}
