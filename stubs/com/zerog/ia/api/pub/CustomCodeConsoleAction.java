// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

/**
 * A step of a console run: the installer sets consoleProxy, then calls executeConsoleAction, which
 * talks to the user on the terminal.
 */
public abstract class CustomCodeConsoleAction {
    protected CustomCodeConsoleProxy consoleProxy;

    public abstract void executeConsoleAction() throws PreviousRequestException;
}
