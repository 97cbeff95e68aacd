package beldetia.marvin.util;

import javax.swing.JPanel;

/**
 * Stand-in for the host's loadable modules, such as the chart module. No module ships here, so
 * load answers null.
 */
public abstract class MarvinModule extends JPanel {

    public static Object load(String name, Object arg) {
        return null;
    }

    public abstract Object modfunc(Object[] args);
}
