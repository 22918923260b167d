/*
 * Gives a workbook's full path and file name, its active sheet, its sheets, its defined names and
 * its creator code through COM properties. From here a caller reaches ranges either through a
 * sheet or through a defined name's RefersToRange.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's _Workbook interface.
 */
@ComInterface
public interface ComIWorkbook {

    @ComProperty(name = "FullName")
    String getFullName() throws COMException;

    @ComProperty(name = "Name")
    String getName() throws COMException;

    @ComProperty(name = "ActiveSheet")
    ComIWorksheet getActiveSheet() throws COMException;

    @ComProperty(name = "Worksheets")
    ComIWorksheets getWorksheets() throws COMException;

    @ComProperty(name = "Names")
    Names getNames() throws COMException;

    @ComProperty(name = "Creator")
    XlCreator getCreator() throws COMException;
}
