// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

/**
 * A rule: the installer sets ruleProxy, then asks evaluateRule for its answer.
 */
public abstract class CustomCodeRule {
    protected InstallerProxy ruleProxy;

    public abstract boolean evaluateRule();
}
