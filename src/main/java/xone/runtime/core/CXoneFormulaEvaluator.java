package xone.runtime.core;

import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.XoneConnectionData;
import com.pelvera.interfaces.IXoneEvaluatorNotifier;

/**
 * Computes one field of an object in the background from the SQL of its "ext-formula" param and
 * hands the value to the notifier.
 */
public class CXoneFormulaEvaluator implements Runnable {
    private final XoneConnectionData m_conn;
    private final Object m_oRowId;
    private final String m_strField;
    private final String m_strFieldType;
    private final String m_strResultField;
    private final int m_nColumnType;
    private final String m_strSql;
    private final IXoneEvaluatorNotifier m_notifier;

    public CXoneFormulaEvaluator(XoneConnectionData conn, Object oRowId, String strField, String strFieldType,
                                 String strResultField, int nColumnType, String strSql, IXoneEvaluatorNotifier notifier) {
        m_conn = conn;
        m_oRowId = oRowId;
        m_strField = strField;
        m_strFieldType = strFieldType;
        m_strResultField = strResultField;
        m_nColumnType = nColumnType;
        m_strSql = strSql;
        m_notifier = notifier;
    }

    public String getFieldType() {
        return m_strFieldType;
    }

    /**
     * Reads the first row: the column named by the param's "field", else the first column. No row
     * gives null.
     */
    @Override
    public void run() {
        Object oValue = null;
        ResultSet rs = null;
        try {
            rs = m_conn.CreateRecordset(m_strSql);
            if (rs != null && rs.next()) {
                if (m_strResultField != null && m_strResultField.length() > 0)
                    oValue = rs.getValue(m_strResultField, m_nColumnType);
                else
                    oValue = rs.getValue(1, m_nColumnType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (m_notifier != null)
            m_notifier.FieldEvaluated(m_oRowId, m_strField, oValue);
    }
}
