/*
 * Declares the two members of Excel's AddIn object that JNA's COM layer maps: reading an add-in's
 * name, and switching whether it is installed.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's AddIn interface.
 */
@ComInterface
public interface AddIn {

    @ComProperty(name = "Name")
    String getName() throws COMException;

    @ComProperty(name = "Installed")
    void setInstalled(boolean installed) throws COMException;
}
