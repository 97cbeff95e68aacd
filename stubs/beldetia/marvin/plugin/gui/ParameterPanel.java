package beldetia.marvin.plugin.gui;

import beldetia.marvin.plugin.ParameterPanelHandler;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.util.Properties;

/**
 * Stand-in for the host's parameter panel: its items one below the other, each with its label,
 * and an OK button enabled as isOkActionEnabled answers.
 */
public class ParameterPanel extends JPanel implements ParameterPanelHandler {

    private final ParameterItem[] items;
    protected final JButton okButton = new JButton("OK");

    public ParameterPanel(ParameterTab tab, String help, ParameterItem[] items) {
        this.items = items;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createTitledBorder(tab.title));
        for (ParameterItem item : items) {
            if (item.label != null) {
                add(new JLabel(item.label));
            }
            add(item.getComponent());
        }
        okButton.setEnabled(isOkActionEnabled());
        add(okButton);
    }

    public boolean isOkActionEnabled() {
        return true;
    }

    public Properties getParameters() {
        Properties params = new Properties();
        for (ParameterItem item : items) {
            if (item.key != null && item.getValue() != null) {
                params.setProperty(item.key, item.getValue());
            }
        }
        return params;
    }
}
