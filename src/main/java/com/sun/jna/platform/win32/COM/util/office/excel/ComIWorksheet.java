package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's _Worksheet interface.
 */
@ComInterface
public interface ComIWorksheet {

    @ComProperty(name = "Name")
    String getName() throws COMException;

    /**
     * @param cell an A1 address or area, or a name
     * @return the range it refers to
     */
    @ComProperty(name = "Range")
    ComIRange getRange(String cell) throws COMException;
}
