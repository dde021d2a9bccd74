/*
 * Builds an in-memory map of field links between tables from the rows of table Rl, read through a
 * Connection. Initialize walks Rl by ascending ID, one query for the next ID and one for its row,
 * and reads the T1, F1, T2 and F2 columns. When asked, it checks each table.field pair with a
 * probe query, then records the pair in a TableMapping keyed by the lower-cased first table.
 * GetTableMapping reads that map afterwards, so it returns null for any table Initialize has not
 * yet mapped.
 */
package com.pelvera.replicator;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.Connection;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;
import com.pelvera.replicator.data.TableMapping;
import com.pelvera.replicator.utils.DataUtils;

import java.util.Hashtable;
import java.util.Locale;

import xone.utils.StringUtils;

public class SqlMapper 
{
	/**
	 * Column name used in the WHERE clause of the validation probe query.
	 */
	private final String m_strRowIdField;
	/**
	 * Keys are lower-cased table names, so lookups ignore case on the table side only.
	 */
	private final Hashtable<String, TableMapping> m_lstMappings;
	
	public SqlMapper(String strRowIdField) 
	{
		m_strRowIdField = strRowIdField;
		
		m_lstMappings = new Hashtable<String, TableMapping>();
	}

	/**
	 * Returns false only for a null connection and true once no higher ID is found; any bad row,
	 * failed query or failed validation is thrown instead.
	 */
	public boolean Initialize(Connection oConn, boolean bValidate) throws Exception
	{
		ResultSet rs = null;
		Exception oExc = null;
		
		long lNext, lId, lAux;
		String strTable1, strFld1, strTable2, strFld2;

	    lId = 0;

	    if (oConn == null) 
	        return false;
		
		// lAux holds the last ID visited and starts at 0, so rows with ID 0 or below are never
		// read.
		lAux = lId;

        // Recorre las filas de RL en orden de ID hasta que no quede ninguna mayor que la última leída
        while (true)
        {
        	try
            {
        		// MIN over no rows still yields one row, so the loop ends below only if the value
        		// read from it is not greater than lAux.
        		final String SQL = "SELECT MIN(ID) AS N FROM Rl WHERE ID >%d";
        		final String strSQL = String.format(Locale.US,SQL, lAux);
        		rs = oConn.executeQuery(strSQL);
        		if (rs == null)
        			throw new Exception("Command Error. Select in RL failed.");

        		if (rs.next()) 
        		{
	        		lNext = DataUtils.RsReadLong(rs, "N");
	        		rs.close();
	        		rs = null;
	        		
	        		// Example: after row 7, lAux is 7; a MIN of 9 fetches row 9, and a later MIN
	        		// not above 9 returns true.
	        		if (lNext <= lAux) 
	        			return true;
	        		else
	        		{
	        			final String STR_SQL = "SELECT * FROM Rl WHERE ID=%d";
		                final String strOtherSQL = String.format(Locale.US, STR_SQL, lNext);

		                rs = oConn.executeQuery(strOtherSQL);
		                if (rs == null)
		                    throw new Exception("Command Error. Select row in RL failed.");

		                // lAux moves forward before the row is read, so a row that disappears
		                // between the two queries is skipped rather than fetched again forever.
		                lAux = lNext;
		
		                if (rs.next())
		                {
		                    lId = DataUtils.RsReadLong(rs, "ID");
		
		                    strTable1 = DataUtils.RsReadString(rs, "T1");
		                    // Each of the four columns must be non-empty; the message carries the
		                    // row ID so the bad Rl entry can be found.
		                    if (StringUtils.IsEmptyString(strTable1))
		                    {
		                    	final String MSG = String.format(Locale.US, "Registro %d del RL. Falta T1.", lId);
		                    	rs.close();
		                    	rs = null;
		                    	throw new Exception(MSG);
		                    }

		                    strFld1 = DataUtils.RsReadString(rs, "F1");
		                    if (StringUtils.IsEmptyString(strFld1))
		                    {
		                    	final String MSG = String.format(Locale.US, "Registro %d del RL. Falta F1.", lId);
		                    	rs.close();
		                    	rs = null;
		                    	throw new Exception(MSG);
		                    }

		                    strTable2 = DataUtils.RsReadString(rs, "T2");
		                    if (StringUtils.IsEmptyString(strTable2))
		                    {
		                    	final String MSG = String.format(Locale.US,"Registro %d del RL. Falta T2.", lId);
		                    	rs.close();
		                    	rs = null;
		                    	throw new Exception(MSG);
		                    }

		                    strFld2 = DataUtils.RsReadString(rs, "F2");
		                    if (StringUtils.IsEmptyString(strFld2) )
		                    {
		                    	final String MSG = String.format(Locale.US, "Registro %d del RL. Falta F2.", lId);
		                    	rs.close();
		                    	rs = null;
		                    	throw new Exception(MSG);
		                    }

		                    // Nulling rs after closing keeps the finally block from closing it a
		                    // second time.
		                    rs.close();
		                    rs = null;

		                    if (bValidate)
		                    {
		                        if (IsTableFieldInvalid(oConn, strTable1, strFld1))
		                        {
		                        	final String MSG = String.format(Locale.US, "Registro %d del RL. La combinación %s.%s no es del todo correcta.", lId, strTable1, strFld1);
		                            throw new Exception(MSG);
		                        }
		                        
		                        if (IsTableFieldInvalid(oConn, strTable2, strFld2))
		                        {
		                        	final String MSG = String.format(Locale.US, "Registro %d del RL. La combinación %s.%s no es del todo correcta.", lId, strTable2, strFld2);
		                        	throw new Exception(MSG);
		                        }
		                    }
		
		                    // An empty string is passed as the fifth argument, whereas the
		                    // four-argument overload passes null.
		                    MapField(strTable1, strFld1, strTable2, strFld2, "");
		                }
		                else
		                	rs = null;
	        		}
        		}
        		else
        		{
        			rs.close();
        			rs = null;
        			return true;
        		}
            }
            catch (Exception e)
            {
            	// The exception is held so the finally block can close rs first; it is rethrown
            	// right after, which ends the loop.
            	oExc = e;
            }
        	finally
            {
            	// rs is still set here only when an exception left it open.
            	if (rs != null)
            	{
            		try
            		{
            			rs.close();
            		}
            		catch (SQLException e)
            		{
            			e.printStackTrace();
            		}
            	}
            }
        	
        	if (oExc != null)
        		throw oExc;
        }
	}

	/**
	 * Same as the five-argument form with null as the last value.
	 */
	private void MapField(String strTable1, String strField1, String strTable2, String strField2) throws Exception
	{
		MapField(strTable1, strField1, strTable2, strField2, null);
	}

    /**
     * Gets or creates the TableMapping for the lower-cased first table, then adds the link to it;
     * field and second table names are passed unchanged.
     */
    private void MapField(String strTable1, String strField1, String strTable2, String strField2, String strD1) throws Exception
    {
    	TableMapping llMappings;

    	try
    	{
    		final String KEY1 = strTable1.toLowerCase();

	        llMappings = m_lstMappings.get(KEY1);
	        if (llMappings == null)
	        {
	            llMappings = new TableMapping();
	            m_lstMappings.put(KEY1, llMappings);
	        }
	
	        llMappings.AddFieldMapping(strField1, strTable2, strField2, strD1);
    	}
    	catch (Exception oExc)
    	{
    		// Any failure, including a null table name, is rethrown with both ends of the link and
    		// the cause's message.
    		final String MSG = String.format("Error creando el mapeo para %s.%s ->%s.%s", strTable1, strField1, strTable2, strField2);
    		throw new Exception(MSG + " " + Utils.getThrowableMessage(oExc)); 
    	}
    }

    /**
     * Reports a pair invalid when the probe query throws or returns no result set; only whether
     * the statement runs matters, since the literal compared with the row-id column is not
     * expected to match a row.
     */
    private boolean IsTableFieldInvalid(Connection oConn, String strTable, String strFld)
    {
    	ResultSet rs = null;
    	try
    	{
    		final String SQL = "SELECT %s FROM %s WHERE %s='ROWID-PA-PROBAR'";
    		final String STR_SQL = String.format(SQL, strFld, strTable, m_strRowIdField);
    		rs = oConn.executeQuery(STR_SQL); 
    		
    		if (rs == null)
    			return true;

    		rs.close();
    		rs = null;
    		return false;
    	}
    	catch (Exception e)
    	{
    		return true;
    	}
    	finally 
    	{
   			if (rs != null)
  				try { 
  					rs.close(); 
  				} 
  				catch (SQLException e) 
  				{
  					e.printStackTrace();
  				}
		}
    }

	/**
	 * Lower-cases the name to match the keys MapField stores; a null name throws
	 * NullPointerException.
	 */
	public TableMapping GetTableMapping(String strTable)
    {
		final String KEY1 = strTable.toLowerCase();
		return m_lstMappings.get(KEY1);
    }

}
