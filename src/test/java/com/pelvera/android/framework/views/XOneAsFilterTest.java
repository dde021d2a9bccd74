package com.pelvera.android.framework.views;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.TextView;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.xml.XmlNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "en-rUS")
public class XOneAsFilterTest {

    @Test
    public void dateAddDefaultReadsTheDeviceDateFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        XmlNode properties = new XmlNode("coll");
        IXmlNode field = properties.addChild(null, "asfilter", null, null).addChild(null, "field", "name", "DESDE");
        field.setAttrValue("fldname", "FECHA");
        field.setAttrValue("value", "DATEADD(LASTMONTHDAY,1)");
        IXoneCollection coll = (IXoneCollection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IXoneCollection.class},
                (proxy, method, args) -> method.getName().equals("getProperties") ? properties
                        : method.getName().equals("FieldPropertyValue") && "type".equals(args[1]) ? "D" : null);

        XOneAsFilter filter = new XOneAsFilter(app);
        filter.setData(coll);

        Calendar firstOfNextMonth = Calendar.getInstance();
        firstOfNextMonth.set(Calendar.DAY_OF_MONTH, 1);
        firstOfNextMonth.add(Calendar.MONTH, 1);
        assertEquals(Utils.toDeviceLocaleDate(app, firstOfNextMonth.getTime()), ((TextView) filter.findViewWithTag("DESDE")).getText().toString());
    }
}
