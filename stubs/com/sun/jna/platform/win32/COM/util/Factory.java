/*
 * Stand-in for JNA's COM factory on a machine without Windows COM. It lives only on the test and
 * example classpath, where it comes before jna-platform; the main jar keeps JNA's real Factory.
 */
package com.sun.jna.platform.win32.COM.util;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.office.excel.ComExcel_Application;
import com.sun.jna.platform.win32.COM.util.office.excel.StandInExcel;

/**
 * Creates the Excel stand-in where JNA would create Excel through COM.
 */
public class Factory {

    /**
     * @return a new stand-in Excel application, as a new Excel process would be
     * @throws COMException for any other COM object
     */
    public <T> T createObject(Class<T> comInterface) {
        if (comInterface != ComExcel_Application.class) {
            throw new COMException("No COM object here for " + comInterface.getName());
        }
        return comInterface.cast(new StandInExcel());
    }
}
