package beldetia.marvin.plugin.gui;

import javax.swing.JComponent;

/**
 * Stand-in for the host's parameter item: one row of a parameter panel, with the parameter key
 * it sets (null for decoration).
 */
public abstract class ParameterItem {

    final String key;
    final String label;

    protected ParameterItem(String key, String label) {
        this.key = key;
        this.label = label;
    }

    abstract JComponent getComponent();

    String getValue() {
        return null;
    }
}
