/*
 * Runs the provider's Excel jobs on example/links.xlsx against StandInExcel, which the stub
 * Factory creates in place of a COM Excel. StandInExcel.EVENTS is static, so it collects starts,
 * add-in installs and macro runs from every provider in the JVM; it is cleared before each test.
 * The add-in property has to be set before any StandInExcel is built, because the constructor
 * reads it. Values asserted below rest on the workbook's contents, such as Costs holding 1200, 450
 * and 300 and Total summing B2:B4.
 */
package com.dradalia.treeagepro.dlink.excel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dradalia.treeagepro.util.WrappedException;
import com.sun.jna.platform.win32.COM.util.office.excel.StandInExcel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The provider's Excel jobs, on the example workbook, with the Excel stand-in underneath.
 */
class ExcelJobsTest {

    private static final String BOOK = new File("example/links.xlsx").getAbsolutePath();

    private final DynamicLinksProvider links = new DynamicLinksProvider();

    @BeforeAll
    static void giveExcelTheAddIn() {
        // Two add-ins are offered, and the expected events show that only tpaddin.xla is ever
        // switched.
        System.setProperty(StandInExcel.ADDINS_PROPERTY, "analysis.xlam,tpaddin.xla");
    }

    @BeforeEach
    void clearEvents() {
        StandInExcel.EVENTS.clear();
    }

    @Test
    void startsReusesAndLetsExcelGo() {
        links.startApplication(false);
        links.startApplication(true);
        links.showApplication();
        // Two starts and a show record a single "started", so the later calls reuse the running
        // application. tpaddin.xla is switched off and then on, and analysis.xlam is never
        // touched.
        assertEquals(List.of("started", "tpaddin.xla installed false", "tpaddin.xla installed true"), StandInExcel.EVENTS);
        links.quitApplication();
        links.openWorkbook(BOOK);
        // After quitApplication, openWorkbook starts a new application on its own, which is
        // recorded as the fourth event.
        assertEquals("started", StandInExcel.EVENTS.get(3));
    }

    @Test
    void opensAWorkbookOnceAndReusesIt() {
        links.openWorkbook(BOOK);
        links.setCellValue("B2", 1500);
        // Opening the same path in upper case must reuse the open workbook. If it reloaded the
        // file, the 1500 in B2 would be lost and Total would be 1950, not 1500 + 450 + 300 = 2250.
        links.openWorkbook(BOOK.toUpperCase());
        assertEquals(2250, links.getCellValue("Total"));
        // A file that cannot be opened reaches the caller as WrappedException.
        assertThrows(WrappedException.class, () -> new DynamicLinksProvider().openWorkbook("missing.xlsx"));
    }

    @Test
    void selectsWorkbooksByName(@TempDir Path dir) throws Exception {
        // With no workbook open, selecting the active one (null) fails with this message.
        assertEquals("Can't select active workbook", assertThrows(Exception.class, () -> links.selectWorkbook(null)).getMessage());
        Path other = Files.copy(Path.of(BOOK), dir.resolve("other.xlsx"));
        links.openWorkbook(BOOK);
        links.openWorkbook(other.toString());
        links.setCellValue("B2", 0);
        // The copy opened last takes the writes: B2 = 0 gives 0 + 450 + 300 = 750.
        assertEquals(750, links.getCellValue("Total"));
        // Selection by file name ignores case. Switching back shows links.xlsx with its untouched
        // Total of 1950.
        assertTrue(links.selectWorkbook("LINKS.XLSX"));
        assertEquals(1950, links.getCellValue("Total"));
        // An unknown name returns false rather than throwing. Once a workbook is open, null
        // selects the active one and returns true.
        assertFalse(links.selectWorkbook("missing.xlsx"));
        assertTrue(links.selectWorkbook(null));
    }

    @Test
    void listsTheNamesOfRangesOnly() {
        links.openWorkbook(BOOK);
        // The names are expected in this order. Reading a name that is not among them fails with
        // IllegalArgumentException and "Field not found".
        assertEquals(List.of("Costs", "Total", "Budget", "People", "PerPerson", "Note", "Growth"), links.getAllRangesNames(true));
        assertEquals("Field not found: Inflation",
                assertThrows(IllegalArgumentException.class, () -> links.getCellValue("Inflation")).getMessage());
    }

    @Test
    void readsCellsByAddressAndName() {
        links.openWorkbook(BOOK);
        // getCellText returns a formula cell's formula, not its computed value.
        assertEquals("=SUM(B2:B4)", links.getCellText("Total"));
        assertEquals(1950, links.getCellValue("Total"));
        // Offsets count from 1 within the range: row 2, column 1 of Costs {1200, 450, 300} is 450.
        assertEquals(450, links.getCellValueOffset("Costs", 2, 1));
        assertArrayEquals(new double[][] {{1200}, {450}, {300}}, links.getCellValues("Costs"));
        assertEquals(2500.75, links.getCellValue("Budget"));
        assertEquals(0.05, links.getCellValue("Growth"));
    }

    @Test
    void readsOtherSheetsByAbsoluteReference() {
        links.openWorkbook(BOOK);
        // A sheet-qualified absolute reference reaches the Rates sheet, while an unqualified
        // address reads the active sheet.
        assertEquals(0.05, links.getCellValue("Rates!$B$1"));
        assertEquals("Cost", links.getCellText("B1"));
        // An unknown sheet and an unknown name are told apart by their messages.
        assertEquals("Sheet not found", assertThrows(IllegalArgumentException.class, () -> links.getCellValue("Nope!$A$1")).getMessage());
        assertEquals("Field not found: Missing", assertThrows(IllegalArgumentException.class, () -> links.getCellValue("Missing")).getMessage());
    }

    @Test
    void refusesValuesThatAreNotNumbers() {
        links.openWorkbook(BOOK);
        // The message repeats the error number twice, as MessageFormat formats it in the default
        // locale.
        String divisionByZero = MessageFormat.format("Error {0} ({0})", 0x800A07D7L);
        assertEquals("Cannot calculate \"PerPerson\": " + divisionByZero,
                assertThrows(RuntimeException.class, () -> links.getCellValue("PerPerson")).getMessage());
        // A failed offset read names the reference followed by its [row,column] offset.
        assertEquals("Cannot calculate \"B7:B8[2,1]\": " + divisionByZero,
                assertThrows(RuntimeException.class, () -> links.getCellValueOffset("B7:B8", 2, 1)).getMessage());
        // A block read that meets an error value fails with IllegalArgumentException. A text cell
        // read as a number fails with UnsupportedOperationException instead.
        assertThrows(IllegalArgumentException.class, () -> links.getCellValues("B7:B8"));
        assertThrows(UnsupportedOperationException.class, () -> links.getCellValue("Note"));
    }

    @Test
    void writesCellsByAddressNameAndPosition() {
        links.openWorkbook(BOOK);
        // Text that reads as a number is written as a number, and text starting with '=' as a
        // formula. So Total becomes 1000 + 500 + 300 = 1800.
        assertTrue(links.setCellText("B2", "1000"));
        assertTrue(links.setCellText("B3", "=B2/2"));
        assertTrue(links.setCellValue(7, 2, 4));
        assertTrue(links.setCellText(9, 2, "weekly"));
        assertEquals("=B2/2", links.getCellText("B3"));
        assertEquals(1800, links.getCellValue("Total"));
        assertEquals(450, links.getCellValue("PerPerson"));
        assertEquals("weekly", links.getCellText("Note"));
        // setCellTextOffset reports failure by returning false rather than throwing.
        assertFalse(links.setCellTextOffset("Note", 1, 1, "daily"));
    }

    @Test
    void resolvesClipboardLinks() {
        links.openWorkbook(BOOK);
        // A clipboard link is split into the application name, "[file]sheet" and an R1C1 cell. The
        // cell is resolved to the defined name covering it, here Total.
        assertEquals("Total", links.getClipboardFieldName(new String[] {"Excel", "[links.xlsx]Inputs", "R5C2"}));
        assertEquals("links.xlsx", links.getClipboardFileName("[links.xlsx]Inputs"));
        // Links fail if they have too few parts, come from another application, or point at a cell
        // that no name covers.
        assertThrows(IllegalArgumentException.class, () -> links.getClipboardFieldName(new String[] {"Excel", "R5C2"}));
        assertThrows(IllegalArgumentException.class, () -> links.getClipboardFieldName(new String[] {"Word", "[a.docx]x", "R5C2"}));
        assertThrows(IllegalArgumentException.class, () -> links.getClipboardFieldName(new String[] {"Excel", "[links.xlsx]Inputs", "R1C1"}));
        assertThrows(IllegalArgumentException.class, () -> links.getClipboardFileName(null));
    }

    @Test
    void runsMacrosAndLogsThoseExcelCannotFind() {
        links.openWorkbook(BOOK);
        links.run("Macro1");
        // The empty name adds no event and raises nothing here, so the provider deals with Excel's
        // refusal itself.
        links.run("");
        // The opening events come from openWorkbook starting the application.
        assertEquals(List.of("started", "tpaddin.xla installed false", "tpaddin.xla installed true", "run Macro1"), StandInExcel.EVENTS);
    }
}
