package com.dradalia.treeagepro.dlink;

import com.dradalia.treeagepro.report.TextReport;

import java.io.File;
import java.util.List;

/**
 * A source of dynamic links: a spreadsheet application whose cells the modelling application reads
 * and writes by address or by name. The application that loads a provider calls it through this
 * interface.
 */
public interface DynamicLinksProvider {

    /**
     * @return id of the content type of the provider's documents
     */
    String getContentTypeId();

    /**
     * @return name of the application behind the links
     */
    String getApplicationName();

    /**
     * @return name that marks the application's links on the clipboard
     */
    String getClipboardName();

    /**
     * @return file extensions of the documents the provider opens
     */
    String[] getDocumentExtensions();

    void startApplication(boolean visible);

    void quitApplication();

    void showApplication();

    /**
     * @param refParts the parts of a link pasted from the application's clipboard
     * @return the name of the referenced range
     */
    String getClipboardFieldName(String[] refParts);

    /**
     * @return the file name of the document a clipboard link refers to
     */
    String getClipboardFileName(String clipboardString);

    void run(String macro);

    void openWorkbook(String workbookName);

    /**
     * Opens the file with the desktop's application for it.
     *
     * @return the file
     */
    File defaultOpenFile(String filename);

    boolean selectWorkbook(String workbookName) throws Exception;

    int maxColumns();

    List<String> getAllRangesNames(boolean forceRefresh);

    String getCellText(String A1Style);

    double getCellValue(String A1Style);

    double getCellValueOffset(String A1Style, int rowOffset, int colOffset);

    double[][] getCellValues(String A1Style);

    boolean setCellText(String A1Style, String value);

    boolean setCellText(int row, int column, String value);

    boolean setCellTextOffset(String name, int row, int column, String value);

    String intToSpreadsheetColumnReference(int value);

    int spreadsheetColumnReferenceToInt(String columnReference);

    String makeSpreadsheetCellReference(int rowNumber, int columnNumber, boolean isAbsolute);

    boolean setCellValue(String A1Style, double value);

    boolean setCellValue(int row, int column, double value);

    /**
     * Writes a text report to a file of the provider's document type.
     */
    void exportTextReport(TextReport aTextReport, File aReportFile, String loincID, String modelTypeString,
            String modelName) throws Exception;
}
