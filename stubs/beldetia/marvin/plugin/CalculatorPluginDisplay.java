package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the calculator host's result display of a plug-in: stored result molecules, a
 * parameter panel and plain text result views.
 */
public class CalculatorPluginDisplay {

    protected Component parent;
    protected List resultMolList;
    private CalculatorPlugin plugin;

    /**
     * Called by the host before the display is used.
     */
    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    /**
     * The parameter panel the host shows, or null when the plug-in has none.
     */
    public ParameterPanelHandler getParameterPanel() throws PluginException {
        return createParameterPanel();
    }

    protected ParameterPanelHandler createParameterPanel() throws PluginException {
        return null;
    }

    public void store() throws PluginException {
        if (resultMolList == null) {
            resultMolList = new ArrayList();
        }
        resultMolList.add(plugin.getResultMolecule());
    }

    public void pop() {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            resultMolList.remove(resultMolList.size() - 1);
        }
    }

    public void clear() {
        if (resultMolList != null) {
            resultMolList.clear();
        }
    }

    /**
     * The properties of the stored result molecules, or null when nothing is stored.
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Object mol : resultMolList) {
            sb.append(((Molecule) mol).properties()).append('\n');
        }
        ResultView rv = createResultView(plugin.getProductName(), null);
        rv.setTopTextArea(sb.toString());
        rv.build();
        return rv;
    }

    public ResultView createResultView(String title, MolPanel panel) {
        return new ResultView(title);
    }

    public String[] getLabels(double[] pHs) {
        String[] labels = new String[pHs.length];
        for (int i = 0; i < pHs.length; i++) {
            labels[i] = plugin.format(pHs[i]);
        }
        return labels;
    }

    /**
     * A plain text table: the header, then one row per label with the i-th value of each column.
     */
    public String getTableText(String header, String[] labels, double[][] columns) {
        StringBuilder sb = new StringBuilder(header).append('\n');
        for (int i = 0; i < labels.length; i++) {
            sb.append("| ").append(labels[i]);
            for (double[] column : columns) {
                sb.append('|').append(i < column.length ? plugin.format(column[i]) : "");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    protected boolean isMSpaceDisplayLabelOnlyOnHeavyAtoms() {
        return false;
    }
}
