package xone.interfaces;

import com.pelvera.data.MapEvaluatedAttributes;
import com.pelvera.interfaces.IXoneObject;

/**
 * A CSS holder whose attributes can be evaluated again from a data object.
 */
public interface IUpdatableCssObject {
	void updateAttribute(IXoneObject obj, String sPropName, String sAttrName, String sPrefix) throws Exception;

	void updateGridAttribute(MapEvaluatedAttributes map, IXoneObject obj, String sPropName, String sAttrName) throws Exception;
}
