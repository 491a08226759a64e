// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub.controls;

import javax.swing.JLabel;

/**
 * A label showing its text. The style number is not used by this stand-in.
 */
public class IALabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public IALabel(int style, String text) {
        super(text);
    }
}
