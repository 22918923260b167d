/*
 * Stand-in for Excel, the host program that the provider drives through COM. Excel is not rebuilt
 * here: this plain stand-in answers the members of the Excel COM interfaces that the provider calls,
 * and hands the spreadsheet work to Apache POI on the real workbook files. It cannot run VBA macros.
 * It lives only on the test and example classpath.
 */
package com.sun.jna.platform.win32.COM.util.office.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.OaIdl;
import com.sun.jna.platform.win32.WinDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * A stand-in Excel application: it starts hidden, opens workbooks with POI and keeps their
 * changes in memory.
 */
public class StandInExcel implements ComExcel_Application, ComIApplication {

    /**
     * System property that names the add-ins this stand-in has, separated by commas.
     */
    public static final String ADDINS_PROPERTY = "excel.standin.addins";

    /**
     * What the stand-ins did that Excel shows no caller over COM: each start, add-in install and
     * macro run, in order.
     */
    public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    private static final Pattern A1_AREA = Pattern.compile("\\$?[A-Za-z]{1,3}\\$?\\d+(:\\$?[A-Za-z]{1,3}\\$?\\d+)?");
    private static final Pattern CURRENCY_FORMAT = Pattern.compile("\\$(?!-)|[€£¥]");
    /**
     * Excel hands an error value over as the SCODE 0x800A0000 plus its error number, 2000 plus
     * the error's code in the file.
     */
    private static final long XL_ERROR_SCODE = 0x800A0000L + 2000;

    private boolean visible;
    private final List<StandInWorkbook> books = new ArrayList<>();
    private StandInWorkbook activeBook;
    private final List<StandInAddIn> addIns = new ArrayList<>();

    public StandInExcel() {
        for (String name : System.getProperty(ADDINS_PROPERTY, "").split(",")) {
            if (!name.isBlank()) {
                addIns.add(new StandInAddIn(name.trim()));
            }
        }
        EVENTS.add("started");
    }

    @Override
    public <T> T queryInterface(Class<T> comInterface) {
        if (!comInterface.isInstance(this)) {
            throw new COMException("No such interface: " + comInterface.getName());
        }
        return comInterface.cast(this);
    }

    @Override
    public boolean getVisible() {
        return visible;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only the flag is kept; Excel shows or hides its window when this property is set, while
        // nothing is displayed here.
        this.visible = visible;
    }

    @Override
    public ComIWorkbooks getWorkbooks() {
        return new ComIWorkbooks() {
            @Override
            public int getCount() {
                return books.size();
            }

            @Override
            public ComIWorkbook Item(int index) {
                return item(books, index);
            }

            @Override
            public ComIWorkbook Open(String filename) {
                StandInWorkbook book = new StandInWorkbook(new File(filename));
                books.add(book);
                activeBook = book;
                return book;
            }
        };
    }

    @Override
    public ComIWorkbook getActiveWorkbook() {
        return activeBook;
    }

    @Override
    public AddIns getAddIns() {
        return new AddIns() {
            @Override
            public int getCount() {
                return addIns.size();
            }

            @Override
            public AddIn Item(int index) {
                return item(addIns, index);
            }
        };
    }

    /**
     * Records the macro: the stand-in cannot run VBA.
     */
    @Override
    public void Run(String macro) {
        if (macro == null || macro.isBlank()) {
            throw new COMException("Cannot run the macro '" + macro + "'");
        }
        // Any non-blank name is accepted and recorded, even one that no open workbook defines,
        // whereas Excel raises an error for a macro it cannot find.
        EVENTS.add("run " + macro);
        System.err.println("Excel stand-in: cannot run VBA, recorded the macro " + macro);
    }

    private static <T> T item(List<T> items, int index) {
        if (index < 1 || index > items.size()) {
            throw new COMException("No item " + index);
        }
        return items.get(index - 1);
    }

    private static class StandInAddIn implements AddIn {

        private final String name;

        StandInAddIn(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void setInstalled(boolean installed) {
            // This only records the call in EVENTS; Excel loads or unloads the add-in, which never
            // happens here.
            EVENTS.add(name + " installed " + installed);
        }
    }

    private static class StandInWorkbook implements ComIWorkbook {

        private final File file;
        private final Workbook workbook;

        StandInWorkbook(File file) {
            this.file = file.getAbsoluteFile();
            try (InputStream in = new FileInputStream(file)) {
                workbook = WorkbookFactory.create(in);
            } catch (IOException | RuntimeException e) {
                throw new COMException("Cannot open " + file + ": " + e);
            }
        }

        @Override
        public String getFullName() {
            return file.getPath();
        }

        @Override
        public String getName() {
            return file.getName();
        }

        @Override
        public ComIWorksheet getActiveSheet() {
            return new StandInSheet(this, workbook.getSheetAt(workbook.getActiveSheetIndex()));
        }

        @Override
        public ComIWorksheets getWorksheets() {
            return new ComIWorksheets() {
                @Override
                public int getCount() {
                    return workbook.getNumberOfSheets();
                }

                @Override
                public ComIWorksheet Item(int index) {
                    try {
                        return new StandInSheet(StandInWorkbook.this, workbook.getSheetAt(index - 1));
                    } catch (IllegalArgumentException e) {
                        throw new COMException("No item " + index);
                    }
                }
            };
        }

        @Override
        public Names getNames() {
            return new Names() {
                @Override
                public int getCount() {
                    return workbook.getAllNames().size();
                }

                @Override
                public Name Item(int index) {
                    return new StandInName(StandInWorkbook.this, item(workbook.getAllNames(), index));
                }

                @Override
                public Name Item(String name) {
                    org.apache.poi.ss.usermodel.Name found = workbook.getName(name);
                    if (found == null) {
                        throw new COMException("No name " + name);
                    }
                    return new StandInName(StandInWorkbook.this, found);
                }
            };
        }

        @Override
        public XlCreator getCreator() {
            return XlCreator.xlCreatorCode;
        }

        /**
         * @return the range a defined name refers to
         * @throws COMException if it refers to no range, such as a constant
         */
        StandInRange refersTo(org.apache.poi.ss.usermodel.Name name) {
            String formula = name.getRefersToFormula();
            int bang = formula.lastIndexOf('!');
            Sheet sheet = bang < 0 ? null : workbook.getSheet(formula.substring(0, bang).replace("'", ""));
            if (sheet == null) {
                throw new COMException(name.getNameName() + " is not a range");
            }
            return new StandInSheet(this, sheet).getRange(formula);
        }
    }

    private static class StandInSheet implements ComIWorksheet {

        private final StandInWorkbook book;
        private final Sheet sheet;

        StandInSheet(StandInWorkbook book, Sheet sheet) {
            this.book = book;
            this.sheet = sheet;
        }

        @Override
        public String getName() {
            return sheet.getSheetName();
        }

        /**
         * Resolves an A1 address or area, prefixed or not by this sheet's name, or a workbook name
         * that refers to this sheet.
         */
        @Override
        public StandInRange getRange(String cell) {
            String address = cell;
            int bang = cell.lastIndexOf('!');
            if (bang >= 0) {
                if (!cell.substring(0, bang).replace("'", "").equals(sheet.getSheetName())) {
                    throw new COMException("Not on sheet " + sheet.getSheetName() + ": " + cell);
                }
                address = cell.substring(bang + 1);
            }
            if (A1_AREA.matcher(address).matches()) {
                AreaReference area = new AreaReference(address, SpreadsheetVersion.EXCEL2007);
                CellRangeAddress cells = new CellRangeAddress(area.getFirstCell().getRow(), area.getLastCell().getRow(),
                        area.getFirstCell().getCol(), area.getLastCell().getCol());
                return new StandInRange(book, sheet, cells, cells.getNumberOfCells());
            }
            org.apache.poi.ss.usermodel.Name name = book.workbook.getName(address);
            if (name == null) {
                throw new COMException("No range " + cell);
            }
            return getRange(name.getRefersToFormula());
        }
    }

    private static class StandInName implements Name {

        private final StandInWorkbook book;
        private final org.apache.poi.ss.usermodel.Name name;

        StandInName(StandInWorkbook book, org.apache.poi.ss.usermodel.Name name) {
            this.book = book;
            this.name = name;
        }

        @Override
        public String getName() {
            return name.getNameName();
        }

        @Override
        public ComIRange getRefersToRange() {
            return book.refersTo(name);
        }
    }

    private static class StandInRange implements ComIRange {

        private final StandInWorkbook book;
        private final Sheet sheet;
        private final CellRangeAddress cells;
        private final int count;

        StandInRange(StandInWorkbook book, Sheet sheet, CellRangeAddress cells, int count) {
            this.book = book;
            this.sheet = sheet;
            this.cells = cells;
            this.count = count;
        }

        private Cell cell(int row, int column) {
            return CellUtil.getCell(CellUtil.getRow(row, sheet), column);
        }

        private Cell topLeft() {
            return cell(cells.getFirstRow(), cells.getFirstColumn());
        }

        /**
         * @return the formula of a formula cell, otherwise the cell's text
         */
        @Override
        public String getFormula() {
            // Only the top-left cell counts here, whereas Excel's Formula on a range of several
            // cells gives an array with one entry per cell.
            Cell cell = topLeft();
            if (cell.getCellType() == CellType.FORMULA) {
                return "=" + cell.getCellFormula();
            }
            if (cell.getCellType() == CellType.NUMERIC) {
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            }
            return new DataFormatter().formatCellValue(cell);
        }

        /**
         * Writes a formula where the text starts with '=', a number where it reads as one, and
         * text otherwise, into every cell of the range.
         */
        @Override
        public void setFormula(String formula) {
            try {
                for (CellAddress address : cells) {
                    Cell cell = cell(address.getRow(), address.getColumn());
                    if (formula.startsWith("=")) {
                        cell.setCellFormula(formula.substring(1));
                    } else {
                        try {
                            // Double.parseDouble also accepts text such as "NaN", "Infinity" or
                            // "1d". This stub stores those as numbers, where Excel keeps them as
                            // text.
                            cell.setCellValue(Double.parseDouble(formula));
                        } catch (NumberFormatException e) {
                            cell.setCellValue(formula);
                        }
                    }
                }
            } catch (RuntimeException e) {
                throw new COMException("Cannot write " + formula + ": " + e.getMessage());
            }
        }

        /**
         * @return the top-left cell's value, computed now, as Excel hands it over COM
         */
        @Override
        public Object getValue() {
            // Only the top-left cell is evaluated, so a range of several cells yields one value
            // here, whereas Excel's Value gives a two-dimensional array of all its cells.
            Cell cell = topLeft();
            CellValue value;
            try {
                value = book.workbook.getCreationHelper().createFormulaEvaluator().evaluate(cell);
            } catch (RuntimeException e) {
                throw new COMException("Cannot compute " + cell.getAddress() + ": " + e.getMessage());
            }
            if (value == null) {
                return null;
            }
            switch (value.getCellType()) {
            case NUMERIC:
                if (CURRENCY_FORMAT.matcher(cell.getCellStyle().getDataFormatString()).find()) {
                    OaIdl.CURRENCY currency = new OaIdl.CURRENCY();
                    currency.int64 = new WinDef.LONGLONG(Math.round(value.getNumberValue() * 10000));
                    return currency;
                }
                return value.getNumberValue();
            case STRING:
                return value.getStringValue();
            case BOOLEAN:
                return value.getBooleanValue();
            case ERROR:
                return new WinDef.SCODE(XL_ERROR_SCODE + value.getErrorValue());
            default:
                return null;
            }
        }

        @Override
        public void setValue(double value) {
            for (CellAddress address : cells) {
                cell(address.getRow(), address.getColumn()).setCellValue(value);
            }
        }

        @Override
        public ComIRange getItem(int row, int column) {
            int r = cells.getFirstRow() + row - 1;
            int c = cells.getFirstColumn() + column - 1;
            return new StandInRange(book, sheet, new CellRangeAddress(r, r, c, c), 1);
        }

        @Override
        public ComIRange getRows() {
            return new StandInRange(book, sheet, cells, cells.getLastRow() - cells.getFirstRow() + 1);
        }

        @Override
        public ComIRange getColumns() {
            return new StandInRange(book, sheet, cells, cells.getLastColumn() - cells.getFirstColumn() + 1);
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * @return the workbook name that refers to exactly this range
         */
        @Override
        public Name getName() {
            for (org.apache.poi.ss.usermodel.Name name : book.workbook.getAllNames()) {
                try {
                    StandInRange range = book.refersTo(name);
                    if (range.sheet == sheet && range.cells.equals(cells)) {
                        return new StandInName(book, name);
                    }
                } catch (COMException e) {
                    // not a range
                }
            }
            throw new COMException("No name refers to " + cells.formatAsString(sheet.getSheetName(), true));
        }
    }
}
