package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.properties.PropData;

/**
 * Placement of one property, frame or group inside an edit layout: row and column, group number,
 * visibility mask and the formulas that disable or hide it.
 */
public class XonePropData extends PropData {
    private final int nRow;
    private final int nColumn;
    private final int nGroup;
    private final int nTab;
    private int nVisibility;
    private boolean bHorizontalLayout;
    private IFormulaParser disableEdit;
    private IFormulaParser disableVisible;

    public XonePropData(String sPropName, String sPropTitle, int nRow, int nColumn) {
        this(sPropName, sPropTitle, nRow, nColumn, 0, 0);
    }

    public XonePropData(String sPropName, String sPropTitle, int nRow, int nColumn, int nGroup, int nTab) {
        super(sPropName, sPropTitle);
        this.nRow = nRow;
        this.nColumn = nColumn;
        this.nGroup = nGroup;
        this.nTab = nTab;
    }

    public int getRow() {
        return nRow;
    }

    public int getColumn() {
        return nColumn;
    }

    public int getGroup() {
        return nGroup;
    }

    public int getTab() {
        return nTab;
    }

    public int getVisibility() {
        return nVisibility;
    }

    public void setVisibility(int nVisibility) {
        this.nVisibility = nVisibility;
    }

    public boolean isHorizontalLayout() {
        return bHorizontalLayout;
    }

    public void setHorizontalLayout(boolean bHorizontalLayout) {
        this.bHorizontalLayout = bHorizontalLayout;
    }

    public IFormulaParser getDisableEdit() {
        return disableEdit;
    }

    public void setDisableEdit(IFormulaParser disableEdit) {
        this.disableEdit = disableEdit;
    }

    public IFormulaParser getDisableVisible() {
        return disableVisible;
    }

    public void setDisableVisible(IFormulaParser disableVisible) {
        this.disableVisible = disableVisible;
    }
}
