package beldetia.marvin.plugin.gui;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Stand-in for the host's text item: shows a text (HTML allowed) as a label.
 */
public class LabelItem extends ParameterItem {

    private final JLabel component;

    public LabelItem(String text, String help) {
        super(null, null);
        component = new JLabel(text);
    }

    JComponent getComponent() {
        return component;
    }
}
