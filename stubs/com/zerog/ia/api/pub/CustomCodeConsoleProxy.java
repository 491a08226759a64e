// Stand-in for InstallAnywhere's interface of the same name, with only the members this code calls.
package com.zerog.ia.api.pub;

public interface CustomCodeConsoleProxy {
    Object getVariable(String name);

    void setVariable(String name, Object value);

    /** The variable's value as text, or null when it is unset. */
    String getValue(String name);
}
