// Stand-in for the installer's service exception (InstallAnywhere), with only the members this code calls.
package com.installshield.wizard.service;

/**
 * Thrown by a service that cannot do what it was asked.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
