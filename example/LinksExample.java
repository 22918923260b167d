import com.dradalia.treeagepro.dlink.DynamicLinksProvider;
import com.dradalia.treeagepro.report.TextReport;

import java.io.File;
import java.util.Arrays;

/**
 * Does the loading application's part: starts Excel through the Excel provider, reads and writes
 * the links of a workbook, and exports a text report.
 *
 * Arguments: the workbook (default example/links.xlsx) and the report file (default
 * target/links-report.xlsx).
 */
public class LinksExample {

    public static void main(String[] args) throws Exception {
        String workbook = new File(args.length > 0 ? args[0] : "example/links.xlsx").getAbsolutePath();
        File report = new File(args.length > 1 ? args[1] : "target/links-report.xlsx");

        DynamicLinksProvider links = new com.dradalia.treeagepro.dlink.excel.DynamicLinksProvider();
        links.startApplication(false);
        links.openWorkbook(workbook);

        System.out.println("Range names: " + links.getAllRangesNames(true));
        System.out.println("Total = " + links.getCellValue("Total"));
        System.out.println("Costs = " + Arrays.deepToString(links.getCellValues("Costs")));

        links.setCellValue("B2", 1500);
        System.out.println("B2 := 1500, Total " + links.getCellText("Total") + " = " + links.getCellValue("Total"));

        TextReport text = new TextReport("Costs");
        text.addRow("Total", String.valueOf(links.getCellValue("Total")));
        text.addRow("Budget", String.valueOf(links.getCellValue("Budget")));
        links.exportTextReport(text, report, "LP-1", "cost model", "Links example");
        System.out.println("Report written to " + report);
        links.quitApplication();
    }
}
