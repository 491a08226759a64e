// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

import javax.swing.JPanel;

/**
 * A panel of the installer's window: setupUI fills it, panelIsDisplayed runs once it shows, and
 * Next goes on only when okToContinue returns true.
 */
public abstract class CustomCodePanel extends JPanel {
    private static final long serialVersionUID = 1L;

    public abstract boolean setupUI(CustomCodePanelProxy proxy);

    public boolean okToContinue() {
        return true;
    }

    public void panelIsDisplayed() {
    }
}
