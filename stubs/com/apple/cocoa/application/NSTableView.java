// Stands in for Cocoa's NSTableView: on reloadData it asks its data source for every cell, by method
// name as the bridge did, and prints the rows.
package com.apple.cocoa.application;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NSTableView {
    private final List<NSTableColumn> columns = new ArrayList<NSTableColumn>();
    private Object dataSource;

    public void addTableColumn(NSTableColumn column) {
        columns.add(column);
    }

    public void setDataSource(Object dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Cocoa's reloadData only schedules a redraw of the visible cells; this stub asks for every
     * cell at once and prints each row.
     */
    public void reloadData() {
        try {
            Class<?> source = dataSource.getClass();
            int rows = (Integer) source.getMethod("numberOfRowsInTableView", NSTableView.class).invoke(dataSource, this);
            Method cell = source.getMethod("tableViewObjectValueForLocation", NSTableView.class, NSTableColumn.class, int.class);
            System.out.println("table: " + rows + " rows");
            for (int row = 0; row < rows; row++) {
                StringBuilder line = new StringBuilder("row " + (row + 1) + ":");
                for (NSTableColumn column : columns) {
                    line.append("  ").append(cell.invoke(dataSource, this, column, row));
                }
                System.out.println(line);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
