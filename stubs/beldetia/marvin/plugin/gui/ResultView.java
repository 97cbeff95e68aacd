package beldetia.marvin.plugin.gui;

import beldetia.marvin.util.MarvinModule;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Stand-in for the host's result view: a menu, two text areas and an optional chart, laid out
 * one below the other by build().
 */
public class ResultView extends JPanel {

    private String topText;
    private String bottomText;
    private String[] menu;
    private MarvinModule chart;

    public ResultView(String title) {
        setName(title);
    }

    public void setTopTextArea(String text) {
        topText = text;
    }

    public void setBottomTextArea(String text) {
        bottomText = text;
    }

    public void setMenu(String[] items) {
        menu = items;
    }

    public void setChart(MarvinModule chart) {
        this.chart = chart;
    }

    public void build() {
        removeAll();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if (menu != null) {
            add(new JComboBox<String>(menu));
        }
        for (String text : new String[] {topText, bottomText}) {
            if (text != null) {
                JTextArea area = new JTextArea(text);
                area.setEditable(false);
                add(area);
            }
        }
        if (chart != null) {
            add(chart);
        }
    }
}
