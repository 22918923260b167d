/*
 * Binds the running Excel's application object for JNA's COM layer. It exposes window visibility
 * as a read and write property, the open workbooks and the active one, the add-ins, and macro runs
 * through Run. A getter and a setter that carry the same COM name both reach the same property.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's _Application interface: the running Excel.
 */
@ComInterface(iid = "{000208D5-0000-0000-C000-000000000046}")
public interface ComIApplication {

    @ComProperty(name = "Visible")
    boolean getVisible() throws COMException;

    @ComProperty(name = "Visible")
    void setVisible(boolean visible) throws COMException;

    @ComProperty(name = "Workbooks")
    ComIWorkbooks getWorkbooks() throws COMException;

    @ComProperty(name = "ActiveWorkbook")
    ComIWorkbook getActiveWorkbook() throws COMException;

    /**
     * The installed state of each add-in is switched through this collection, one AddIn at a time.
     */
    @ComProperty(name = "AddIns")
    AddIns getAddIns() throws COMException;

    /**
     * Runs a macro.
     *
     * @param macro name of the macro
     */
    @ComMethod(name = "Run")
    void Run(String macro) throws COMException;
}
