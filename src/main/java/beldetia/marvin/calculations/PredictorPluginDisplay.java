/*
 * Builds the parameter panel for PredictorPlugin: a precision field and a single-selection list of
 * the available training ids, whose keys "precision" and "trainingid" match those read by
 * PredictorPlugin.setParameters. When no training exists, a help label and separator appear above
 * the items, the selector shows a single disabled placeholder and the OK action stays disabled.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.ParameterPanelHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.gui.Choice;
import beldetia.marvin.plugin.gui.LabelItem;
import beldetia.marvin.plugin.gui.ParameterItem;
import beldetia.marvin.plugin.gui.ParameterPanel;
import beldetia.marvin.plugin.gui.ParameterTab;
import beldetia.marvin.plugin.gui.PrecisionItem;
import beldetia.marvin.plugin.gui.SeparatorItem;
import beldetia.marvin.plugin.gui.SingleSelectionItem;

import java.util.ArrayList;

/**
 * The GUI for PredictorPlugin
 *
 *
 */
public class PredictorPluginDisplay extends CalculatorPluginDisplay {
    private static final String TAB_TITLE = "Predictor";
    private static final String HELP_TEXT = 
        "<html>" +
            " <body> You can run your own trained predictions here.<br>" +
            " To learn how to train a new prediction see the <br>" +
            " <a href=" + 
            "https://docs.example/help/calculations/predictor.html" + 
            ">documentation</a>." +
            "</body> </html>";

    protected ParameterPanelHandler createParameterPanel() throws PluginException {
        // Each call builds a new panel, which lists the training ids available at that moment.
        return new PredictionPluginParameterPanel();
    }

    /**
     * Parameter panel with the precision and training selector items;
     * a help text is shown as well when no training is available
     */
    private class PredictionPluginParameterPanel extends ParameterPanel {
        public PredictionPluginParameterPanel() {
            // The item array is chosen once here: the help label and separator are added only when
            // no training id is found.
            super(new ParameterTab(TAB_TITLE, null), null,
                    PredictorPlugin.getTrainingIds().length > 0 ? 
                      new ParameterItem[] {
                        new PrecisionItem("precision", "Decimal places", null, "2", "2"),
                        new PredictionSelectorItem()
                    } :
                      new ParameterItem[] {
                        new LabelItem(HELP_TEXT, null),
                        new SeparatorItem(),
                        new PrecisionItem("precision", "Decimal places", null, "2", "2"),
                        new PredictionSelectorItem()
                    });
            
          
        }

        public boolean isOkActionEnabled() {
            // Queried on each call, so a training stored after the panel was built can enable OK.
            return PredictorPlugin.getTrainingIds().length > 0;
        }
    }

    private class PredictionSelectorItem extends SingleSelectionItem {
        private static final String EMPTY_CHOICE_LABEL = "-----";
        public PredictionSelectorItem() {
            // The "trainingid" key is the parameter name PredictorPlugin.setParameters looks for
            // first.
            super("trainingid", "Training", null);
            
            ArrayList choices = new ArrayList();
            String[] ids = PredictorPlugin.getTrainingIds();
            for (int i = 0; i < ids.length; i++) {
                // The first id is the only one given true for both boolean flags, which the code
                // passes as i == 0.
                choices.add(new Choice(ids[i], ids[i], null, i == 0, i == 0));
                // Called on each pass, so after the loop the list holds every id.
                setChoices((Choice[]) choices.toArray(new Choice[choices.size()]));
            }
            
            if(choices.isEmpty()) {
                // The placeholder has an empty value and is disabled, so no training id can be
                // picked from it.
                setChoices(new Choice[] {new Choice("", EMPTY_CHOICE_LABEL, null, true, true)});
                setEnabled(false);
            }
        }
    }
}
