package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's Name interface: a defined name.
 */
@ComInterface
public interface Name {

    @ComProperty(name = "Name")
    String getName() throws COMException;

    /**
     * @return the range the name refers to; fails for a name that is not a range
     */
    @ComProperty(name = "RefersToRange")
    ComIRange getRefersToRange() throws COMException;
}
