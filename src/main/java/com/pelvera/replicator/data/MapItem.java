/*
 * Holds a default table and field plus alternative table and field pairs keyed by condition text;
 * SetMappingData sends each new pair to the defaults or to the condition maps, and the getters
 * that take a condition read those maps.
 */
package com.pelvera.replicator.data;

import java.util.Hashtable;

import xone.utils.StringUtils;

public class MapItem {
	private final Hashtable<String, String> m_lstFields;
	private final Hashtable<String, String> m_lstTables;
	private String m_strField;
	private String m_strTable;
	private String m_strCondition;
	
	public MapItem(String strTable, String strField, String strCondition){
		m_strTable=strTable;
		m_strField=strField;
		m_strCondition =strCondition;
		m_lstFields=new Hashtable<String, String>();
		m_lstTables=new Hashtable<String, String>();
	}
	
	public String getConditionField(){
		return m_strCondition;
	}
	
	public void setConditionField(String value){
		m_strCondition=value;
	}
	
	public String getField(){
		return m_strField;
	}
	
	public String getField(String strCondition){
		return m_lstFields.get(strCondition);
	}
	
	public void setField(String value){
		m_strField=value;
	}
	
	public String getTable(){
		return m_strTable;
	}
	
	public String getTable(String strCondition){
		return m_lstTables.get(strCondition);
	}
	
	public void setTable(String value){
		m_strTable=value;
	}
	
	/**
	 * Only the table map is checked; SetMappingData fills both maps in the same step.
	 */
	public boolean HasConditions(){
		return m_lstTables.size()>0;
	}
	
	public void SetMappingData(String strTable,String strField,String strCondition){
		if(StringUtils.IsEmptyString(strCondition)){
			m_strTable=strTable;
			m_strField=strField;
		}
		else
		{
			// Hashtable rejects null values, so a non-empty condition with a null table or field
			// throws NullPointerException.
			m_lstTables.put(strCondition, strTable);
			m_lstFields.put(strCondition, strField);
			
			if(!strCondition.contains("=")){
				m_strCondition=strCondition;
			}
			else{
				// For example, TYPE=2 keeps TYPE as the condition field, while the full text
				// TYPE=2 stays the map key.
				m_strCondition=strCondition.split("=")[0];
			}
		}
	}
}
