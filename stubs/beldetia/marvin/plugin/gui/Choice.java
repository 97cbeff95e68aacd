package beldetia.marvin.plugin.gui;

/**
 * Stand-in for the host's choice of a selection item: a value with its label.
 */
public class Choice {

    final String value;
    final String label;
    final boolean selected;

    public Choice(String value, String label, String help, boolean selected, boolean isDefault) {
        this.value = value;
        this.label = label;
        this.selected = selected;
    }

    public String toString() {
        return label;
    }
}
