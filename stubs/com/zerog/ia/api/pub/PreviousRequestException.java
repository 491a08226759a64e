// Stand-in for InstallAnywhere's class of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

/**
 * Thrown by a console action when the user asks to go back a step.
 */
public class PreviousRequestException extends Exception {
    private static final long serialVersionUID = 1L;
}
