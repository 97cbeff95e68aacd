package beldetia.marvin.plugin.gui;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Stand-in for the host's single selection item: a combo box of its choices.
 */
public class SingleSelectionItem extends ParameterItem {

    private final JComboBox<Choice> component = new JComboBox<Choice>();

    public SingleSelectionItem(String key, String label, String help) {
        super(key, label);
    }

    public void setChoices(Choice[] choices) {
        component.removeAllItems();
        for (Choice c : choices) {
            component.addItem(c);
            if (c.selected) {
                component.setSelectedItem(c);
            }
        }
    }

    public void setEnabled(boolean enabled) {
        component.setEnabled(enabled);
    }

    JComponent getComponent() {
        return component;
    }

    String getValue() {
        Choice c = (Choice) component.getSelectedItem();
        return c == null ? null : c.value;
    }
}
