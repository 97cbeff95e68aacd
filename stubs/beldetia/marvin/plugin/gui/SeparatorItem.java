package beldetia.marvin.plugin.gui;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * Stand-in for the host's separator item: a horizontal line.
 */
public class SeparatorItem extends ParameterItem {

    private final JSeparator component = new JSeparator();

    public SeparatorItem() {
        super(null, null);
    }

    JComponent getComponent() {
        return component;
    }
}
