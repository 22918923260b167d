/*
 * Lets a caller count a workbook's worksheets and fetch one by position, through the COM
 * properties Count and Item.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's Sheets collection of a workbook's worksheets, counted from 1.
 */
@ComInterface
public interface ComIWorksheets {

    @ComProperty(name = "Count")
    int getCount() throws COMException;

    @ComProperty(name = "Item")
    ComIWorksheet Item(int index) throws COMException;
}
