package beldetia.marvin.common.swing;

import javax.swing.JPanel;

/**
 * Stand-in for the host's molecule viewer panel; this host draws no molecules.
 */
public class MolPanel extends JPanel {
}
