/*
 * Checks the Excel provider's jobs that run without starting Excel. These are its fixed
 * self-description, conversions between column numbers, letters and cell references, the errors
 * for bad columns, report export to both Excel file formats, and defaultOpenFile. A fresh provider
 * is built for each test and never starts the application.
 */
package com.dradalia.treeagepro.dlink.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dradalia.treeagepro.report.TextReport;

import java.io.File;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The provider's jobs that need no Excel.
 */
class DynamicLinksProviderTest {

    private final DynamicLinksProvider links = new DynamicLinksProvider();

    @Test
    void describesItself() {
        assertEquals("com.dradalia.dlink.excel", links.getContentTypeId());
        assertEquals("Excel", links.getApplicationName());
        assertEquals("Excel", links.getClipboardName());
        assertArrayEquals(new String[] {"xls", "xlsx", "xlsm"}, links.getDocumentExtensions());
    }

    @Test
    void convertsColumnsAndCellReferences() {
        assertEquals("A", links.intToSpreadsheetColumnReference(1));
        // XFD is 24·676 + 6·26 + 4 = 16384, so maxColumns must return 16384 for this to hold.
        assertEquals("XFD", links.intToSpreadsheetColumnReference(links.maxColumns()));
        // Letters are accepted in lower case: A=1 and B=2 give 1·26 + 2 = 28.
        assertEquals(28, links.spreadsheetColumnReferenceToInt("ab"));
        assertEquals("$AB$5", links.makeSpreadsheetCellReference(5, 28, true));
        assertEquals("AB5", links.makeSpreadsheetCellReference(5, 28, false));
    }

    @Test
    void rejectsBadColumns() {
        // 0 and 16385 lie just outside the accepted columns 1 to 16384.
        for (int column : new int[] {0, 16385}) {
            assertEquals("Bad Excel column number: " + column,
                    assertThrows(IllegalArgumentException.class, () -> links.intToSpreadsheetColumnReference(column)).getMessage());
        }
        assertThrows(IllegalArgumentException.class, () -> links.spreadsheetColumnReferenceToInt(""));
        // A reference that mixes in a row number, such as "A1", is refused as a column.
        assertEquals("Bad Excel cell column: A1",
                assertThrows(IllegalArgumentException.class, () -> links.spreadsheetColumnReferenceToInt("A1")).getMessage());
        assertThrows(IllegalArgumentException.class, () -> links.makeSpreadsheetCellReference(1, 0, true));
    }

    @Test
    void exportsTextReportInBothFormats(@TempDir Path dir) throws Exception {
        TextReport report = new TextReport("Costs");
        report.addRow("Rent", "1200");
        // Both names are exported so that the .xlsx and the older .xls format are each written and
        // read back.
        for (String name : new String[] {"report.xlsx", "report.xls"}) {
            File file = dir.resolve(name).toFile();
            links.exportTextReport(report, file, "LP-1", "cost model", "Budget model");
            try (Workbook workbook = WorkbookFactory.create(file)) {
                var sheet = workbook.getSheet("Costs");
                // The expected layout is: row 0 holds the model name, row 1 the LOINC id, row 2
                // the title, and row 3 the first report row. The model type argument appears in no
                // checked cell.
                assertEquals("Budget model", sheet.getRow(0).getCell(1).getStringCellValue());
                assertEquals("LP-1", sheet.getRow(1).getCell(1).getStringCellValue());
                assertEquals("Costs", sheet.getRow(2).getCell(0).getStringCellValue());
                Row row = sheet.getRow(3);
                assertEquals("Rent", row.getCell(0).getStringCellValue());
                assertEquals("1200", row.getCell(1).getStringCellValue());
            }
        }
    }

    @Test
    void defaultOpenFileReturnsTheFileWithoutADesktop() {
        // The File built from the same name must come back even though nothing can be opened.
        assertEquals(new File("report.xlsx"), links.defaultOpenFile("report.xlsx"));
    }
}
