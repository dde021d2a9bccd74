package com.pelvera.android.sms;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;

import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Reserved "SmsService" object. Send and SendRetry both queue the message in SmsDatabase and start
 * SmsSenderService: Send only when the mobile network is up, SendRetry also when it is down, so
 * the queue is sent once the network comes back. Failed sends are retried every retry interval
 * (seconds).
 */
public class SmsService implements IRuntimeObject
{
	private static final long DEFAULT_RETRY_INTERVAL = 30;

	private final IXoneAndroidApp app;
	private final IXoneApp appData;
	private long nRetryInterval = DEFAULT_RETRY_INTERVAL;

	private final static Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfo();

	public SmsService(IXoneAndroidApp app, IXoneApp appData)
	{
		this.app = app;
		this.appData = appData;
	}

	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfo()
	{
		Hashtable<String, IRuntimeTypeInfo> tableResult = new Hashtable<>();

		XoneVBSTypeInfoHolder sendTypeInfo = new XoneVBSTypeInfoHolder("Send", RuntimeTypeInfoType.RTTI_FUNCTION);
		sendTypeInfo.AddParam("phonenumber", 1, false);
		sendTypeInfo.AddParam("text", 1, false);
		tableResult.put(sendTypeInfo.getName().toLowerCase(Locale.US), sendTypeInfo);

		XoneVBSTypeInfoHolder sendRetryTypeInfo = new XoneVBSTypeInfoHolder("SendRetry", RuntimeTypeInfoType.RTTI_FUNCTION);
		sendRetryTypeInfo.AddParam("phonenumber", 1, false);
		sendRetryTypeInfo.AddParam("text", 1, false);
		tableResult.put(sendRetryTypeInfo.getName().toLowerCase(Locale.US), sendRetryTypeInfo);

		XoneVBSTypeInfoHolder getRetryIntervalTypeInfo = new XoneVBSTypeInfoHolder("GetRetryInterval", RuntimeTypeInfoType.RTTI_FUNCTION);
		tableResult.put(getRetryIntervalTypeInfo.getName().toLowerCase(Locale.US), getRetryIntervalTypeInfo);

		XoneVBSTypeInfoHolder setRetryIntervalTypeInfo = new XoneVBSTypeInfoHolder("SetRetryInterval", RuntimeTypeInfoType.RTTI_FUNCTION);
		setRetryIntervalTypeInfo.AddParam("seconds", 2, false);
		tableResult.put(setRetryIntervalTypeInfo.getName().toLowerCase(Locale.US), setRetryIntervalTypeInfo);

		return tableResult;
	}

	@Override
	public String getName()
	{
		return "SmsService";
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	@Override
	public IRuntimeScope getScope()
	{
		return null;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String sName)
	{
		if (sName == null)
			return null;
		return lstTypeInfoList.get(sName.toLowerCase(Locale.US));
	}

	@Override
	public Object GetPropertyManager(String sName, Object[] oParams) throws XoneScriptException
	{
		return null;
	}

	@Override
	public Object Invoke(String sName, int nInvokeType, Object[] oParams) throws Exception
	{
		switch (sName.toLowerCase(Locale.US))
		{
			case "send":
				return send(oParams, false);
			case "sendretry":
				return send(oParams, true);
			case "getretryinterval":
				return nRetryInterval;
			case "setretryinterval":
				checkParamCount("SetRetryInterval", oParams, 1);
				long nValue = NumberUtils.SafeToLong(oParams[0]);
				if (nValue <= 0)
					throw new IllegalArgumentException("SetRetryInterval(): Retry interval must be > 0");
				nRetryInterval = nValue;
				return null;
		}
		throw new IllegalArgumentException("Method '" + sName + "' not implemented");
	}

	/**
	 * Returns 0 when the message was queued for sending.
	 */
	private Object send(Object[] oParams, boolean bRetryIfNetworkIsDown)
	{
		final String sMethod = bRetryIfNetworkIsDown ? "SendRetry" : "Send";
		checkParamCount(sMethod, oParams, 2);

		String sPhoneNumber = StringUtils.SafeToString(oParams[0], "");
		String sText = StringUtils.SafeToString(oParams[1], "");

		if (TextUtils.isEmpty(sPhoneNumber))
			throw new IllegalArgumentException(sMethod + "(): Empty phone number");
		if (TextUtils.isEmpty(sText))
			throw new IllegalArgumentException(sMethod + "(): Empty message text");

		if (!bRetryIfNetworkIsDown && !app.isMobileNetworkAvailable())
			throw new IllegalStateException(sMethod + "(): Mobile network is not available");

		SmsDatabase smsdb = SmsDatabase.getInstance(app, false);
		smsdb.addNewSms(sPhoneNumber, sText);

		// Sends at once; a network that is down makes the sender schedule another pass.
		SmsSenderService.start(app, false, 0);
		return 0;
	}

	private static void checkParamCount(String sMethod, Object[] oParams, int nCount)
	{
		if (oParams == null || oParams.length < nCount)
			throw new IllegalArgumentException(sMethod + "(): Incorrect number of parameters, " + nCount + " expected");
	}
}
