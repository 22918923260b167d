package com.dradalia.treeagepro.dlink.excel;

import com.sun.jna.platform.win32.COM.COMException;
import com.sun.jna.platform.win32.COM.util.Factory;
import com.sun.jna.platform.win32.COM.util.office.excel.AddIn;
import com.sun.jna.platform.win32.COM.util.office.excel.AddIns;
import com.sun.jna.platform.win32.COM.util.office.excel.ComExcel_Application;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIApplication;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIRange;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIWorkbook;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIWorkbooks;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIWorksheet;
import com.sun.jna.platform.win32.COM.util.office.excel.ComIWorksheets;
import com.sun.jna.platform.win32.COM.util.office.excel.Name;
import com.sun.jna.platform.win32.COM.util.office.excel.Names;
import com.sun.jna.platform.win32.OaIdl;
import com.sun.jna.platform.win32.WinDef;
import com.dradalia.treeagepro.core.util.LoggingUtil;
import com.dradalia.treeagepro.core.util.SystemUtils;
import com.dradalia.treeagepro.report.TextReport;
import com.dradalia.treeagepro.ui.util.ExcelWriter;
import com.dradalia.treeagepro.util.WrappedException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellReference;
import org.eclipse.osgi.util.NLS;

/**
 *
 * DLinkProvider that exposes Excel and allows client of the API to read and write cell(s)
 * {@link com.sun.jna.platform.win32.COM.util.office.excel.ComIApplication}
 */
public class DynamicLinksProvider implements com.dradalia.treeagepro.dlink.DynamicLinksProvider {

    private ComIApplication application;
    private ComIWorkbook workbook;
    private ComIWorksheet sheet;
    private String workbookName;
    /**
     * Set once startApplication completes. appOk(true) resets it when the instance stops
     * answering.
     */
    private boolean applicationOk;
    /**
     * Per-workbook cache for getCellValueOffset, created by openWorkbook and selectWorkbook. Unlike
     * rangesCache, its entries are never checked for staleness.
     */
    private Map<String, ComIRange> ranges;
    private ArrayList<String> rangesNames;
    private ComIWorkbook activeWorkbook;
    private ComIWorkbooks workbooks;
    private ComIWorksheet activeSheet;

    /**
     * Range cache for getRange. Entries are probed before reuse and cleared on every openWorkbook
     * and selectWorkbook.
     */
    private final Map<String, ComIRange> rangesCache = new HashMap<>();

    @Override
    public String getContentTypeId() {
        return "com.dradalia.dlink.excel";
    }

    @Override
    public String getApplicationName() {
        return "Excel";
    }

    @Override
    public String getClipboardName() {
        return "Excel";
    }

    @Override
    public String[] getDocumentExtensions() {
        // Extensions are looked up by the content type id.
        return SystemUtils.getFileExtensions(getContentTypeId());
    }

    /**
     * Starts Excel application if needed.
     *
     * @param visible if true Excel application is visible, otherwise invisible
     */
    @Override
    public void startApplication(boolean visible) {
        // appOk(true) probes the existing instance. If it no longer answers, its references are
        // dropped before a new instance is created.
        if (!appOk(true)) {
            quitApplication();
        }

        if (!applicationOk || getApplication() == null) {
            try {
                var app = new Factory().createObject(ComExcel_Application.class);
                setApplication(app.queryInterface(ComIApplication.class));
                // The application is shown before add-ins are reloaded. The requested visibility
                // is applied afterwards only if Excel reports itself hidden.
                getApplication().setVisible(true);
                loadAddinsCarefully();
                // Now set visibility to the requested setting.
                if (!getApplication().getVisible()) {
                    getApplication().setVisible(visible);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only if startup succeeded or was not needed. An exception leaves applicationOk
        // unchanged.
        applicationOk = true;
    }

    /**
     * Clears (via {@link #setApplication(ComIApplication)}) current Excel references for
     * application, active workbook, workbooks, workbook itself, and active sheet.
     */
    @Override
    public void quitApplication() {
        // Excel itself is not closed: it is made visible so the user keeps it, and only this
        // object's references are dropped. The range caches are left as they are.
        workbook = null;
        if (getApplication() != null) {
        	try {
        		getApplication().setVisible(true);
        	} catch (Exception e) {
        		// ignore
        	}
        }
        setApplication(null);
     }

    /**
     * Activates Excel to be visible by setting ComIApplication.setVisible to true. If the method fails an
     * {@link java.lang.IllegalArgumentException} exception is thrown.
     */
    @Override
    public void showApplication() {
        try {
            getApplication().setVisible(true);
        } catch (COMException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** 
	 * 
	 * Given a three-part clipboard string with information about the reference source,
	 * returns the name of the referenced range.
	 * 
	 * @return a reference inside OptimaPro.
	 * @throws IllegalArgumentException if input string itself is of illegal format
	 */
    @Override
    public String getClipboardFieldName(String[] refParts) {
        checkWorkbook();
        if (refParts == null || refParts.length != 3 || !getClipboardName().equals(refParts[0])) {
        	throw new IllegalArgumentException("Invalid clipboard link"); 
        }
        // Clipboard links arrive in R1C1 form. For the parts ["Excel", "[Book1.xlsx]Sheet1",
        // "R3C2"] this gives sheet Sheet1, row 3 and column 2 (B), so the reference is
        // Sheet1!$B$3. Without a ']' the whole second part is taken as the sheet.
        String rangeLocation = refParts[1].substring(refParts[1].indexOf("]") + 1);
        String row = refParts[2].substring(1, refParts[2].indexOf("C"));
        int colNum = Integer.parseInt(refParts[2].substring(refParts[2].indexOf("C") + 1));
        // CellReference counts columns from 0, while R1C1 counts them from 1.
        String col = CellReference.convertNumToColString(colNum - 1);

        String rangeRef = rangeLocation + "!$" + col + "$" + row;
        try {
        	ComIRange range = getRange(rangeRef);
			return range.getName().getName();
		} catch (COMException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public String getClipboardFileName(String clipboardString) {
		// Only works if clipboard contains field name information.
		String workbookName = clipboardString == null || clipboardString.indexOf("]") < 0 ? null : clipboardString.substring(0, clipboardString.indexOf("]")).replaceAll("\\[", "");
		if (workbookName == null) {
			throw new IllegalArgumentException("Invalid clipboard link"); 
		}
		return workbookName;
	}

    /**
     * Runs the specified embedded macro.
     *
     * @param macro Embedded macro to run
     */
    @Override
    public void run(String macro) {
        try {
        	// Macro failures are logged and not rethrown.
        	getApplication().Run(macro);
        } catch (COMException e) {
            LoggingUtil.getLog().error("", e);
        }
    }

    @Override
    public void openWorkbook(String workbookName) {
    	// Always refresh caches on open.
    	rangesCache.clear();
    	rangesNames = null;
    	activeSheet = null;
        try {
            // This monitor is shared with checkWorkbook, which may call back into this method
            // while holding it. Java monitors are reentrant, so this does not block.
            synchronized(this) {
                checkApp(true);

                try {                    
                    ranges = new HashMap<>();
                    rangesNames = null;

                    var modelURL = workbookName.toLowerCase();

                    var workbooksCount = getWorkbooks().getCount();

                    // The active workbook is tried first, then every book in the 1-based COM
                    // collection. Excel opens the file only if none of them matches.
                    if (workbooksCount > 0) {
                        if(useBook(getActiveWorkbook(), modelURL)){
                            return;
                        }
                        for (var i = 1; i <= workbooksCount; ++i) {
                            if(useBook(getWorkbooks().Item(i), modelURL)){
                                return;
                            }
                        }
                    }

                    // If it wasn't found above, open the model.
                    var workbook = getWorkbooks().Open(workbookName);

                    useBook(workbook, modelURL);
                } catch (COMException comException) {
                	// assume app is in a bad state and throw it away. it will be reconstructed on next call if necessary
                	quitApplication();
                    throw comException;
                }
            }
        } catch (Exception e) {
            throw new WrappedException("Unable to open workbook " + workbookName + ". Check the links preferences to confirm the location of the correct source spreadsheet. Files may have been moved or new files been installed.", e);
        }
    }

    private boolean useBook(ComIWorkbook book, String name) {

        var workbookName = "";
        try{
            workbookName = book.getFullName().toLowerCase();
        }catch(COMException exception){
            //swallow
        }

        // Both sides are lowercased, so matching ignores case. A book matches on its full path, on
        // a path suffix, or when its absolute path is contained in the requested one. An unsaved
        // book's short name, or the empty name of a book that cannot be read, does not match so.
        if (workbookName.equals(name) || workbookName.endsWith(name) || new File(workbookName).isAbsolute() && new File(name).getPath().contains(new File (workbookName).getPath())) {
            this.workbook = book;
            this.sheet = getActiveSheet();
            this.workbookName = workbookName;
            return true;
        }else return false;
    }

    @Override
    public File defaultOpenFile(String filename) {
    	File f = new File(filename);
    	try {
    		 new ExcelWriter(f).openInExcel();
		} catch (IOException e) {
            LoggingUtil.getLog().error("", e);
		}
        return f;
    }

    /**
     * Selects the workbook with the specified name to be dynamic link "active" workbook.
     *
     * @param workbookName Name of workbook to select
     * @return true if successful in finding and selecting the workbook
     * @throws Exception if the workbook cannot be selected
     */
    @Override
    public boolean selectWorkbook(String workbookName) throws Exception {
        try {
            // Make sure the application is ok
            if (!appOk(false))
                throw new Exception("excel_app_not_ok");

            // Ranges and names are cached per workbook, so they are dropped on every selection.
            rangesCache.clear();
            rangesNames = null;
            ranges = new HashMap<>();

            // If name not defined, just make the active workbook the workbook
            if (workbookName == null) {
                // With no name, the active workbook and its active sheet become current.
                workbook = getActiveWorkbook();
                sheet = workbook.getActiveSheet();

                return true;
            }

            try {
                ComIWorkbooks workbooks = getWorkbooks();

                long count = workbooks.getCount();

                this.workbook = null;
                for (int i=1; i <= count; i++) {
                    ComIWorkbook w = workbooks.Item(i);
                    String name = w.getName();
                    // This matches the short workbook name ignoring case. openWorkbook instead
                    // compares lowercased full paths.
                    if (name != null && name.equalsIgnoreCase(workbookName)) {
                    	this.workbook = w;
                        break;
                    }
                }
                if (this.workbook == null)
                    throw new IllegalArgumentException("Workbook not found: " + workbookName);

                // Get the active sheet of this workbook
                sheet = this.workbook.getActiveSheet();
                return true;
            } catch (Exception e) {
                // If no such workbook, default to active workbook
                this.workbook = getActiveWorkbook();
                return false;
            }
        } catch(Exception e) {
            // The original cause is not attached.
            throw new Exception(workbookName == null ? "Can't select active workbook" : "Can't select workbook "+workbookName);
        }
    }

    /**
     *
     * @return true if Excel application is ok, otherwise false
     */
    private boolean appOk(boolean checkVisible) {
        if (checkVisible) {
            if (applicationOk) {
                try {
                    // Any failure while probing visibility marks the application unusable. When
                    // applicationOk is already false, nothing is probed.
                    if (!application.getVisible())
                        application.setVisible(true);
                }
                catch (Exception e) {
                    applicationOk = false;
                }
            }
        }
        return applicationOk;
    }

    /**
     *
     * @return maximum number of spreadsheet columns in Excel, which is 16384
     */
    @Override
    public int maxColumns() {
        return 16384;
    }

    /**
     *
     * @param forceRefresh if true refresh list of names
     * @return list of names defined in the Excel workbook that refer to ranges
     */
    @Override
    public List<String> getAllRangesNames(boolean forceRefresh) {
        // The cached list is the same instance callers received. On refresh it is replaced, not
        // cleared.
        if (!forceRefresh && rangesNames != null)
            return rangesNames;

        try {
			checkWorkbook();

			if (workbook != null) {
				rangesNames = new ArrayList<>();
				Names names = workbook.getNames();
				int count = names.getCount();

				for (int i = 1; i <= count; i++) {
					Name name = names.Item(i);
					try {
						// Called only to see whether it throws.
						name.getRefersToRange();
					} catch (COMException ce) {
						// Names that do not refer to a range are skipped.
						continue;
					}
					rangesNames.add(name.getName());
				}
				return rangesNames;
			}
		} catch (COMException e) {
			throw new IllegalArgumentException(e);
		}

        // Reached only when there is still no workbook after checkWorkbook.
        return Collections.emptyList();
    }

    /**
     * If name is a spreadsheet cell address (e.g. A1) or matches a defined Excel name that is a range
     * (or can be converted into one via Excel) return the contents of that range
     * as a string. Otherwise an exception is raised.
     *
     * @param A1Style Name that refers to Excel object or address (e.g. A1)
     * @return formula of the range
     */
    @Override
    public String getCellText(String A1Style) {
        checkWorkbook();
        try {
            return getRange(A1Style).getFormula();
        } catch (COMException e) {
        	throw new IllegalArgumentException(e);
        }
    }

    /**
     * If name is a spreadsheet cell address (e.g. A1) or matches a defined Excel name that is a range
     * (or can be converted into one via Excel) return the contents of that range
     * as a double. Otherwise an exception is raised.
     *
     * @return Numeric value associated with name or address
     * @throws IllegalArgumentException if name is not a cell address or numeric Excel value associated with the name
     */
    @Override
    public double getCellValue(String A1Style) {
    	// Item(1, 1) is the top-left cell of the range.
    	return getCellValueOffset(A1Style, 1, 1);
    }

    @Override
	public double getCellValueOffset(String A1Style, int rowOffset, int colOffset) {
        checkWorkbook();
        try {
            // The ranges map is separate from rangesCache. Its entries are never probed for
            // staleness, and only openWorkbook and selectWorkbook replace the map. Offsets are
            // 1-based from the top-left cell.
            ComIRange range = getRanges().get(A1Style);
            if (range == null) {
                range = getRange(A1Style);
                getRanges().put(A1Style, range);
            }

            return getItemValue(range, A1Style, rowOffset, colOffset);
        } catch (COMException e) {
            throw new IllegalArgumentException(e);
        } catch (ClassCastException e) {
            // The range name is added to the message; the ClassCastException is not kept as the
            // cause.
            throw new RuntimeException(NLS.bind("Error in range {0}: {1}", A1Style, e.getMessage()));
        }
    }

    /**
     * @param range
     * @throws COMException
     */
    private static double getItemValue(ComIRange range, String A1Style, int i, int j) throws COMException {
        // Numbers arrive as Double, currency-formatted cells as CURRENCY and Excel error values as
        // SCODE.
        Object v = range.getItem(i, j).getValue();
        if (v instanceof Double) {
            return (Double)v;
        }
        else if (v instanceof OaIdl.CURRENCY) {
            OaIdl.CURRENCY c = (OaIdl.CURRENCY)v;
            // OLE CURRENCY is a 64-bit integer scaled by 10,000, so an int64 of 123450 becomes
            // 12.345.
            return c.int64.doubleValue()/10000.0;
        }
        else if (v instanceof WinDef.SCODE) {
            WinDef.SCODE s = (WinDef.SCODE)v;
            String message = "Cannot calculate \"{0}{1}\": Error {2} ({3})";
			// Coordinates are appended unless this is the top-left cell of a named range. "Cost"
			// at (1,1) reads Cost, and at (2,3) it reads Cost[2,3]. An empty name always shows the
			// coordinates.
			String rangeName = A1Style.isEmpty() || i != 1 || j != 1 ? ("[" + i + "," + j + "]") : "";
            throw new RuntimeException(MessageFormat.format(message, A1Style, rangeName, s.longValue(), s));
        }
        else {
            throw new UnsupportedOperationException("Type unsupported: "+(v == null ? "empty" : v.getClass()));
        }
    }

    /**
     * If name is a spreadsheet cell address (e.g. A1) or matches a defined Excel name that is a range
     * (or can be converted into one via Excel) return the contents of that range
     * as an double array. Otherwise an exception is raised.
     *
     * @return 2-dimensional array of cell values
     * @throws IllegalArgumentException if name is not a cell address or numeric Excel value associated with the name
     */
    @Override
    public double[][] getCellValues(String A1Style) {
        checkWorkbook();
        try {
            ComIRange range = getRange(A1Style);

            var rows = range.getRows().getCount();
            var columns = range.getColumns().getCount();

            // The array follows the shape of the range. COM items are 1-based, hence i+1 and j+1.
            double[][] values = new double[rows][columns];

            for (var i=0; i< rows; i++) {
                for (var j=0; j<columns; j++) {
                    values[i][j] = getItemValue(range, A1Style, i+1, j+1);
                }
            }

            return values;
        } catch (COMException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            LoggingUtil.getLog().error("", e);
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * If name is a spreadsheet cell address (e.g. A1) or matches a defined Excel name that is a range
     * (or can be converted into one via Excel) set the contents of that range
     * such that the value is the specified text. Otherwise an exception is raised.
     *
     * @param A1Style Name of Excel range or address (e.g. A1) to set
     * @param value Value to set asociated with name or address
     * @return true if successful in settin the cell value
     * @throws IllegalArgumentException if name is not a cell address or numeric Excel value associated with the name
     */
    @Override
    public boolean setCellText(String A1Style, String value) {
        checkWorkbook();
        try {
            // Excel treats text starting with '=' as a formula.
            getRange(A1Style).setFormula(value);
            return true;
        } catch (COMException e) {
        	throw new IllegalArgumentException(e);
        }
    }

    @Override
    public boolean setCellText(int row, int column, String value) {
    	return setCellText(makeSpreadsheetCellReference(row, column, false), value);
    }

	@Override
	public boolean setCellTextOffset(String name, int row, int column, String value) {
    	// Not supported.
    	return false;
	}

    @Override
    public String intToSpreadsheetColumnReference(int value) {
        int maxColumns = maxColumns();
        // Columns are 1-based and limited to maxColumns(). CellReference is 0-based, so 28 maps to
        // "AB".
        if (value >= 1 && value <= maxColumns)
            return CellReference.convertNumToColString(value - 1);
        else
            throw new IllegalArgumentException("Bad Excel column number: "+value);
    }

    @Override
    public int spreadsheetColumnReferenceToInt(String columnReference) {
        if (columnReference.length() < 1) {
            throw new IllegalArgumentException("Bad excel cell column: "+columnReference);
        }

        columnReference = columnReference.toUpperCase();
        int result = 0;
        // Letters are read as bijective base-26 digits with A=1, so "AB" gives 1*26 + 2 = 28.
        // Lowercase is accepted; any other character throws.
        for (var i = 0; i < columnReference.length(); i++) {
            var letter = columnReference.charAt(i);
            if ('A' <= letter && letter <= 'Z') {
                int position = letter - 'A' + 1;
                result *= 'Z' - 'A' + 1;
                result += position;
            }
            else {
                throw new IllegalArgumentException("Bad Excel cell column: "+columnReference);
            }
        }

        return result;
    }

    @Override
    public String makeSpreadsheetCellReference(int rowNumber, int columnNumber, boolean isAbsolute) {
        // Row 5 and column 28 give "$AB$5" when absolute and "AB5" otherwise. The row is not
        // range-checked.
        return String.format(isAbsolute ? "$%s$%d" : "%s%d", intToSpreadsheetColumnReference(columnNumber), rowNumber);
    }

    /**
     * Sets the contents of the cell associated with name
     *
     * @param A1Style Name of cell or address to set
     * @param value Numeric value to set the cell to
     * @return true if successful in getting and setting the value, else false
     * @throws IllegalArgumentException if name is not a cell address or numeric Excel value associated with the name
     */
    @Override
    public boolean setCellValue(String A1Style, double value) {
        checkWorkbook();
        try {
            // Only a COMException from the write triggers the single retry after 300 ms. A name
            // getRange cannot resolve propagates at once.
            getRange(A1Style).setValue(value);
        } catch (COMException e) {
        	// Retry once after a short pause.
        	try {
        		Thread.sleep(300);
                getRange(A1Style).setValue(value);
			} catch (Exception e1) {
	        	throw new IllegalArgumentException(e1);
			}
        }
        // Every path that does not throw returns true.
        return true;
    }

    @Override
    public boolean setCellValue(int row, int column, double value) {
    	return setCellValue(makeSpreadsheetCellReference(row, column, false), value);
    }

    /**
     * @throws Exception if the application is not available and start is false
     */
    private void checkApp(boolean start) throws Exception {
        boolean ok = false;
        if (getApplication() != null) {
            try {
                // A hidden application is shown again. When starting is allowed, the add-ins are
                // also reloaded.
                if (!getApplication().getVisible()) {
                    getApplication().setVisible(true);
                	if (start) {
                		loadAddinsCarefully();
                	}
                }

            	// check workbooks
                if (workbook != null) {
                	// This call is made only so that it throws if the workbook is gone.
                	workbook.getNames();
                }
                ok = true;
            } catch (COMException e) {
            	// excel is no longer here
            	ok = false;
            	// References tied to the dead instance are dropped so getActiveWorkbook fetches
            	// afresh.
            	activeWorkbook = null;
            	workbook = null;
            }
        }

        if (!ok) {
            if (start)
                startApplication(true);
            else
                throw new Exception("Excel application not started");
        }
    }

	/**
	 * Reinstalls the tpaddin.xla add-in if it is present.
	 */
	private void loadAddinsCarefully() {
		try {
			if (getApplication() != null) {
				AddIns addIns = application.getAddIns();
				int count = addIns.getCount();
				for (int i = 1; i <= count; i++) {
					AddIn addIn = addIns.Item(i);
					String fname;
					try {
						fname = addIn.getName();
						if (fname.contains("tpaddin.xla")) {
							// Toggling Installed off and on reloads the add-in. Only the first
							// add-in whose name contains tpaddin.xla is reloaded.
							addIn.setInstalled(false);
							addIn.setInstalled(true);
							break;
						}
					} catch (COMException e) {
						// skip this add-in
					}
				}
			}
		}
		catch (COMException x) {
			throw new IllegalArgumentException(x);
		} catch (Exception e) {
			LoggingUtil.getLog().error("", e);
			throw new IllegalArgumentException(e);
		}
	}

    private void checkWorkbook() {
        // Any failure counts here, including a null workbook or one Excel has closed. Each leads
        // to a reopen by the last known name.
        synchronized(this) {
            try {
                // Make sure local application object is ok
                checkApp(false);
                // Throws if the workbook is in a bad state.
                workbook.getCreator();
            } catch (Exception e) {
                String workbookName = this.workbookName;
                // The name is cleared first and useBook sets it again on success, so a failed
                // reopen leaves it null. With no earlier open the name is null, and the reopen
                // ends in a WrappedException.
                this.workbookName = null;
                openWorkbook(workbookName);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void exportTextReport(TextReport aTextReport, File aReportFile, String loincID, String modelTypeString,
            String modelName) throws Exception {
        // ExcelWriter writes the report to aReportFile. The COM application and the current
        // workbook are not used.
        ExcelWriter writer = new ExcelWriter(aReportFile);
        writer.writeTextReport(aTextReport, loincID, modelName);
        writer.store();
    }

	private ComIRange getRange(String name) throws IllegalArgumentException {
		// this does caching: rangesCache
		if (rangesCache.containsKey(name)) {
			ComIRange range = rangesCache.get(name);
			// Where there is a stale element should be a com exception.
			try {
				// Any COM call on a released range throws, so getCount() serves as the liveness
				// probe.
				range.getCount();
				// seems valid
				return range;
			} catch (COMException x) {
				// it's stale. Remove it and add a new one
				rangesCache.remove(name);
			}
		}
        try {
			// The current sheet resolves both plain addresses and workbook names. Only this path
			// stores the result in rangesCache; fallback results are resolved again on every call.
			ComIRange usingSheet = sheet.getRange(name);
			rangesCache.put(name, usingSheet);
            return usingSheet;
        }
        catch (COMException x) {
            try {
                if (name != null) {
                    // A '$' marks an absolute reference, optionally prefixed by a sheet name and
                    // '!'. The sheet name must match exactly, including case.
                    if (name.indexOf('$') >= 0) {
                        ComIWorksheets worksheets = workbook.getWorksheets();

                        String range = name;
                        ComIWorksheet s = null;

                        // Search in defined sheet
                        if (name.indexOf('!') > 0) {
                            String[] tokens = name.split("!");
                            range = tokens[1];

                            long count = worksheets.getCount();
                            for (int i = 1; i <= count; i++) {
                                ComIWorksheet sheet = worksheets.Item(i);
                                if (tokens[0].equals(sheet.getName())) {
                                    s = sheet;
                                    break;
                                }
                            }
                        }
                        else {
                        	s = sheet;
                        }

                        if (s == null) {
                            throw new IllegalArgumentException("Sheet not found");
                        }
                        else {
                            return s.getRange(range);
                        }
                    }
                    else {
                        // Without '$' the name must be one of the workbook's range names, taken
                        // from the cached list.
                        List<String> rangesNames = getAllRangesNames(false);
                        if (rangesNames != null && rangesNames.contains(name)) {
                            return workbook.getNames().Item(name).getRefersToRange();
                        } else {
                            throw new IllegalArgumentException("Field not found: " + name);
                        }
                    }
                }
            } catch (COMException e) {
            	throw new IllegalArgumentException("Excel error", e);
            }

            // Reached only when name is null.
            throw new IllegalArgumentException("Field not found: "+name);
        }
    }

    /**
     * @return the ranges
     */
    private Map<String, ComIRange> getRanges() {
        return ranges;
    }

    /**
     * @return active workbook in the Excel application
     */
    private ComIWorkbook getActiveWorkbook() {
        // Once a workbook is current, it serves as the active one. The value stays cached until
        // setApplication(null) or a failed checkApp clears it. A COM failure is logged and yields
        // null.
        if (activeWorkbook == null) {
        	if (workbook == null) {
                try {
                    activeWorkbook = application.getActiveWorkbook();
                }
                catch (COMException e) {
                    LoggingUtil.getLog().error("", e);
                }
            } else {
            	// use the current workbook
            	activeWorkbook = workbook;
            }
        }

        return activeWorkbook;
    }

    /**
     * @param nApplication the application to set
     */
    private void setApplication(ComIApplication nApplication) {
        application = nApplication;

        // Clearing the application also clears everything fetched from it, so the getters rebuild
        // from the next instance.
        if (nApplication == null) {
            activeWorkbook = null;
            workbooks = null;
            workbook = null;
            activeSheet = null;
        }
    }

    /**
     * @return the application
     */
    private ComIApplication getApplication() {
        return application;
    }


    /**
     * @return the workbooks pertaining to the Excel application
     */
    private ComIWorkbooks getWorkbooks() {
        // This is a cached collection. A COM failure is logged and leaves it null.
        if (workbooks == null) {
            try {
                workbooks = getApplication().getWorkbooks();
            } catch (COMException e) {
                LoggingUtil.getLog().error("", e);
            }
        }

        return workbooks;
    }

    private ComIWorksheet getActiveSheet() {
        // Cached after the first successful lookup until the next openWorkbook. A COM failure is
        // logged and yields null.
        if (activeSheet == null) {
            try {
                activeSheet = workbook.getActiveSheet();
            } catch (COMException e) {
                LoggingUtil.getLog().error("", e);
            }
        }

        return activeSheet;
    }
}
