package beldetia.marvin.plugin.gui;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Stand-in for the host's decimal places item: an editable field holding the precision.
 */
public class PrecisionItem extends ParameterItem {

    private final JTextField component;

    public PrecisionItem(String key, String label, String help, String defaultValue, String value) {
        super(key, label);
        component = new JTextField(value != null ? value : defaultValue, 3);
    }

    JComponent getComponent() {
        return component;
    }

    String getValue() {
        return component.getText();
    }
}
