// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

/**
 * An action: the installer calls install, the uninstaller uninstall, and shows the matching status
 * message while it runs.
 */
public abstract class CustomCodeAction {
    public abstract void install(InstallerProxy proxy) throws InstallException;

    public abstract void uninstall(UninstallerProxy proxy) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
