/*
 * Defines a one-constant COM enumeration whose getValue supplies the numeric code that IComEnum
 * users exchange with COM.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.util.IComEnum;

public enum XlCreator implements IComEnum {

    /**
     * = 0x5843454c
     */
    xlCreatorCode(1480803660L);

    private long value;

    private XlCreator(long value) {
        this.value = value;
    }

    /**
     * Returns the long fixed by the constructor for this constant.
     */
    public long getValue() {
        return this.value;
    }

}
