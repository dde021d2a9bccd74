/*
 * Turns an XML payload into an in-memory table that callers read through the ResultSet interface.
 * setData rebuilds the column list and the row map from the bytes. next and moveTo change the
 * current row index, and getValue and getString read cells from that row by one-based column
 * number or by name. EOF reports true only after a move has failed, because a failed move copies
 * the current index into nLastPosition.
 */
package com.jaltemex.db.impl.gps;

import com.pelvera.android.utils.Utils;
import com.pelvera.db.commons.ResultSet;
import com.pelvera.db.commons.SQLException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xone.utils.ByteArrayBuffer;

public class CGSGPSResultSet implements ResultSet {
	
	
	/**
	 * Column names in order; a name's index plus one is its column number. Names are taken from
	 * the first row only.
	 */
	private final Vector<String> lstColumnNames = new Vector<String>();
	/**
	 * Rows keyed by their zero-based position in the document. Each array holds cell values in the
	 * same order as lstColumnNames.
	 */
	private final Hashtable<Integer, String[]> tableRows = new Hashtable<Integer, String[]>();
	/**
	 * A sentinel that no row index can equal, so EOF stays false until next or moveTo fails.
	 * Example with two rows: next moves to 0, then to 1; the third next fails and sets this to 1,
	 * making EOF true.
	 */
	private int nLastPosition=-1000;
	/**
	 * -1 means before the first row; reading cells here yields null, because no row has key -1.
	 */
	private int nCurrentPosition = -1;
	
	@Override
	public boolean EOF() {
		return nLastPosition == nCurrentPosition;
	}

	@Override
	public void close() {
		try
		{
			tableRows.clear();
			lstColumnNames.removeAllElements();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public int getColumnCount() {
		try
		{
			return lstColumnNames.size();
		}catch(Exception e){
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public String getColumnName(int nColumn) {
		try
		{
			return this.lstColumnNames.elementAt(nColumn);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public int[] getColumnTypes() {
		return null;
	}

	@Override
	public Date getDate(String sColumnName) {
		return null;
	}

	@Override
	public int getInt(String sColumnName) throws SQLException {
		try
		{
			// A missing column or a null cell reaches parseInt as the text "null", so parsing
			// fails and surfaces as an SQLException.
			return Integer.parseInt(this.getString(sColumnName));
		}catch(Exception e){
			throw SQLException.createException(e);
		}
		
	}


	@Override
	public String getString(int nColumn) throws SQLException {
		try
		{
			// Column numbers start at 1; zero or a negative number gives an empty string rather
			// than null.
			if(nColumn>0)
			{
				// String.valueOf turns a null cell, or a read before the first row, into the text
				// "null".
				return String.valueOf(getValue(nColumn));
			}
			return "";
		}catch(Exception ex){
			throw SQLException.createException(ex);
		}
	}

	@Override
	public String getString(String sColumnName) throws SQLException {
		try
		{
			return String.valueOf(getValue(sColumnName));
		}catch(Exception ex){
			throw SQLException.createException(ex);
		}
	}

	public String getValue(String sColumnName) throws SQLException {
		try
		{
			// indexOf gives -1 for an unknown name, which becomes column 0 and so a null result
			// instead of an exception.
			int nClmn= this.lstColumnNames.indexOf(sColumnName)+1;
			return getValue(nClmn);
		}catch(Exception e){
			throw SQLException.createException(e);
		}
		
	}
	
	public String getValue(int nColumn) throws SQLException {
		if (nColumn<=0)
		{
			return null;
		}
		int nElement = nColumn-1;
		try
		{
			// An index beyond the row's array throws, and the exception is rethrown as
			// SQLException.
			String []values = this.tableRows.get(this.nCurrentPosition);
			if (values!=null)
			{
				return values[nElement];
			}else{
				return null;
			}
		
		}catch(Exception ex){
			throw SQLException.createException(ex);
		}
		
		
	}

	@Override
	public boolean next() throws SQLException {
		try
		{
			// Rows are numbered from 0 without gaps, so checking for the next key is enough to
			// detect the end. On failure the position stays where it is and EOF turns true.
			if (this.tableRows.containsKey(this.nCurrentPosition+1)==false)
			{
				this.nLastPosition = this.nCurrentPosition;
				return false;
			}
			this.nCurrentPosition++;
			return true;
		}catch(Exception e){
			throw SQLException.createException(e);
		}
		
	}
	
	/**
	 * Expects a root element whose child nodes are rows, each holding F elements with N (column
	 * name) and V (value) attributes. Both tables are cleared first, so a null buffer leaves the
	 * set empty. Parse errors are printed and leave whatever was built so far.
	 */
	public void setData(ByteArrayBuffer bab){
	
		try{
			this.tableRows.clear();
			this.lstColumnNames.clear();
			if (bab!=null)
			{
				
				StringBuilder sb = new StringBuilder();
				// The declaration is prepended so the parser is told the same ISO-8859-1 charset
				// that was used to turn the bytes into text.
				sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>");
				sb.append(Utils.getIso88591String(bab));
				
				String sLocal = sb.toString().trim();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
				DocumentBuilder builder = factory.newDocumentBuilder();  
				ByteArrayInputStream bis = new ByteArrayInputStream(sLocal.getBytes());
				Document doc;
				
				try
				{
					doc = builder.parse(bis);
				}finally{
					Utils.closeSafely(bis);
				}
				doc.getDocumentElement().normalize();
				
				NodeList nodeLst = doc.getFirstChild().getChildNodes();
				int nRows = nodeLst.getLength();
				int nUseID=0;
				// Every child node of the root becomes a row, keyed by its index, whatever the
				// node's type.
				for(int lRow=0;lRow<nRows;lRow++){
					Node oRowNode = nodeLst.item(lRow);
					NodeList nodeRows = oRowNode.getChildNodes();
					int nCount = nodeRows.getLength();
					ArrayList<String> lstValues = new ArrayList<String>();

					for(int lElement=0;lElement<nCount;lElement++){
						
						Node node = nodeRows.item(lElement);
						if("F".equals(node.getNodeName()))
						{
							// An F element without V throws here and is skipped. One without N
							// still adds its value, but on the first row it adds no column name.
							try{
								Node nName,nValue;
								NamedNodeMap attrs = node.getAttributes();
								nName= attrs.getNamedItem("N");
								nValue = attrs.getNamedItem("V");
								
								lstValues.add(nValue.getNodeValue());
								if(lRow==0)
								{
									this.lstColumnNames.addElement(nName.getNodeValue());
								}
								
							}catch(Exception e){}
						}
						
					}
					// When the first row has no ID field, a synthetic ID column is appended. Every
					// row, the first included, then gets its row index as its last value; for
					// example, row 2 gets "2".
					if (lRow==0 && this.lstColumnNames.contains("ID")==false)
					{
						nUseID=1;
						this.lstColumnNames.addElement("ID");
					}
					
					if (nUseID==1)
					{
						lstValues.add(String.valueOf(lRow));
					}
					String []sValuesToStore=new String[lstValues.size()];
					lstValues.toArray(sValuesToStore);
					this.tableRows.put(lRow, sValuesToStore);

				}
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	@Override
	public byte[] getBytes(String sColumnName) {
		return null;
	}


	@Override
	public String getValue(String sColumnName, int vType) throws SQLException {
		if(vType!=0)
		{
			return getString(sColumnName);
		}
		return getValue(sColumnName);
	}

	@Override
	public String getValue(int nColumn, int vType) throws SQLException {
		if(vType!=0)
		{
			return getString(nColumn);
		}
		return getValue(nColumn);
	}

	@Override
	public boolean moveTo(int nRow) throws SQLException {
		try
		{
			if (this.tableRows.containsKey(nRow)==false)
			{
				this.nLastPosition = this.nCurrentPosition;
				return false;
			}
			this.nCurrentPosition = nRow;
			return true;
		}catch(Exception e){
			throw SQLException.createException(e);
		}
	
	}

}
