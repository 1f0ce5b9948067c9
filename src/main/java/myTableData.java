import com.apple.cocoa.application.NSTableColumn;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.foundation.NSMutableArray;

public class myTableData {
    private NSMutableArray column1Array;
    private NSMutableArray column2Array;
    private NSMutableArray column3Array;


    public myTableData() {
        super();
        column1Array = new NSMutableArray();
        column2Array = new NSMutableArray();
        column3Array = new NSMutableArray();

    }

    /** Returns aTableView's numberOfRows. */
    public int numberOfRowsInTableView(NSTableView tv) {
        // Only column1Array is counted, which works because addRow and delete always change all
        // three arrays together and keep their lengths equal.
        return column1Array.count();
    }


    /** NSTableView data source method - returns table cell values.
    // How this works is determined by the NSTableColumn identifier value,
    // as set in InterfaceBuilder (just select a column and type into
    // the attribute inspector).
    **/
    public synchronized Object tableViewObjectValueForLocation(NSTableView tv, NSTableColumn tc, int row) {
        try {
            // The comparison is exact, so case and spacing must match.
            if (tc.identifier().toString().equals("Column 1")) {
                return column1Array.objectAtIndex(row);
            } else if (tc.identifier().toString().equals("Column 2")) {
                return column2Array.objectAtIndex(row);
            } else if (tc.identifier().toString().equals("Column 3")) {
                return column3Array.objectAtIndex(row);
            } else
            return "Bad identifier (could be mislabeled in IB)";
        } catch (Exception e) {
            // A row outside 0..count-1, or a column with no identifier, throws above and shows
            // this text in the cell instead.
            return "Exception (could be unlabeled identifier in IB)";
        }
    }

    /** add row to data */
    public synchronized void addRow(String column1Value, String column2Value, String column3Value) {
        // Inserting at the current count appends, so each addRow call fills the same index in
        // every column.
        column1Array.insertObjectAtIndex(column1Value, column1Array.count());
        column2Array.insertObjectAtIndex(column2Value, column2Array.count());
        column3Array.insertObjectAtIndex(column3Value, column3Array.count());
    }

    /** clear all rows from data */
    public synchronized void delete() {
        column1Array = new NSMutableArray();
        column2Array = new NSMutableArray();
        column3Array = new NSMutableArray();
    }

}
