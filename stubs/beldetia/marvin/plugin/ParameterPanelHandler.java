package beldetia.marvin.plugin;

import java.util.Properties;

/**
 * Stand-in for the calculator host's parameter panel contract: the parameters a user chose.
 */
public interface ParameterPanelHandler {

    Properties getParameters();
}
