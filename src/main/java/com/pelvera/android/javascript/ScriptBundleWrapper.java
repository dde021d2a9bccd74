/*
 * Exposes an Android Bundle to Rhino JavaScript and to the runtime's invoke interface as one
 * scriptable object. Scripts read keys through get, which falls back to ordinary script
 * properties, and write through put, which picks a typed Bundle setter from the value's runtime
 * class. Both constructors run initFromConstructor, which records a lowercase property entry for
 * each key present at that moment and binds every @ScriptAllowed method as a function property.
 * Invoke and GetTypeInfo match names case-insensitively, while get and put use the exact key.
 */
package com.pelvera.android.javascript;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.scripting.vbscript.XoneVBSPropertyManager;
import xone.utils.JsonUtils;
import xone.utils.StringUtils;

@ScriptAllowed
public class ScriptBundleWrapper extends BaseFunction implements IRuntimeObject
{
	/**
	 * Computed once for the class and shared by all instances; addJavascriptFunctions gives each
	 * instance its own function wrappers over these methods.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods =
		WrapReflection.SafeGetAnnotatedMethods(ScriptBundleWrapper.class, ScriptAllowed.class);

	private static final String NAME = "Bundle";

	private final Bundle bundle;
	/**
	 * Keyed by lowercase name and filled only from keys present at construction, so keys added
	 * later through put or Invoke have no entry and GetTypeInfo returns null for them.
	 */
	private final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<String, IRuntimeTypeInfo>();

	/**
	 * A null bundle is replaced by an empty one; with the other constructor doing the same, the
	 * final field is never null.
	 */
	public ScriptBundleWrapper(Bundle bundle)
	{
		if (bundle == null)
			this.bundle = new Bundle();
		else
			this.bundle = bundle;

		initFromConstructor();
	}

	/**
	 * Shares the other wrapper's Bundle instead of copying it, so writes through either wrapper
	 * show in both.
	 */
	public ScriptBundleWrapper(ScriptBundleWrapper bundle)
	{
		if (bundle == null ||
			bundle.getBundle() == null)
			this.bundle = new Bundle();
		else
			this.bundle = bundle.getBundle();

		initFromConstructor();
	}

	/**
	 * Serves as the script-side constructor: a Bundle or wrapper as first argument is wrapped,
	 * sharing its Bundle, and anything else, including no arguments, gives a wrapper over a new
	 * empty Bundle.
	 */
	@Override
	public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args)
	{
		if (args != null &&
			args.length > 0)
		{
			if (args[0] instanceof Bundle)
				return new ScriptBundleWrapper((Bundle) args[0]);

			if (args[0] instanceof ScriptBundleWrapper)
				return new ScriptBundleWrapper((ScriptBundleWrapper) args[0]);
		}

		return new ScriptBundleWrapper((Bundle) null);
	}

	/**
	 * Converting this object to a primitive always yields the JSON text from toString, whatever
	 * the hint.
	 */
	@Override
	public Object getDefaultValue(Class<?> typeHint)
	{
		return toString();
	}

	/**
	 * Checks run in order, so String is caught before the wider CharSequence, and a script number
	 * arriving as Double 3.0 goes to putDouble, not putInt. Function wrappers and Method values
	 * become ordinary script properties, which keeps addJavascriptFunctions' bindings out of the
	 * Bundle. Any other value, null included, is cast to Serializable, so a non-serializable
	 * object throws ClassCastException.
	 */
	@Override
	public void put(String name, Scriptable start, Object value)
	{
		if (value instanceof String)
			bundle.putString(name, (String) value);
		else
			if (value instanceof CharSequence)
				bundle.putCharSequence(name, (CharSequence) value);
			else
				if (value instanceof Double)
					bundle.putDouble(name, (Double) value);
				else
					if (value instanceof Float)
						bundle.putFloat(name, (Float) value);
					else
						if (value instanceof Integer)
							bundle.putInt(name, (Integer) value);
						else
							if (value instanceof Long)
								bundle.putLong(name, (Long) value);
							else
								if (value instanceof Boolean)
									bundle.putBoolean(name, (Boolean) value);
								else
									if (value instanceof ScriptBundleWrapper)
										bundle.putBundle(name, ((ScriptBundleWrapper) value).getBundle());
									else
										if (value instanceof NativeArray)
										{
											NativeArray arr = (NativeArray) value;
											// An empty array is stored as an empty String array,
											// since no element type can be read from it.
											if (arr.size() > 0)
											{
												// The first non-null element decides the array type:
												// for [null, 2.5, 1] it is the Double 2.5, so the
												// whole array goes to toJavaDoubleArray. If every
												// element is null, or the first non-null one matches
												// none of the branches, nothing is stored.
												Object firstArrElement = null;

												for (int intCount = 0; intCount < arr.size(); ++intCount)
												{
													firstArrElement = arr.get(intCount);
													if (firstArrElement != null)
														break;
												}

												if (firstArrElement instanceof CharSequence)
												{
													String[] arrString = TypeConverter.toJava(arr, String[].class);
													bundle.putStringArray(name, arrString);
												} else
													if (firstArrElement instanceof Double)
													{
														double[] arrDouble = TypeConverter.toJavaDoubleArray(arr);
														bundle.putDoubleArray(name, arrDouble);
													} else	
														if (firstArrElement instanceof Float)
														{
															float[] arrFloat = TypeConverter.toJavaFloatArray(arr);
															bundle.putFloatArray(name, arrFloat);
														} else
															if (firstArrElement instanceof Integer)
															{
																int[] arrInt = TypeConverter.toJavaIntArray(arr);
																bundle.putIntArray(name, arrInt);
															} else
																if (firstArrElement instanceof Boolean)
																{
																	boolean[] arrBool = TypeConverter.toJavaBooleanArray(arr);
																	bundle.putBooleanArray(name, arrBool);
																} else
																	if ((firstArrElement instanceof Bundle) ||
																		(firstArrElement instanceof ScriptBundleWrapper))
																	{
																		// Raw Bundles and wrappers both end up in one
																		// Parcelable array.
																		Parcelable[] arrBundle = TypeConverter.toJavaBundleArray(arr);
																		bundle.putParcelableArray(name, arrBundle);
																	}
											} else
												bundle.putStringArray(name, new String[] {});
										} else
											if ((value instanceof BaseFunctionJavaMethodWrapper) ||
												(value instanceof Method))
														super.put(name, start, value);
											else
												if (bundle != null)
													bundle.putSerializable(name, (Serializable) value);
												else
													super.put(name, start, value);

	}

	/**
	 * A Bundle key takes precedence over script properties, so a key named like a bound method,
	 * such as toString, hides that function; other names fall through to the bound functions.
	 */
	@Override
	public Object get(String name, Scriptable start)
	{
		if (bundle != null &&
			bundle.containsKey(name))
			return bundle.get(name);

		return super.get(name, start);
	}

	/**
	 * Invoke code 1 assigns a property and code 2 reads one; any other code throws.
	 */
	@Override
	public Object Invoke(String strMethod, int Invoke, Object[] args) throws Exception
	{
		String strLowerMethod = strMethod.toLowerCase(Locale.US);
		switch (Invoke)
		{
			// Property assignment
			case 1:
				// The key set is read before the write, so assigning to an existing key in a
				// different case, say "name" when "Name" exists, overwrites "Name" instead of
				// adding a second key.
				Set<String> setKeys = bundle.keySet();
				Object value = args[0];
				String strFoundKey = null;

				// With several case-insensitive matches, the last one the key set yields wins;
				// with none, the name is used as given.
				for (String sKey : setKeys)
					if (sKey.toLowerCase(Locale.US).compareTo(strLowerMethod) == 0)
						strFoundKey = sKey;

				if (TextUtils.isEmpty(strFoundKey))
					strFoundKey = strMethod;

				// Only String, Integer, Double and Boolean values are written; any other type is
				// dropped without error.
				if (value instanceof String)
					bundle.putString(strFoundKey, (String) args[0]);
				else
					if (value instanceof Integer)
						bundle.putInt(strFoundKey, (Integer) args[0]);
					else
						if (value instanceof Double)
							bundle.putDouble(strFoundKey, (Double) args[0]);
						else
							if (value instanceof Boolean)
								bundle.putBoolean(strFoundKey, (Boolean) args[0]);

				break;

			// Property read
			case 2:
				if (bundle == null)
					return null;

				// Returns the first case-insensitive match, or falls through to return null when
				// no key matches.
				for (String sKey : bundle.keySet())
					if (sKey.toLowerCase(Locale.US).compareTo(strLowerMethod) == 0)
						if (bundle.containsKey(sKey))
							return bundle.get(sKey);

				break;
				
			default:
				throw new UnsupportedOperationException(strMethod + "(): Unsupported invoke type " + Invoke);
		}

		return null;
	}

	@Override
	public String getClassName()
	{
		return NAME;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String strName)
	{
		// Lowercased to match the keys initFromConstructor stores.
		strName = strName.toLowerCase(Locale.US);
		
		if (lstTypeInfoList.containsKey(strName))
			return lstTypeInfoList.get(strName);

		return null;
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	/**
	 * Must run after the bundle field is set, since it reads the Bundle's keys.
	 */
	private void initFromConstructor()
	{
		for (String key : bundle.keySet())
		{
			XoneVBSTypeInfoHolder typeInfo = new XoneVBSTypeInfoHolder(key.toLowerCase(Locale.US),
				RuntimeTypeInfoType.RTTI_PROPERTY);
			lstTypeInfoList.put(typeInfo.getName(), typeInfo);
		}

		addJavascriptFunctions();
	}

	/**
	 * ScriptableObject.putProperty calls back into this class's put, whose Method and wrapper
	 * branch stores these functions as script properties and not as Bundle entries.
	 */
	private void addJavascriptFunctions()
	{
		if (lstScriptAllowedMethods.size() <= 0)
			return;

		BaseFunction bf = null;

		for (Method m : lstScriptAllowedMethods)
		{
			bf = new BaseFunctionJavaMethodWrapper(this, m);
			ScriptableObject.putProperty(this, m.getName(), bf);
		}
	}

	@Override
	public String getName()
	{
		return NAME;
	}

	@Override
	public Object GetPropertyManager(String name, Object[] params) throws XoneScriptException
	{
		// Builds a fresh property manager on each call; its type info is null for keys added after
		// construction.
		final XoneVBSPropertyManager lpm = new XoneVBSPropertyManager(name, this, null, this.GetTypeInfo(name));
		lpm.setParameters(params);
		return lpm;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	@ScriptAllowed
	@Override
	public String toString()
	{
		// Script-callable, so scripts get the Bundle as JSON text built by JsonUtils.
		return bundle == null ?
			new JSONObject().toString() :
			JsonUtils.fromBundle(bundle).toString();
	}

	public Bundle getBundle()
	{
		return bundle;
	}

	/**
	 * Script-callable with two arguments, a non-empty key and a NativeArray; it returns this so
	 * calls can chain. The first non-null element picks the list type, and an empty or all-null
	 * array becomes a String list. String is tested before CharSequence, and Parcelable before
	 * wrappers. Elements such as Double or Boolean match no branch and throw.
	 */
	@ScriptAllowed
	public ScriptBundleWrapper putArrayList(Object... args)
	{
		Utils.CheckIncorrectParamCount("PutArrayList", args, 2);
		
		String key = StringUtils.SafeToString(args[0], null);
		Object value = args[1];
		
		if (TextUtils.isEmpty(key))
			throw new IllegalArgumentException("PutArrayList(): Key cannot be null");
		else
		if (value instanceof NativeArray)
		{
			NativeArray arr = (NativeArray) value;
			Object firstArrElement = getFirstNotEmptyValue(arr);
			
			if (firstArrElement == null ||
				firstArrElement instanceof String)
			{
				ArrayList<String> l = TypeConverter.toJavaArrayList(arr, String.class);
				bundle.putStringArrayList(key, l);
			} else
			if (firstArrElement instanceof CharSequence)
			{
				ArrayList<CharSequence> l = TypeConverter.toJavaArrayList(arr, CharSequence.class);
				bundle.putCharSequenceArrayList(key, l);	
			}
			else
			if (firstArrElement instanceof Integer)
			{
				ArrayList<Integer> l = TypeConverter.toJavaArrayList(arr, Integer.class);
				bundle.putIntegerArrayList(key, l);		
			}
			else
			if (firstArrElement instanceof Parcelable)
			{
				ArrayList<Parcelable> l = TypeConverter.toJavaArrayList(arr, Parcelable.class);
				bundle.putParcelableArrayList(key, l);		
			}
			else
			if (firstArrElement instanceof ScriptBundleWrapper)
			{
				// Wrappers are unwrapped so the stored list holds real Bundles, which are
				// Parcelable.
				ArrayList<ScriptBundleWrapper> lWrapper = TypeConverter.toJavaArrayList(arr, ScriptBundleWrapper.class);
				ArrayList<Bundle> lBundle = new ArrayList<Bundle>(lWrapper.size());
				for (ScriptBundleWrapper wrapper : lWrapper)
					lBundle.add(wrapper.getBundle());
				
				bundle.putParcelableArrayList(key, lBundle);		
			}
			else
				throw new IllegalArgumentException("PutArrayList(): Unsupported element type " + firstArrElement.getClass().getSimpleName());
		}
		else
		if (value == null)
			throw new IllegalArgumentException("PutArrayList(): Value cannot be null");
		else 
			throw new IllegalArgumentException("PutArrayList(): Unknown value of type " + value.getClass().getSimpleName());
		
		return this;
	}

	/**
	 * Returns null for an empty or all-null array, which putArrayList treats as a String list.
	 */
	private Object getFirstNotEmptyValue(NativeArray arr)
	{
		Object firstArrElement = null;
		
		for (Object elem : arr)
		{
			if (elem != null)
			{
				firstArrElement = elem;
				break;
			}
		}
		
		return firstArrElement;
	}
	
}
