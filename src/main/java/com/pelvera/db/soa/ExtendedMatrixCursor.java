package com.pelvera.db.soa;

import android.database.MatrixCursor;

import java.util.ArrayList;

/**
 * A MatrixCursor that also hands out the original value objects of the current row, so nested
 * results (SoapPrimitive, SOAResultSet) come back as they were added.
 */
public class ExtendedMatrixCursor extends MatrixCursor {
    private final ArrayList<Object[]> lstRows = new ArrayList<Object[]>();

    public ExtendedMatrixCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public void addRow(Object[] columnValues) {
        super.addRow(columnValues);
        lstRows.add(columnValues.clone());
    }

    /**
     * The value object at the column of the current row; null outside the rows or the columns.
     */
    public Object get(int nColumn) {
        int nPosition = getPosition();
        if (nPosition < 0 || nPosition >= lstRows.size()) {
            return null;
        }
        Object[] row = lstRows.get(nPosition);
        if (nColumn < 0 || nColumn >= row.length) {
            return null;
        }
        return row[nColumn];
    }
}
