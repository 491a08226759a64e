// Stand-in for InstallAnywhere's interface of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

/**
 * The installer window's controls, handed out by a panel proxy's getService.
 */
public interface GUIAccess {
    void setNextButtonEnabled(boolean enabled);
}
