/*
 * Gives static entry points for ordering a vector of data objects and for full-text searching over
 * it. A textual sort spec is parsed into field and direction pairs, which DataObjectComparator
 * uses to sort the vector in place. The search pair first builds a per-name full-text table from
 * the objects and then queries it. Results come back as zero-based positions into the vector that
 * was inserted.
 */
package xone.runtime.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;

/**
 *
 * Helper class with static methods to execute more easily some operations with collection of objects
 *
 */
public class CollectionHelpers 
{
	/**
	 * Parses a spec such as "name desc,age" into [(name, true), (age, false)]. Only the first two
	 * words of each comma part count, and any second word other than desc (case-insensitive) keeps
	 * ascending order. Empty parts are skipped.
	 */
	static public Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vdata, String strSort)
    {	
		strSort = strSort.trim();
	
        // A blank spec returns the vector unchanged.
        if (TextUtils.isEmpty(strSort))
        {
            return vdata;
        }
        
        Scanner scannerField = new Scanner(strSort);
        
        scannerField.useDelimiter(",");
        
        List<Pair<String, Boolean>> lstSort = new ArrayList<Pair<String, Boolean>>(); 
        
        while (scannerField.hasNext())
        {	
        	String strField = scannerField.next();
        	if (TextUtils.isEmpty(strField))
        	{
        		continue;
        	}
        	
        	Scanner scannerToken = new Scanner(strField);
        	
        	scannerToken.useDelimiter("\\s");
        	String fieldName = "";
        	boolean bDesc = false;
        	
        	if (scannerToken.hasNext())
        	{
        		fieldName = scannerToken.next();	
        	}
        	else
        	{
        		continue;
        	}
        	
        	if (scannerToken.hasNext())
        	{
        		if ("desc".equalsIgnoreCase(scannerToken.next()))
        		{
        			bDesc = true;
        		}
        	}
        	
        	lstSort.add(new Pair<String, Boolean>(fieldName, bDesc));
        }
        return sortCollection(vdata, lstSort);
    }
	
	/**
	 * Sorts the given vector in place and returns that same instance.
	 */
	static public Vector<XoneDataObject> sortCollection(Vector<XoneDataObject> vdata, List<Pair<String, Boolean>> lstSort)
    {
		Collections.sort(vdata, new DataObjectComparator(lstSort));
		return vdata;
    }

    /**
     * Recreates the table and then fills it with one row per object in vdata order. That order is
     * what lets doSearch map row ids back to vector positions.
     */
    static public void createVirtualDatabase(
            Context ctx, 
            String strDbName, 
            String strTableName, 
            XoneDataCollection source, 
            String[] fields, 
            Vector<XoneDataObject> vdata,
            int virtualIdx) throws Exception
    {
    	DatabaseSearchHelper db = DatabaseSearchHelper.getInstance(ctx, strDbName);
    	db.createVirtualTable(strTableName, source, fields,virtualIdx);
        db.insertRecordVirtualTable(strTableName, source, fields , vdata);
    }

    static public ArrayList<Integer> doSearch(Context ctx, String strDbName, String strTableName, String _criteria)
    {
    	DatabaseSearchHelper db = DatabaseSearchHelper.getInstance(ctx, strDbName);
    	return db.doSearch(strTableName, _criteria);
    }
}
