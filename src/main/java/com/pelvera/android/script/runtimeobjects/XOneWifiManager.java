/*
 * Exposes Android Wi-Fi control to two script layers: Rhino JavaScript, where every @ScriptAllowed
 * method is attached as a property of the object when it is built, and a VBS-style runtime that
 * looks names up through GetTypeInfo and dispatches through Invoke. Invoke calls the same public
 * methods, except that listing saved networks returns a Java array instead of a JavaScript array.
 * Saved networks are found by comparing unquoted SSIDs, while on Android Q and later, adding or
 * connecting goes through a NetworkRequest carrying a WifiNetworkSpecifier. Scanning is a two-step
 * handshake: scanAvailableNetworks registers a broadcast receiver and stores the script callback,
 * and onWifiScanFinished unregisters it and runs the callback on its own thread.
 */
package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.text.TextUtils;

import com.pelvera.android.javascript.BaseFunctionJavaMethodWrapper;
import com.pelvera.android.javascript.TypeConverter;
import com.pelvera.android.script.callbacks.NetworkCallbackFuture;
import com.pelvera.android.script.receivers.WifiScanResultsReceiver;
import com.pelvera.android.script.threads.WifiScanCallbackThread;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.StringUtils;

@SuppressWarnings("unused")
@ScriptAllowed
public class XOneWifiManager extends BaseFunction implements IRuntimeObject {

	private final Context context;	
	private final IXoneApp app;
	private final WifiManager wifiManager;
	private final ConnectivityManager connectivityManager;
	/**
	 * Created once per instance and given this manager; it is registered at the start of each scan
	 * and unregistered in onWifiScanFinished.
	 */
	private final WifiScanResultsReceiver wifiScanResultsReceiver;

	/**
	 * getAdapterMacAddress returns an empty string when the reported address equals this value, as
	 * it does for a null address.
	 */
	private static final String DUMMY_MAC_ADDRESS = "02:00:00:00:00:00";
	
	/**
	 * Set by scanAvailableNetworks and read by onWifiScanFinished; each new scan replaces it, and
	 * while it is null no callback thread is started.
	 */
	private Function jsOnWifiNetworksScanned;	

	/**
	 * Built once when the class loads, keyed by the lowercased function name so that GetTypeInfo
	 * can match names in any case.
	 */
	private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData(); 	
	/**
	 * Found by reflection once per class; addJavascriptFunctions wraps each of these methods as a
	 * JavaScript property of every instance.
	 */
	private static final ArrayList<Method> lstScriptAllowedMethods = WrapReflection.SafeGetAnnotatedMethods(XOneWifiManager.class, ScriptAllowed.class);
	
	public XOneWifiManager(Context context, IXoneApp app) {
		super();

		// Only the application context is kept, so getApplicationContext and the receiver
		// registration always work on this same context.
		this.context = context.getApplicationContext();
		this.app = app;
		this.wifiManager = (WifiManager)this.context.getSystemService(Context.WIFI_SERVICE);
		this.connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.wifiScanResultsReceiver = new WifiScanResultsReceiver(this);

		addJavascriptFunctions();
	}

	/**
	 * Calling the object as a JavaScript function ignores the arguments and returns a new manager.
	 * getApp casts the application context, so the application class must implement
	 * IXoneAndroidApp or a ClassCastException is thrown.
	 */
	public Object call(org.mozilla.javascript.Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
		return new XOneWifiManager(getApplicationContext(), getAppData());
	}

	public Context getContext() {
		return context;
	}

	private Context getApplicationContext() {
		return getContext().getApplicationContext();
	}

	private IXoneAndroidApp getApp() {
		return (IXoneAndroidApp)getApplicationContext();
	}

	private IXoneApp getAppData() {
		return getApp().appData();
	}
	
	/**
	 * Each entry is stored under its lowercased name. The functions that take an SSID or a
	 * configuration declare one parameter; the rest declare none.
	 */
	private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
		Hashtable<String, IRuntimeTypeInfo> retVal = new Hashtable<>();
		XoneVBSTypeInfoHolder runtimeTypeInfo;
		
		//Function GetAdapterMacAddress() As String
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("GetAdapterMacAddress", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function GetActiveWifiInfo() As [XOneWifiInfo]
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("GetActiveWifiInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function GetVpnInfo() As [XOneVpnInfo]
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("GetVpnInfo", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function Connect(ssid As String)
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("Connect", RuntimeTypeInfoType.RTTI_FUNCTION);
			runtimeTypeInfo.AddParam("ssid", 1, false);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function Disconnect()
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("Disconnect", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function EnableNetwork(ssid As String) As Bool
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("EnableNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
			runtimeTypeInfo.AddParam("ssid", 1, false);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function DisableNetwork(ssid As String) As Bool
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("DisableNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
			runtimeTypeInfo.AddParam("ssid", 1, false);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function RemoveNetwork(ssid As String) As Bool
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("RemoveNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
			runtimeTypeInfo.AddParam("ssid", 1, false);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function AddNetwork(network As [XOneWifiConfiguration])
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("AddNetwork", RuntimeTypeInfoType.RTTI_FUNCTION);
			runtimeTypeInfo.AddParam("network", 8, false);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}

		//Function ListSavedNetworks() As [Array of XOneWifiConfiguration]
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("ListSavedNetworks", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function ScanAvailableNetworks(Callback As function) As Bool
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("ScanAvailableNetworks", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}		
		
		//Function EnableWifiAdapter()
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("EnableWifiAdapter", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function DisableWifiAdapter()
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("DisableWifiAdapter", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		//Function IsWifiAdapterEnabled() As Bool
		{
			runtimeTypeInfo = new XoneVBSTypeInfoHolder("IsWifiAdapterEnabled", RuntimeTypeInfoType.RTTI_FUNCTION);
			retVal.put(runtimeTypeInfo.getName().toLowerCase(Locale.US), runtimeTypeInfo);
		}
		
		return retVal;
	}

	/**
	 * Each annotated method becomes a property named exactly like the Java method, so scripts call
	 * getAdapterMacAddress and not the capitalised VBS name.
	 */
	private void addJavascriptFunctions() {

		if (lstScriptAllowedMethods.size() <= 0) {
			return;
		}

		for (Method method : lstScriptAllowedMethods) {
			ScriptableObject.putProperty(this, method.getName(), new BaseFunctionJavaMethodWrapper(this, method));
		}
	}
	
	/**
	 * The receiver is refreshed and then registered for scan-result broadcasts on the application
	 * context. It must be the same context that unregisterWifiScanResultsReceiver uses, because
	 * unregistering a receiver that a context does not hold throws IllegalArgumentException.
	 */
	private void registerWifiScanResultsReceiver() {
		Context context = getApplicationContext();

		wifiScanResultsReceiver.updateSelfObject();				
		context.registerReceiver(wifiScanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
	}

	private void unregisterWifiScanResultsReceiver() {
		Context context = getApplicationContext();

		context.unregisterReceiver(wifiScanResultsReceiver);
	}

	/**
	 * The receiver is unregistered before anything else, so later scan broadcasts are not
	 * delivered to this manager. The object passed in goes unchanged to the callback thread,
	 * together with the stored script function.
	 */
	public void onWifiScanFinished(IXoneObject self) {
		unregisterWifiScanResultsReceiver();
		
		if (jsOnWifiNetworksScanned == null) {
			return;
		}
		
		new WifiScanCallbackThread(this.getContext(), app, wifiManager, jsOnWifiNetworksScanned, self).start();
	}

	/**
	 * Backs both script paths for listing saved networks. A null list from WifiManager gives an
	 * empty array; otherwise each configuration is wrapped in the same order.
	 */
	private XOneWifiConfiguration[] listSavedNetworksVbs() {
		List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
		
		if (wifiConfigurations == null) {
			return new XOneWifiConfiguration[0];
		}
		
		XOneWifiConfiguration[] retVal = new XOneWifiConfiguration[wifiConfigurations.size()];
		
		for (int i = 0; i < wifiConfigurations.size(); ++i) {
			retVal[i] = new XOneWifiConfiguration(getContext(), app, wifiConfigurations.get(i));
		}
		
		return retVal;
	}

	/**
	 * The stored SSID is unquoted before an exact, case-sensitive comparison, and the first match
	 * wins. For example, a stored "\"Office\"" becomes Office and matches the argument Office but
	 * not office. A null or empty list returns null, and callers turn that into a "not found"
	 * exception.
	 */
	private WifiConfiguration findNetworkBySsid(String ssid) {
		List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
		
		if (wifiConfigurations != null && wifiConfigurations.size() > 0) {
			for (WifiConfiguration item : wifiConfigurations) {
				String cmp = removeQuotes(item.SSID);

				if (cmp.compareTo(ssid) == 0) {
					return item;
				}
			}
		}

		return null;
	}
	
	/**
	 * Strips at most one leading and one trailing double quote. For example, "\"abc\"" becomes abc
	 * and "abc\"" becomes abc. A lone "\"" loses its first character and returns an empty string,
	 * as null and empty input also do.
	 */
	public static String removeQuotes(String value) {
		if (TextUtils.isEmpty(value)) {
			return "";
		}
		
		if (value.startsWith("\"")) {
			value = value.substring(1);
		}
		
		if (value.endsWith("\"")) {
			value = value.substring(0, value.length() - 1);
		}
		
		return value;		
	}
	
	/**
	 * Adds only the quotes that are missing. For example, abc becomes "\"abc\"" and "\"abc"
	 * becomes "\"abc\"". Empty input gives two quote characters, and a lone "\"" is returned
	 * unchanged because it both starts and ends with a quote.
	 */
	public static String wrapInQuotes(String value) {
		if (TextUtils.isEmpty(value)) {
			return "\"\"";
		}
		
		if (!value.startsWith("\"")) {
			value = "\"" + value;
		}
		
		if (!value.endsWith("\"")) {
			value = value + "\"";
		}
		
		return value;
	}
	
	/**
	 * The three steps must run in this order, because enableNetwork needs the id that addNetwork
	 * returns, with -1 meaning failure. Enabling with false leaves the other networks enabled, so
	 * the device is not forced to switch. Each failure throws with the script function name in the
	 * message.
	 */
	private void addNetworkPreAndroidQ(String scriptFunctionName, XOneWifiConfiguration configuration) {
		int networkId = wifiManager.addNetwork(configuration.getWrappedObject());
		
		if (networkId == -1) {
			throw new IllegalStateException(scriptFunctionName + "(): Cannot add WiFi network");
		}
		
		if (!wifiManager.saveConfiguration()) {
			throw new IllegalStateException(scriptFunctionName + "(): Cannot save configuration");			
		}
		
		if (!wifiManager.enableNetwork(networkId, false)) {
			throw new IllegalStateException(scriptFunctionName + "(): Cannot enable newly created WiFi network");
		}
	}
	
	/**
	 * Only the non-empty BSSID, SSID and password are set, and the password is always applied as a
	 * WPA2 passphrase. The hidden flag is set in every case.
	 */
	private void addNetworkPostAndroidQ(String scriptFunctionName, XOneWifiConfiguration configuration) throws InterruptedException {
		WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
		
		String s = configuration.getBssid();
		
		if (!TextUtils.isEmpty(s)) {
			MacAddress macAddress = MacAddress.fromString(s);
			specifierBuilder.setBssid(macAddress);
		}				
		
		s = configuration.getSsid();

		if (!TextUtils.isEmpty(s)) {
			specifierBuilder.setSsid(s);
		}
		
		specifierBuilder.setIsHiddenSsid(configuration.getHiddenSsid());

		s = configuration.getPassword();
		
		if (!TextUtils.isEmpty(s)) {
			specifierBuilder.setWpa2Passphrase(s);
		}
		
		WifiNetworkSpecifier specifier = specifierBuilder.build();
		NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
		
		// The request asks for a Wi-Fi transport with the not-restricted and trusted capabilities,
		// limited to the given specifier.
		requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
		requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
		requestBuilder.setNetworkSpecifier(specifier);
		
		NetworkRequest request = requestBuilder.build();
		
		if (connectivityManager != null) {
			NetworkCallbackFuture networkCallback = new NetworkCallbackFuture();		

			// The timeout is 10 * 1000 = 10000 ms. The calling thread then waits on
			// networkCallback.get(), which can throw InterruptedException, and a false result
			// becomes an exception. When connectivityManager is null, nothing is requested and no
			// error is raised.
			connectivityManager.requestNetwork(request, networkCallback, 10 * 1000);
			
			if (!networkCallback.get()) {
				throw new IllegalStateException(scriptFunctionName + "(): Cannot enable WiFi network");
			}
		}		
	}	
	
	/**
	 * An empty string stands for every unusable case: no connection info, a null address, or the
	 * placeholder constant.
	 */
	@ScriptAllowed
	public String getAdapterMacAddress() {
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		
		if (connectionInfo == null) {
			return "";
		}
		
		final String adapterMacAddr = connectionInfo.getMacAddress();
		
		if (adapterMacAddr == null) {
			return "";
		} else if (adapterMacAddr.compareTo(DUMMY_MAC_ADDRESS) == 0) {
			return "";
		} else {
			return adapterMacAddr;
		}		
	}
	
	/**
	 * Returns an object only when WifiManager has connection info and the TYPE_WIFI network is
	 * connected; otherwise it returns null.
	 */
	@ScriptAllowed
	public XOneWifiInfo getActiveWifiInfo() {
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		
		if (connectionInfo == null) {
			return null;
		}
		
		NetworkInfo activeNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
			return null;
		}
		
		return new XOneWifiInfo(getContext(), app, connectionInfo);
	}
	
	/**
	 * The method used depends on the API level. On Lollipop and later, it returns the first
	 * network whose capabilities include the VPN transport. From Gingerbread up to Lollipop, it
	 * returns the first interface that is up and whose name starts with tun or pptp. Below
	 * Gingerbread it throws, and when nothing matches it returns null.
	 */
	@ScriptAllowed
	public XOneVpnInfo getVpnInfo() throws SocketException {		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Network[] allNetworks = connectivityManager.getAllNetworks();
			
			if (allNetworks == null || allNetworks.length <= 0) {
				return null;
			}
			
			for (Network item : allNetworks) {
				NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(item);
				
				if (networkCapabilities == null) {
					continue;
				}
				
				if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
					return new XOneVpnInfo(getContext(), app, item, networkCapabilities);
				}
			}
			
			return null;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			
			while (nifs.hasMoreElements()) {
				NetworkInterface item = nifs.nextElement();
				
				if (!item.isUp()) {
					continue;
				}
				
				String name = item.getName();
				
				if (TextUtils.isEmpty(name)) {
					continue;
				}
				
				if (name.startsWith("tun") || name.startsWith("pptp")) {
					return new XOneVpnInfo(getContext(), app, item);
				}
			}			
		} else {
			throw new UnsupportedOperationException("getVpnInfo(): Not available on Android versions below Jelly Bean");
		}
		
		return null;
	}
	
	/**
	 * On Q and later, and only when the app also targets Q or later, the method files a network
	 * request with an empty callback and returns at once without waiting for the result. Otherwise
	 * it enables the saved network with disableOthers true, so the device connects to it. Both
	 * paths return null.
	 */
	@ScriptAllowed
	public Object connect(Object ...param) {
		Utils.CheckNullParameters("Connect", param);
		Utils.CheckIncorrectParamCount("Connect", param, 1);

		String ssid = StringUtils.SafeToString(param[0]);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Utils.getTargetSdkVersion(getApplicationContext()) >= Build.VERSION_CODES.Q) {
			WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

			builder.setSsid(ssid);
			
			WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
	        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
	                
	        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
	        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
	        
	        NetworkRequest networkRequest = networkRequestBuilder.build();
	        
	        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
	        	@Override
				public void onAvailable(Network network) {
	        		//Nada que hacer
				}
	        	
	        };
	        
	        connectivityManager.requestNetwork(networkRequest, networkCallback);
		} else {
			WifiConfiguration network = findNetworkBySsid(ssid);

			// A missing network is reported as a NullPointerException carrying the SSID, the same
			// way as in enableNetwork, disableNetwork and removeNetwork.
			if (network == null) {
				throw new NullPointerException("Connect(): WiFi network " + ssid + " not found");
			}

			if (!wifiManager.enableNetwork(network.networkId, true)) {
				throw new IllegalStateException("Connect(): Could not connect to WiFi network " + ssid);
			}
		}

		return null;
	}
	
	@ScriptAllowed
	public boolean disconnect() {
		return wifiManager.disconnect();
	}
	
	/**
	 * Unlike connect, enabling uses disableOthers false, so this only allows the network and does
	 * not force a switch to it.
	 */
	@ScriptAllowed
	public boolean enableNetwork(Object ...param) {
		Utils.CheckNullParameters("EnableNetwork", param);
		Utils.CheckIncorrectParamCount("EnableNetwork", param, 1);

		String ssid = StringUtils.SafeToString(param[0]);		
		WifiConfiguration network = findNetworkBySsid(ssid);
		
		if (network == null) {
			throw new NullPointerException("EnableNetwork(): WiFi network " + ssid + " not found");
		}
		
		return wifiManager.enableNetwork(network.networkId, false);
	}
	
	@ScriptAllowed
	public boolean disableNetwork(Object ...param) {
		Utils.CheckNullParameters("DisableNetwork", param);
		Utils.CheckIncorrectParamCount("DisableNetwork", param, 1);

		String ssid = StringUtils.SafeToString(param[0]);		
		WifiConfiguration network = findNetworkBySsid(ssid);
		
		if (network == null) {
			throw new NullPointerException("DisableNetwork(): WiFi network " + ssid + " not found");
		}
		
		return wifiManager.disableNetwork(network.networkId);		
	}

	@ScriptAllowed
	public boolean removeNetwork(Object ...param) {
		Utils.CheckNullParameters("RemoveNetwork", param);
		Utils.CheckIncorrectParamCount("RemoveNetwork", param, 1);

		String ssid = StringUtils.SafeToString(param[0]);		
		WifiConfiguration network = findNetworkBySsid(ssid);
		
		if (network == null) {
			throw new NullPointerException("RemoveNetwork(): WiFi network " + ssid + " not found");
		}
		
		return wifiManager.removeNetwork(network.networkId);
	}
	
	/**
	 * The argument is cast directly, so anything other than an XOneWifiConfiguration throws
	 * ClassCastException. The branch checks only the device API level, not the app's target SDK as
	 * connect does. Returning the manager lets scripts chain calls.
	 */
	@ScriptAllowed
	public XOneWifiManager addNetwork(Object ...param) throws InterruptedException {
		Utils.CheckNullParameters("AddNetwork", param);
		Utils.CheckIncorrectParamCount("AddNetwork", param, 1);
		
		final String scriptFunctionName = "AddNetwork";

		XOneWifiConfiguration configuration = (XOneWifiConfiguration)param[0];
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			addNetworkPostAndroidQ(scriptFunctionName, configuration);
		} else {
			addNetworkPreAndroidQ(scriptFunctionName, configuration);
		}

		return XOneWifiManager.this;
	}
	
	/**
	 * The JavaScript path converts the Java array into a NativeArray; Invoke returns the Java
	 * array itself.
	 */
	@ScriptAllowed
	public NativeArray listSavedNetworks() {
		XOneWifiConfiguration[] networks = listSavedNetworksVbs();
		
		return (NativeArray)TypeConverter.toJavascript(networks);
	}
	
	/**
	 * The receiver is registered before startScan so that the results broadcast can reach it. The
	 * single argument is cast to Function after the scan starts. The method returns true or
	 * throws; it never returns false.
	 */
	@ScriptAllowed
	public boolean scanAvailableNetworks(Object ...param) {
		Utils.CheckNullParameters("ScanAvailableNetworks", param);
		Utils.CheckIncorrectParamCount("ScanAvailableNetworks", param, 1);
		
		registerWifiScanResultsReceiver();

		if (!wifiManager.startScan()) {
			throw new IllegalStateException("Error starting WiFi networks scan");
		}
		
		jsOnWifiNetworksScanned = (Function)param[0];

		return true;
	}
	
	/**
	 * The boolean result of setWifiEnabled is discarded; scripts always get null, here and in
	 * disableWifiAdapter.
	 */
	@ScriptAllowed
	public Object enableWifiAdapter() {
		wifiManager.setWifiEnabled(true);

		return null;
	}
	
	@ScriptAllowed
	public Object disableWifiAdapter() {
		wifiManager.setWifiEnabled(false);

		return null;
	}
	
	/**
	 * Returns the adapter state as a boxed Boolean.
	 */
	@ScriptAllowed
	public Object isWifiAdapterEnabled() {
		return wifiManager.isWifiEnabled();
	}	
	
	/**
	 * Names are matched in any case by lowering them with Locale.US, the same way the type-info
	 * table is keyed. Unknown names throw IllegalArgumentException, with getName() in the message.
	 */
	@Override
	public Object Invoke(String name, int lcid, Object[] parms) throws SocketException, InterruptedException {
		switch (name.toLowerCase(Locale.US)) {
		case "getadaptermacaddress":
			return getAdapterMacAddress();

		case "getactivewifiinfo":
			return getActiveWifiInfo();

		case "getvpninfo":
			return getVpnInfo();

		case "connect":
			return connect(parms);

		case "disconnect":
			return disconnect();

		case "enablenetwork":
			return enableNetwork(parms);

		case "disablenetwork":
			return disableNetwork(parms);

		case "removenetwork":
			return removeNetwork(parms);

		case "addnetwork":
			return addNetwork(parms);

		case "listsavednetworks":
			return listSavedNetworksVbs();
			
		case "scanavailablenetworks":
			return scanAvailableNetworks(parms);

		case "enablewifiadapter":
			return enableWifiAdapter();

		case "disablewifiadapter":
			return disableWifiAdapter();

		case "iswifiadapterenabled":
			return isWifiAdapterEnabled();

		default:
			throw new IllegalArgumentException(getName() + ": Function/method/property " + name + " not implemented");
		}
	}

	/**
	 * Returns null for names that are not in the table.
	 */
	@Override
	public IRuntimeTypeInfo GetTypeInfo(String name) {
		String lookupName = name.toLowerCase(Locale.US);
		IRuntimeTypeInfo retVal = null;
		
		if (lstTypeInfoList.containsKey(lookupName)) {
			retVal = lstTypeInfoList.get(lookupName);
		}

		return retVal;
	}

	/**
	 * No property managers, default method or scope are provided; these return null.
	 */
	@Override
	public Object GetPropertyManager(String name, Object[] parms) {
		return null;
	}

	@Override
	public String getDefaultMethod() {
		return null;
	}

	/**
	 * Used as the object name in Invoke's error messages; toString returns a different string.
	 */
	@Override
	public String getName() {
		return "WifiManager";
	}

	/**
	 * The annotation also puts toString on the list of methods exposed to JavaScript.
	 */
	@ScriptAllowed
	@Override
	public String toString() {
		return "XOneWifiManager";
	}

	@Override
	public IRuntimeScope getScope() {
		return null;
	}
}
