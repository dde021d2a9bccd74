/*
 * Keeps one MapItem per key and answers lookups for mapped fields, tables, condition fields and
 * conditional variants; field and table lookups read the same entries.
 */
package com.pelvera.replicator.data;

import java.util.Hashtable;

public class TableMapping {
	private final Hashtable<String, MapItem> m_lstMappings=new Hashtable<>();
	
	/**
	 * Returns the live table, so changes made through it affect this mapping.
	 */
	public Hashtable<String, MapItem> getMappings(){
		return m_lstMappings;
	}
	
	public void AddFieldMapping(String strField,String strTable, String strMapField,String strCondition){
		// The first call for a key stores table and field as the item's defaults even when a
		// condition is given; only later calls go through SetMappingData and can fill the
		// condition maps.
		MapItem item = m_lstMappings.get(strField);
		
		if(item==null){
			item = new MapItem(strTable,strMapField,strCondition);
			m_lstMappings.put(strField, item);
		}
		else{
			item.SetMappingData(strTable,strMapField,strCondition);
		}
	}
	
	public String GetConditionField(String strField){
		MapItem item = m_lstMappings.get(strField);
		
		if(item!=null){
			return item.getConditionField();
		}
		else{
			return null;
		}
	}
	
	public String GetMapField(String strField){
		MapItem item = m_lstMappings.get(strField);
		
		if(item!=null){
			return item.getField();
		}
		else{
			// An unmapped field yields the marker text ##NOLINK## here, whereas the other lookups
			// return null.
			return "##NOLINK##";
		}
	}
	
	public String GetMapField(String strField,String strMap){
		MapItem item = m_lstMappings.get(strField);
		
		if(item!=null){
			return item.getField(strMap);
		}
		else{
			return null;
		}
	}
	
	public String GetMapTable(String strTable){
		MapItem item = m_lstMappings.get(strTable);
		
		if(item!=null){
			return item.getTable();
		}
		else{
			return null;
		}
	}
	
	public String GetMapTable(String strTable,String strMap){
		MapItem item = m_lstMappings.get(strTable);
		
		if(item!=null){
			return item.getTable(strMap);
		}
		else{
			return null;
		}
	}
	
	public boolean HasConditions(String strTable){
		MapItem item = m_lstMappings.get(strTable);
		
		if(item!=null){
			return item.HasConditions();
		}
		else{
			return false;
		}
	}
	
	public boolean IsMapped(String strTable){
		return m_lstMappings.containsKey(strTable);
	}
}
