package beldetia.marvin.plugin.gui;

/**
 * Stand-in for the host's parameter tab: a titled page of a parameter panel.
 */
public class ParameterTab {

    final String title;

    public ParameterTab(String title, String help) {
        this.title = title;
    }
}
