package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's Workbooks collection: the open workbooks, counted from 1.
 */
@ComInterface
public interface ComIWorkbooks {

    @ComProperty(name = "Count")
    int getCount() throws COMException;

    @ComProperty(name = "Item")
    ComIWorkbook Item(int index) throws COMException;

    /**
     * Opens a workbook file.
     *
     * @param filename path of the file
     */
    @ComMethod(name = "Open")
    ComIWorkbook Open(String filename) throws COMException;
}
