package xone.runtime.core;

/**
 * A named value handed to scripts as a parameter (the name is the variable the script sees).
 */
public class CXoneNameValuePair {
    public String Name;
    public Object Value;

    public CXoneNameValuePair(String strName, Object oValue) {
        Name = strName;
        Value = oValue;
    }

    public String getName() {
        return Name;
    }

    public Object getValue() {
        return Value;
    }

    @Override
    public String toString() {
        return Name + "=" + Value;
    }
}
