// Stand-in for the installer's security service (InstallAnywhere), with only the members this code calls.
package com.installshield.wizard.service.security;

public class SecurityService {
    /** On this machine the administrator is root: true when the process runs as root. */
    public boolean isCurrentUserAdmin() {
        return "root".equals(System.getProperty("user.name"));
    }
}
