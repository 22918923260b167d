/*
 * Lets a caller count a workbook's defined names and fetch one, either by position or by the
 * name's text. Both overloads call the same COM method Item and differ only in whether a number or
 * a string is passed.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.annotation.ComInterface;
import com.sun.jna.platform.win32.COM.util.annotation.ComMethod;
import com.sun.jna.platform.win32.COM.util.annotation.ComProperty;

/**
 * Excel's Names collection of a workbook's defined names, counted from 1.
 */
@ComInterface
public interface Names {

    @ComProperty(name = "Count")
    int getCount() throws COMException;

    @ComMethod(name = "Item")
    Name Item(int index) throws COMException;

    @ComMethod(name = "Item")
    Name Item(String name) throws COMException;
}
