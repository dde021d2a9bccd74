package xone.runtime.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvera.interfaces.IXoneObject;

import java.util.HashSet;

/**
 * Carries field changes of data objects to the screens observing them.
 */
public class XOneViewModel extends ViewModel {
    private final MutableLiveData<DataObjectHolder> m_liveData = new MutableLiveData<DataObjectHolder>();

    public MutableLiveData<DataObjectHolder> getLiveData() {
        return m_liveData;
    }

    /**
     * Posts the change, so it may be called from any thread.
     */
    public void notifyChange(IXoneObject dataObject, String strFieldName) {
        HashSet<String> lstFields = new HashSet<String>();
        if (strFieldName != null)
            lstFields.add(strFieldName);
        m_liveData.postValue(new DataObjectHolder(dataObject, lstFields));
    }
}
