// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

public class FatalInstallException extends InstallException {
    private static final long serialVersionUID = 1L;

    public FatalInstallException(String message) {
        super(message);
    }
}
