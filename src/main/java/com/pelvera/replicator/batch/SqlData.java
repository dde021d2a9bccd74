/*
 * Wraps a SqlParser built from one SQL text and keeps per-statement bookkeeping next to it: ids,
 * batch number, priority, a result code and text, string and calendar timestamps, several flags
 * and a field-mapping table. The table name, row id, field list, SQL type and regenerated SQL all
 * come from the parser on each call. They therefore reflect whatever ParseSqlString,
 * NormalizeSqlSentence or StripSqlFields last left in the parser. The other fields are plain
 * values that callers set and read back. There is no synchronization.
 */
package com.pelvera.replicator.batch;

import com.pelvera.android.sqlparser.SqlParser;
import com.pelvera.replicator.utils.RplUtils;

import java.util.Calendar;
import java.util.Hashtable;

public class SqlData 
{
	private SqlParser m_parser;
	private boolean m_bHasTimestamp;
	private boolean m_bIsDmid;
	private boolean m_bSendHst;
	private boolean m_bBrokenLinks;
	private boolean m_bConditionalMid;
	private int m_nDmidPr;
	private int m_nBatch;
	private int m_nRecordId;
	private String m_strCmdResult;
	private String m_strTimestamp;
	private String m_strOperId;
	private int m_nPriorityMap;
	private Calendar m_dtTimestamp;
	private int m_nLastDmId;
	private int m_nLastId;
	private int m_nDmId;
	private int m_nCmdResult;
	private int m_nMidFrom;
	private String m_strExcludedFields;
	private final Hashtable<String, String> m_lstMappings;
		
	/**
	 * Only the parser, the mapping table and the result code are set here. Every other field keeps
	 * its Java default until a setter runs: false for flags, 0 for ints and null for strings and
	 * the calendar.
	 */
	public SqlData(String strSql)
	{
		m_parser=new SqlParser(strSql);			
		m_lstMappings=new Hashtable<String, String>();
		m_nCmdResult=0;
	}			
	
	public SqlParser getParser() 
	{
		return m_parser;
	}
	
	public boolean getHasTimestamp()
	{
		return m_bHasTimestamp;
	}

	public Calendar getRcvTimestamp() 
	{
		return m_dtTimestamp;
	}
	
	/**
	 * A null argument throws NullPointerException on getTime() after the field has already been
	 * assigned. The has-timestamp flag is only ever raised; nothing in this class sets it back to
	 * false, so a later date at or before RplUtils.FIRST_DATE leaves it true.
	 */
	public void setRcvTimestamp(Calendar dtTimestamp) 
	{
		this.m_dtTimestamp = dtTimestamp;
		
		if(dtTimestamp.getTime().compareTo(RplUtils.FIRST_DATE) > 0) //only set if is a valid date.
			m_bHasTimestamp=true;
	}
	
	public String getRowIdFieldName()
	{
		return m_parser.GetRowIdFieldName();
	}
	
	public void setRowIdFieldName(String strRowId)
	{
		m_parser.SetRowIdFieldName(strRowId);
	}	

	public int getLastId() {
		return m_nLastId;
	}

	public void setLastId(int nLastId) {
		this.m_nLastId = nLastId;
	}
	
	public int getLastDmId() {
		return m_nLastDmId;
	}

	public void setLastDmId(int nLastDmid) {
		this.m_nLastDmId = nLastDmid;
	}

	public int getCmdResult() {
		return m_nCmdResult;
	}

	public void setCmdResult(int nCmdResult) {
		this.m_nCmdResult = nCmdResult;
	}

	public String getCmdResultDsc()
	{
		return m_strCmdResult;
	}

	public void setCmdResultDsc(String strCmdResultDsc)
	{
		m_strCmdResult = strCmdResultDsc;
	}

	public String getOperId()
	{
		return m_strOperId;
	}

	public void setOperId(String strOperId)
	{
		m_strOperId = strOperId;
	}	

	public String getTimestamp()
	{
		return m_strTimestamp;
	}

	public void setTimestamp(String strTimestamp) 
	{
		this.m_strTimestamp=strTimestamp;
	}
  
	public int getRecordId()
	{
		return m_nRecordId;
	}

	public void setRecordId(int nRecordId) 
	{
		this.m_nRecordId=nRecordId;
	}
	
	public int getPriorityMap()
	{
		return m_nPriorityMap;
	}

	public void setPriorityMap(int nValue) 
	{
		this.m_nPriorityMap=nValue;
	}
	
	public boolean getIsDmId()
	{
		return m_bIsDmid;
	}

	public void setIsDmId(boolean bValue) 
	{
		this.m_bIsDmid=bValue;
	}
	
	public int getDmIdPr()
	{
		return m_nDmidPr;
	}

	public void setDmIdPr(int nValue) 
	{
		this.m_nDmidPr=nValue;
	}
	
	/**
	 * Returns the live table rather than a copy, so the caller's changes show up in this object.
	 */
	public Hashtable<String, String> getMappings()
	{
		return m_lstMappings;
	}


	/**
	 * Copies the entries into the existing final table. Because clear runs first, passing the
	 * table returned by getMappings leaves it empty. A Hashtable rejects null keys and values, so
	 * such entries throw during putAll.
	 */
	public void setMappings(Hashtable<String, String> lstNewMappings)
	{
		m_lstMappings.clear();
		m_lstMappings.putAll(lstNewMappings);
	}


	public int getBatch()
	{
		return m_nBatch;
	}

	public void setBatch(int nBatch) 
	{
		this.m_nBatch=nBatch;
	}	
	
	public String getRowId()
	{
		return m_parser.GetRowId();		
	}		
	
	public boolean getSendHistory()
	{
		return m_bSendHst;
	}

	public void setSendHistory(boolean bSendHst) 
	{
		this.m_bSendHst=bSendHst;
	}	
	
	/**
	 * True when the parser currently holds at least one field. The result can change after any
	 * call that re-parses or strips fields.
	 */
	public boolean getHasFields()
	{
		return(m_parser.GetFields().size() > 0);
	}
	
	public int getSqlType()
	{
		return m_parser.GetSqlType();
	}

	public int getMidFrom() {
		return m_nMidFrom;
	}

	public void setMidFrom(int nMidFrom) {
		this.m_nMidFrom = nMidFrom;
	}
	
	public String getTableName()
	{
		return m_parser.GetTableName();
	}

	public int getDmId()
	{
		return m_nDmId;		
	}
	
	public void setDmId(int nDmId)
	{
		m_nDmId=nDmId;
	}

	public boolean getBrokenLinks() {
		return m_bBrokenLinks;
	}

	public void setBrokenLinks(boolean bBrokenLinks) {
		this.m_bBrokenLinks = bBrokenLinks;
	}

	public String getExcludedFields() {
		return m_strExcludedFields;
	}

	public void setExcludedFields(String strExcludedFields) {
		this.m_strExcludedFields = strExcludedFields;
	}
	
	public boolean getConditionalMid()
	{
		return m_bConditionalMid;
	}

	public void setConditionalMid(boolean bConditionalMap)  
	{
		this.m_bConditionalMid=bConditionalMap;
	}	
	
	/**
	 * Sets the code and the description together, where setCmdResult and setCmdResultDsc each set
	 * only one.
	 */
	public void SetErrorData(int cmdResult, String cmdResultText)
	{
		m_nCmdResult=cmdResult;
		m_strCmdResult=cmdResultText;
	}

	/**
	 * Shorthand for normalizing with the flag set to true.
	 */
	public boolean NormalizeSqlSentence()
	{
		return NormalizeSqlSentence(true);
	}

	public boolean NormalizeSqlSentence(boolean bNormalize)
	{
		return m_parser.Normalize(bNormalize);
	}

	public String RegenerateSql()
	{				
		return m_parser.RegenerateSql();		
	}

	public int ParseSqlString(String strSql)
	{
		return m_parser.ParseSqlString(strSql);
	}

	public boolean FieldExists(String strFieldName) 
	{
		return this.m_parser.FieldExists(strFieldName);
	}

	public String GetFieldValue(String strFieldName)
	{	
		return this.m_parser.GetFieldValue(strFieldName);		
	}

	public int StripSqlFields(SqlParser sqlShadow, int nGlobalDepth) throws Exception
	{
		return this.m_parser.StripSqlFields(sqlShadow, nGlobalDepth);
	}
}
