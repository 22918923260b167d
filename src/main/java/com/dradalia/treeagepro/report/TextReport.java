package com.dradalia.treeagepro.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A report of text: a title and rows of text cells.
 */
public class TextReport {

    private final String title;
    private final List<List<String>> rows = new ArrayList<>();

    public TextReport(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Adds a row to the end of the report.
     *
     * @param cells the row's cells, one a column
     */
    public void addRow(String... cells) {
        rows.add(Arrays.asList(cells));
    }

    public List<List<String>> getRows() {
        return rows;
    }
}
