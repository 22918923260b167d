package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.util.IUnknown;
import com.sun.jna.platform.win32.COM.util.annotation.ComObject;

/**
 * Excel's creatable application object; JNA's COM factory creates it from its progId.
 */
@ComObject(progId = "Excel.Application")
public interface ComExcel_Application extends IUnknown {
}
