/*
 * Lets a caller read how many add-ins Excel has and fetch one by position, through the COM
 * properties Count and Item.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's AddIns collection, counted from 1.
 */
@ComInterface
public interface AddIns {

    @ComProperty(name = "Count")
    int getCount() throws COMException;

    @ComProperty(name = "Item")
    AddIn Item(int index) throws COMException;
}
