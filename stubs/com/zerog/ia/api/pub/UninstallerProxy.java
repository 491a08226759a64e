// Stand-in for InstallAnywhere's interface of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

public interface UninstallerProxy {
    Object getVariable(String name);

    void setVariable(String name, Object value);

    Object getService(Class<?> service);
}
