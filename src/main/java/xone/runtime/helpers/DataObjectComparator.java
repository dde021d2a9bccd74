/*
 * Orders data objects by a list of (property, descending) keys. It compares each property's string
 * form and moves to the next key only on a tie.
 */
package xone.runtime.helpers;

import android.text.TextUtils;
import android.util.Pair;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.interfaces.IXoneObject;

import java.util.Comparator;
import java.util.List;

import xone.utils.StringUtils;

class DataObjectComparator implements Comparator<IXoneObject> {
	private final List<Pair<String,Boolean>> lstSort; 
	
	public DataObjectComparator (List<Pair<String,Boolean>> _lstSort)
	{
		lstSort = _lstSort;
	}
    @Override
    public int compare(IXoneObject firstDataObject, IXoneObject secondDataObject) {

        int result = 0;
        for (Pair<String,Boolean> current : lstSort)
        {
        	// Values compare as text, so "10" sorts before "9". A null object or a blank property
        	// name yields "", which sorts first when ascending.
        	result = getString(firstDataObject, current.first).compareTo(getString(secondDataObject, current.first));
        	if (current.second)
        	{
        		result *= -1;
        		if (result != 0)
        		{
        			break;
        		}
        	}
        	else
        	{
        		if (result != 0)
        		{
        			break;
        		}
        	}
        }
        // An empty key list returns 0, so the order stays unchanged.
        return result;
    }
    
    static private String getString(IXoneObject obj, String prop)
    {
    	if (null == obj)
    	{
    		return "";
    	}
    	if (TextUtils.isEmpty(prop))
    	{
    		return "";
    	}
    	try
    	{
    		return StringUtils.SafeToString(obj.get(prop), "");
    	}
    	catch (Exception ex)
    	{
    		throw ExceptionUtils.throwUnchecked(ex);
    	}
    }
}
