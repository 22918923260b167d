package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's Range interface: a cell or a block of cells.
 */
@ComInterface
public interface ComIRange {

    @ComProperty(name = "Formula")
    String getFormula() throws COMException;

    @ComProperty(name = "Formula")
    void setFormula(String formula) throws COMException;

    /**
     * @return the value as Excel hands it over COM: Double, OaIdl.CURRENCY, WinDef.SCODE, String...
     */
    @ComProperty(name = "Value")
    Object getValue() throws COMException;

    @ComProperty(name = "Value")
    void setValue(double value) throws COMException;

    /**
     * @return the cell at row and column, both counted from 1 at the range's top-left cell
     */
    @ComProperty(name = "Item")
    ComIRange getItem(int row, int column) throws COMException;

    @ComProperty(name = "Rows")
    ComIRange getRows() throws COMException;

    @ComProperty(name = "Columns")
    ComIRange getColumns() throws COMException;

    @ComProperty(name = "Count")
    int getCount() throws COMException;

    /**
     * @return the workbook name that refers to this range
     */
    @ComProperty(name = "Name")
    Name getName() throws COMException;
}
