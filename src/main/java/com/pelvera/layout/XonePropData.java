package com.pelvera.layout;

import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.properties.PropData;

/**
 * Placement of one property, frame or group inside an edit layout: row and column, group number,
 * visibility mask and the formulas that disable or hide it.
 */
public class XonePropData extends PropData {
    private final int m_nRow;
    private final int m_nColumn;
    private final int m_nGroup;
    private final int m_nTab;
    private int m_nVisibility;
    private boolean m_bHorizontalLayout;
    private IFormulaParser m_disableEdit;
    private IFormulaParser m_disableVisible;

    public XonePropData(String sPropName, String sPropTitle, int nRow, int nColumn) {
        this(sPropName, sPropTitle, nRow, nColumn, 0, 0);
    }

    public XonePropData(String sPropName, String sPropTitle, int nRow, int nColumn, int nGroup, int nTab) {
        super(sPropName, sPropTitle);
        m_nRow = nRow;
        m_nColumn = nColumn;
        m_nGroup = nGroup;
        m_nTab = nTab;
    }

    public int getRow() {
        return m_nRow;
    }

    public int getColumn() {
        return m_nColumn;
    }

    public int getGroup() {
        return m_nGroup;
    }

    public int getTab() {
        return m_nTab;
    }

    public int getVisibility() {
        return m_nVisibility;
    }

    public void setVisibility(int nVisibility) {
        m_nVisibility = nVisibility;
    }

    public boolean isHorizontalLayout() {
        return m_bHorizontalLayout;
    }

    public void setHorizontalLayout(boolean bHorizontalLayout) {
        m_bHorizontalLayout = bHorizontalLayout;
    }

    public IFormulaParser getDisableEdit() {
        return m_disableEdit;
    }

    public void setDisableEdit(IFormulaParser disableEdit) {
        m_disableEdit = disableEdit;
    }

    public IFormulaParser getDisableVisible() {
        return m_disableVisible;
    }

    public void setDisableVisible(IFormulaParser disableVisible) {
        m_disableVisible = disableVisible;
    }
}
