package com.dradalia.treeagepro.ui.util;

import com.dradalia.treeagepro.report.TextReport;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes reports to an Excel file and opens it.
 */
public class ExcelWriter {

    private final File file;
    private final Workbook workbook;

    /**
     * @param file the Excel file: .xls is written in the old binary format, any other name as .xlsx
     */
    public ExcelWriter(File file) {
        this.file = file;
        workbook = file.getName().toLowerCase().endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook();
    }

    /**
     * Writes the model name, the LOINC id, the report's title and its rows into a new sheet.
     */
    public void writeTextReport(TextReport report, String loincID, String modelName) {
        Sheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(report.getTitle()));
        writeRow(sheet, Arrays.asList("Model", modelName));
        writeRow(sheet, Arrays.asList("LOINC", loincID));
        writeRow(sheet, Arrays.asList(report.getTitle()));
        for (List<String> cells : report.getRows()) {
            writeRow(sheet, cells);
        }
    }

    private static void writeRow(Sheet sheet, List<String> cells) {
        Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
        for (int i = 0; i < cells.size(); i++) {
            row.createCell(i).setCellValue(cells.get(i));
        }
    }

    /**
     * Saves what was written to the file.
     */
    public void store() throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
    }

    /**
     * Opens the file with the desktop's application for it.
     *
     * @throws IOException if there is no desktop, or it cannot open the file
     */
    public void openInExcel() throws IOException {
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw new IOException("No desktop application to open " + file);
        }
        Desktop.getDesktop().open(file);
    }
}
