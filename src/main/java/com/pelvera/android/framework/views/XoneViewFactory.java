/*
 * Creates Android views for data-object properties and for plugin types, picking the class from a
 * property's "classid", "type" and "viewmode" attributes or from a class name. The IXoneObject
 * overload reads those attributes and hands off to the type-specific helpers. Class ids go through
 * the (Context, String, String) overload, which maps a few fixed names to plugin factories, loads
 * from another installed package when one is given, or otherwise uses reflection on the app's own
 * class path. Factories are cached statically per "package:class" key and shared by the package
 * and local paths, and the calendar constructor is cached the same way.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.android.xone.controls.XOneRatingBar;
import com.android.xone.controls.XOneRoundedSlider;
import com.android.xone.controls.XOneSlider;
import com.pelvera.android.framework.views.gridpageview.XoneContentPager;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.openstreetmap.views.XOneOpenStreetMapView;
import com.pelvera.android.script.data.PluginInfo;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.script.plugins.XOnePluginLoader;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WrapReflection;
import com.pelvera.exceptions.PluginNotInstalledException;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewFactory;
import com.pelvera.maps.ui.XoneMapsViewEmbed;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import xone.utils.BundleUtils;
import xone.utils.StringUtils;

public class XoneViewFactory {
    /**
     * Looked up by reflection on the first "calendarview" request and reused after that. It stays
     * null while the class cannot be found, so each such request repeats the lookup and throws
     * again.
     */
    private static Constructor<?> consCalendar;
    /**
     * Keys look like "com.example.plugin:com.example.plugin.Factory". An entry is only ever added,
     * after its factory was constructed, so each key constructs its factory once.
     */
    private static final HashMap<String, IXoneViewFactory> mapLoadedFactories = 
        new HashMap<String, IXoneViewFactory>();
    
    /**
     * The fixed names are matched case-insensitively and re-enter this method with a package and a
     * factory class name. So "xonecharts" ends in loadPackageViewPlugin with the charts factory,
     * because the class name no longer matches a fixed name. A null sType throws from
     * compareToIgnoreCase before any branch runs.
     */
    @SuppressWarnings("unchecked")
	public static <T extends View> T getViewInstance(
        Context context,
        String packageName,
		String sType
	) throws Exception {
		if (sType.compareToIgnoreCase("XOneCharts") == 0) {
			//Chart views live in a stand alone APK
			return getViewInstance(
                context,
                "com.pelvera.android.xonecharts",
                "com.pelvera.android.chartfactory.XOneChartFactoryV3"
            );
		} else if (sType.compareToIgnoreCase("MobbSignView") == 0) {
			return getViewInstance(
                context,
                "com.pelvera.mobbsign",
                "com.pelvera.mobbsign.XOneMobbSignViewFactory"
            );
		} else if (sType.compareToIgnoreCase("PtvView") == 0) {
			return getViewInstance(
                context,
                "com.pelvera.android.ptvplugin",
                "com.pelvera.android.ptvplugin.PtvViewFactory"
            );
		} else if (sType.compareToIgnoreCase("ImenseOCR") == 0) {
			// Both OCR names give the same camera view, and no plugin package is involved.
			return getNewCameraView(context);
		} else if (sType.compareToIgnoreCase("VaxtorOCR") == 0) {
        	return getNewCameraView(context);
        } else if (!TextUtils.isEmpty(packageName)) {
            return loadPackageViewPlugin(context, packageName, sType);
        } else {
            // IXoneView classes need a public (Context) constructor and other classes a no-arg
            // one. A null from the reflection wrappers is turned into a NullPointerException
            // naming the class.
            Class<View> nClass = (Class<View>) WrapReflection.SafeGetClass(sType);
			if (nClass == null) {
				throw new NullPointerException(
					"Cannot obtain class " + sType
				);
			} else if (IXoneView.class.isAssignableFrom(nClass)) {
                View 
                    nView = WrapReflection.SafeNewInstance(
                        WrapReflection.SafeGetConstructor(nClass, Context.class),
                        context
                    );
                if (nView != null) {
                    return (T)nView;
                } else {
                    throw new NullPointerException(
                        "Cannot obtain IXoneView instance of class " + sType
                    );
                }
            } else {
                //Views without a Context constructor
                View
                    nView = WrapReflection.SafeNewInstance(
                        WrapReflection.SafeGetConstructor(nClass)
                    );
                if (nView != null) {
                    return (T)nView;
                } else {
                    throw new NullPointerException(
                        "Cannot obtain view instance of class " + sType
                    );
                }
            }
        }
	}

    /**
     * Branches on what the loaded class implements. IXoneView classes get a new instance on every
     * call and are not cached. IXoneViewFactory classes are created once, cached and asked for a
     * view. Any other class is logged and built with its no-arg constructor. A package that is not
     * installed falls back to getNewInstance, which uses the same key, so a factory found in the
     * app itself is cached under the package name too.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static <T extends View> T loadPackageViewPlugin(
        Context context,
        String packageName,
        String sType
    ) throws Exception {
        // On a cache hit the method returns here, so the package lookup and certificate comparison
        // below only run until a factory has been cached for this key.
        String hashPackage = packageName + ":" + sType;
        IXoneViewFactory nFactory = mapLoadedFactories.get(hashPackage);
        if (nFactory != null) {
            // A factory cached while its init threw is still uninitialized, so init is retried
            // here before the view is requested.
            if (!nFactory.isInitialized()) {
                nFactory.init(context);
            }

            return nFactory.getNewView(context);
        }
        try {
            // GET_SIGNATURES fills nInfo.signatures, which the certificate comparison reads. A
            // NameNotFoundException thrown here is caught at the end of the method.
            PackageInfo
                nInfo =
                    context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            // Script plugins are held to the same certificates (xoneApp.loadPlugin).
            if (!isSignedByTrustedCertificate(nInfo, xoneApp.get().getTrustedPluginSignatures())) {
                // This exception is not caught in this class, so it reaches the caller and nothing
                // is loaded from the package.
                throw new SecurityException(
                    "Package " + packageName + " is not signed by a trusted certificate"
                );
            }

            // sourceDir is the package's APK, which holds the classes. nativeLibraryDir lets the
            // plugin's native libraries resolve.
            String
                sPath = nInfo.applicationInfo.sourceDir,
                sLibPath = nInfo.applicationInfo.nativeLibraryDir;

            // Uses the app's loader as parent, so with standard parent-first delegation, shared
            // types like IXoneView resolve to the same Class objects that the isAssignableFrom
            // checks compare against. A new loader is built each time a class is not served from
            // the cache.
            Class<?>
                cLoaded =  new PathClassLoader(sPath, sLibPath, context.getClassLoader()).loadClass(sType);
            if (IXoneView.class.isAssignableFrom(cLoaded)) {
                Constructor<?>
                    nConstructor = cLoaded.getConstructor(Context.class);

                return (T)nConstructor.newInstance(context);
            } else if (IXoneViewFactory.class.isAssignableFrom(cLoaded)) {

                hashPackage = (packageName + ":" + sType);
                nFactory = mapLoadedFactories.get(hashPackage);
                if (nFactory == null) {
                    Constructor<?>
                        nConstructor = cLoaded.getConstructor();

                    // The factory is put in the cache before init runs. If init throws, the entry
                    // stays uninitialized and the next call retries init through the isInitialized
                    // check.
                    nFactory = (IXoneViewFactory) nConstructor.newInstance();
                    mapLoadedFactories.put(hashPackage, nFactory);

                    nFactory.init(context);

                    return nFactory.getNewView(context);
                } else {
                    if (!nFactory.isInitialized()) {
                        nFactory.init(context);
                    }

                    return nFactory.getNewView(context);
                }
            } else {
                // Only a debug log; the class is still created through its public no-arg
                // constructor.
                Utils.DebugLog(
                    "XOneAndroidFramework",
                    "Class " + sType + " in package " + packageName +
                        " doesn't implement IXoneView interface."
                );

                Constructor<?>
                    nConstructor = cLoaded.getConstructor();

                return (T)nConstructor.newInstance();
            }
        } catch (PackageManager.NameNotFoundException ne) {
            Utils.DebugLog(
                "XOneAndroidFramework",
                "Module " + packageName + " is not installed. Searching now on main application package."
            );

            // packageName only forms the cache key from here on. sType is resolved on the app's
            // own class path.
            return getNewInstance(context, packageName, sType);
        }
    }

    /**
     * Returns true as soon as one signing certificate hashes, through
     * XOnePluginLoader.getCertificateHash, to a value in the set. A missing signatures array or an
     * empty set gives false. The deprecation warning comes from the PackageInfo.signatures API.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedByTrustedCertificate(PackageInfo nInfo, HashSet<String> trusted) {
        if (nInfo.signatures != null)
            for (Signature signature : nInfo.signatures)
                if (trusted.contains(XOnePluginLoader.getCertificateHash(signature)))
                    return true;
        return false;
    }

    /**
     * Reflection over the app's own class path. IXoneView classes get a new (Context) instance
     * each call, and IXoneViewFactory classes are cached per "packageName:sType" key. A factory
     * cached here is initialized only when it is created, unlike the isInitialized check in the
     * package path.
     */
    @SuppressWarnings({"unchecked", "unused"})
    public static <T extends View> T getNewInstance(
        Context context,
        String packageName,
        String sType
    ) throws Exception {
        Class<View>
            nClass = (Class<View>) WrapReflection.SafeGetClass(sType);
        if (nClass == null) {
            throw new NullPointerException(
                "Cannot obtain class " + sType
            );
        } else if (IXoneView.class.isAssignableFrom(nClass)) {
            View
                nView = WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(nClass, Context.class),
                    context
                );
            if (nView != null) {
                return (T) nView;
            } else {
                throw new NullPointerException(
                    "Cannot obtain IXoneView instance of class " + sType
                );
            }
        } else if (IXoneViewFactory.class.isAssignableFrom(nClass)) {
            String hashPackage = packageName + ":" + sType;

            IXoneViewFactory nFactory = mapLoadedFactories.get(hashPackage);
            if (nFactory == null) {
                nFactory = (IXoneViewFactory) WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(nClass)
                );

                // A null here leaves nothing cached, so the next request repeats the construction
                // attempt.
                if (nFactory == null) {
                    throw new NullPointerException(
                        "Cannot obtain new instance of view factory for class " + sType
                    );
                }

                //Initialize the view factory
                nFactory.init(context);

                //Cache the custom view factory
                mapLoadedFactories.put(hashPackage, nFactory);
            }

            return nFactory.getNewView(context);
        } else {
            View
                nView = WrapReflection.SafeNewInstance(
                    WrapReflection.SafeGetConstructor(nClass)
                );
            if (nView != null) {
                return (T)nView;
            } else {
                throw new NullPointerException(
                    "Cannot obtain view instance of class " + sType
                );
            }
        }
    }

	/**
	 * A non-empty "classid" takes precedence over "type". It is either "package:class" or an alias
	 * declared in installed packages' meta-data. Without it, the type code picks the view, and a
	 * missing type becomes "T".
	 */
	public static View getViewInstance(
		Context context,
		IXoneObject object,
		String sField
	) throws Exception {
        // Runs before any view is chosen, so it happens even when view creation below throws.
        EventsManager.addEvents(xoneApp.get(), object, object.getOwnerCollection(), "prop", sField);

        String
			sType = object.FieldPropertyValue(sField, "type"),
            sClassId = object.FieldPropertyValue(sField, "classid");

        if (!StringUtils.IsEmptyString(sClassId)) {
            //Load by custom viewid
            String sPackage = null;
            // For example, "com.example.views:com.example.views.Gauge" gives package
            // com.example.views and class com.example.views.Gauge. Anything after a second colon
            // is dropped.
            if (sClassId.contains(":")) {
                String[] sComponents = sClassId.split(":");
                sPackage = sComponents[0];
                sClassId = sComponents[1];
            } else {
                // An unknown alias leaves sPackage null and sClassId unchanged. The value is then
                // resolved as a class name in the app itself, unless it matches one of the fixed
                // plugin names.
                PluginInfo xInfo = findCustomViewByAlias(xoneApp.get(), sClassId);
                if (xInfo != null) {
                    sPackage = xInfo.getPackageName();
                    sClassId = xInfo.getClassId();
                }
            }

            return getViewInstance(context, sPackage, sClassId);
        }

		if (StringUtils.IsEmptyString(sType)) {
			Utils.DebugLog(
				"XOneAndroidFramework",
				"Warning, property " + sField + " of data object " + object.toString() + " does not define a type. Defaulting to type=\"T\""
			);

			sType = "T";
		}

        View nReturn;

		// Matching is case-sensitive, so "t" is not "T". It reaches the default branch, fails both
		// prefix tests and throws.
		switch (sType) {
            case "T" :
		        // For example, "T" with mask "Hh#:#Mm" gives XOneDateTime. With both linkedto and
		        // linkedfield set, it gives a linked-field view. Otherwise it gets the text view
		        // chosen by viewmode.
		        if (isOnlyTime(object, sField, sType)) {
		            //Sólo se muestra Hh:Mm --> No tiene viewmode, es más cómodo que el usuario pueda cambiar la
		            //hora sin necesidad de recurrir a un editor de fecha completo
		            nReturn = new XOneDateTime(context);
		        } else if (isLinkedToLinkedFieldProperty(object, sField)) {
		            nReturn = getLinkedToLinkedFieldView(context, object, sField);
		        } else {
	        		nReturn = getTextPasswordNumericView(context, object, sField);
		        }
		        break;
	        // Numeric and other text codes skip the time-mask check but otherwise follow the same
	        // linked-field or text rule.
	        case "N" :
	        case "X":
	        case "N2":
	        case "N3":
	        case "N4":
	        case "N5":
	        case "N6":
	        case "TN":
	        case "TN2":
	        case "TN3":
	        case "TN4":
	        case "TN5":
	        case "TN6" :
            case "THTML" :
		        if (isLinkedToLinkedFieldProperty(object, sField)) {
		            nReturn = getLinkedToLinkedFieldView(context, object, sField);
		        } else {
	        		nReturn = getTextPasswordNumericView(context, object, sField);
		        }
		        break;
	        case "TL" :
	            nReturn = new XOneLabelOnly(context);
	        	break;
	        case "IMG" :
	            // The default passed is true for readonly and false for zoom. Read-only images get
	            // an image view, zoomable only with zoom set, while editable ones get a signature
	            // view.
	            if (StringUtils.ParseBoolValue(object.FieldPropertyValue(sField, "readonly"), true)) {
	                if (StringUtils.ParseBoolValue(
	                    object.FieldPropertyValue(sField, "zoom"), false
	                )) {
	                    // FROYO is API level 8, which is Android 2.2 as the message says.
	                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	                        nReturn = new XOneImageViewZoom(context);
	                    } else {
	                        throw new UnsupportedOperationException(
	                            "Zoomable image property is only available on Android >= 2.2"
	                        );
	                    }
	                } else {
	                    nReturn = new XOneImageView(context);
	                }
	            } else {
	                nReturn = new XOneSignView(context);
	            }
		        break;
			case "D":
			case "DT":
			case "TT":
				nReturn = new XOneDateTime(context);
				break;
			case "WEB":
				nReturn = new XOneWebView(context);
				break;
			case "PH":
                nReturn = new XOnePhotoView(context);
				break;
	        case "B" :
	        case "BT" :
	        	nReturn = new XOneButton(context);
	            break;
	        case "AT" :
                nReturn = new XOneAttachment(context);
	            break;
	        case "NC" :
	        	nReturn = new XOneCheckBox(context);
	        	break;
	        case "DR" :
	            nReturn = getDrawingView(context, object, sField);
		        break;
	        case "Z" :
	            nReturn = getContentView(context, object, sField);
	            break;
	        case "VD":
	        	nReturn = getVideoProperty(context, object, sField);
	        	break;
	        default :
	        	// Any other code starting with "T" or "N", such as "TN7" or "NX", gets the text
	        	// view. Anything else, such as "Q", throws UnsupportedOperationException.
	        	if ((sType.startsWith("T")) || (sType.startsWith("N"))) {
                	nReturn = getTextPasswordNumericView(context, object, sField);
	        	} else {
	        		throw new UnsupportedOperationException("Property type " + sType + " not implemented");
	        	}
	    }
		
		return nReturn;
	}

    @SuppressWarnings("unchecked")
    private static <T extends View> T getNewCameraView(Context context) {
		// The cast is unchecked; with T bounded by View, any caller receives a View.
		return (T)new XOneCameraView(context);
	}

	private static boolean isLinkedToLinkedFieldProperty(
		IXoneObject setup, 
		String sField
	) throws Exception {
		String
			sLinkedTo = setup.FieldPropertyValue(sField, "linkedto"),
			sLinkedField = setup.FieldPropertyValue(sField, "linkedfield");
		
		// Both attributes must be non-empty, so linkedto alone or linkedfield alone gives false.
		return (
            !TextUtils.isEmpty(sLinkedTo) && !TextUtils.isEmpty(sLinkedField)
        );
	}
	
	private static View getLinkedToLinkedFieldView(
		Context context,
		IXoneObject setup, 
		String sField
	) throws Exception {			        
        // showinline defaults to false. The viewmode comparison is case-sensitive, and
        // SafeToString lets a missing viewmode fall through to XOneEditInline.
        if (
            StringUtils.ParseBoolValue(setup.FieldPropertyValue(sField, "showinline"), false)
        ) {
        	//linkedfield + viewmode="spinner" -> XOneSpinner, otherwise XOneEditInline
        	return 
        		(TextUtils.equals(
        			StringUtils.SafeToString(setup.FieldPropertyValue(sField, "viewmode")),
        			"spinner")
        		) ? new XOneSpinner(context) : new XOneEditInline(context);
        } else {
            //Sin la propiedad showinline el comportamiento por defecto es
            //mostar un mapa de vinculación (mapcoll) + textbox de lectura
            return new XOneMapColl(context);
        }
	}

	@SuppressWarnings("unchecked")
	private static View getContentView(
		Context context,
		IXoneObject object,
		String sField
	) throws Exception {
        // Unlike the text helper, viewmode is matched case-sensitively here. An empty value gives
        // the normal view, and an unknown one is logged and falls back to it.
        String sViewMode = object.FieldPropertyValue(sField, "viewmode");
        if (TextUtils.isEmpty(sViewMode)) {
            return new XOneContentNormalView(context);
        } else {
            switch (sViewMode) {
                case "picturemap":
		        	return new XOnePictureMap(context);
                case "expanview":
                // "expanview" is accepted as another spelling of "expandview".
                case "expandview":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        return new XOneContentExpandable(context);
                    } else {
                        throw new UnsupportedOperationException(
                            "Expandable content property is only available on Android >= 2.2"
                        );
                    }
                case "gridview":
                	if (
                        StringUtils.ParseBoolValue(
                            object.FieldPropertyValue(sField, "paging-enabled"), false
                        )
		        	) {
		        		return new XoneContentPager(context);
		        	} else {
                    	return new XOneGridView(context);
                	}
                case "openstreetmap":
                    return new XOneOpenStreetMapView(context);
		        // The class is loaded by name so this code builds and runs without the AR module.
		        // A missing class, or a failed instantiation, both end in
		        // PluginNotInstalledException.
		        case "arview":
		        	//Obtenemos la clase correspondiente de manera casera, por si el plugin no está procesado en esta versión.
		            Class<View>
		                nClassArView = 
		                	(Class<View>)WrapReflection.SafeGetClass("com.pelvera.android.framework.ar.views.XOneArView");
		            
		            if (nClassArView == null) {
		            	throw new PluginNotInstalledException(
	                		"AR camera view is not present on this framework build"
	                	);
		            } else {
		            	View
		            		nRet =
		            			WrapReflection.SafeNewInstance(
		            				WrapReflection.SafeGetConstructor(nClassArView, Context.class),
		            				context);
		            	if (nRet == null) {
		            		throw new PluginNotInstalledException(
		                		"Unknown error while instancing AR camera view"
		                	);		            		
		            	}
		            	
		                return nRet;		            	
		            }
                case "calendarview":
		        	//Like ArView, use factory methods to obtain
		        	if (consCalendar == null) {
                        //Only once, the constructor is cached
                        Class<View>
                            nClassCalendarView =
                            (Class<View>)WrapReflection.SafeGetClass("com.pelvera.android.calendarcontent.XoneContentCalendar");

                        if (nClassCalendarView == null) {
                            throw new PluginNotInstalledException("Calendar content view is not present on this framework build");
                        } else {
                            consCalendar = WrapReflection.SafeGetConstructor(nClassCalendarView, Context.class);
                            if (consCalendar == null) {
                                throw new PluginNotInstalledException("Cannot get appropiate constructor for calendar content view");
                            } else {
                                // This is the first successful lookup, and consCalendar is already
                                // cached for later calls.
                                return (View)consCalendar.newInstance(context);
                            }
                        }
		        	} else {
                        return (View)consCalendar.newInstance(context);
		        	}
                case "slideview":
                    return new XOneContentSlider(context);
                case "recyclerview":
                    return new XOneContentRecyclerView(context);
                case "mapview":
                    // mapview-embedded defaults to false, which gives the button view.
                    if (StringUtils.ParseBoolValue(object.FieldPropertyValue(sField, "mapview-embedded"), false)) {
                        return new XoneMapsViewEmbed(context);
                    } else {
                        return new XOneMapsViewButton(context);
                    }
                default:
                    Utils.DebugLog(
                        "XOneAndroidFramework",
                        "Unknown viewmode attribute " + sViewMode +
                            " for content property " + sField +
                            " in data object " + object.toString() +
                            ". We will instantiate a normal content"
                    );

                    return new XOneContentNormalView(context);
            }
        }
    }

    private static View getDrawingView(Context context, IXoneObject object, String sField) throws Exception {
        String sViewMode = object.FieldPropertyValue(sField, "viewmode");
        // "v2" matches in any case, and every other value, including empty, gives the original
        // drawing view.
        if (!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("v2") == 0) {
            return new XOneDrawingV2(context);
        } else {
            return new XOneDrawing(context);
        }
    }
    
    private static View getVideoProperty(
    	Context context,
    	IXoneObject object,
    	String sField
	) throws Exception {
    	String sViewMode = object.FieldPropertyValue(sField, "viewmode");
        // "camerapreview" matches in any case and gives the same camera view as the OCR plugin
        // names.
        if(!TextUtils.isEmpty(sViewMode) && sViewMode.compareToIgnoreCase("camerapreview") == 0) {
        	return getNewCameraView(context);
        } else {
        	//Fall back to standard view
        	return new XOneVideo(context);	
        }
    }
    
    private static boolean isOnlyTime(IXoneObject setup, String sField, String sType) throws Exception {
        // The mask must equal "Hh#:#Mm" exactly. From the "T" case the prefix test always holds.
        return (
        	(sType.startsWith("T")) && 
        	(StringUtils.StringsAreEqual(
            	"Hh#:#Mm",
            	setup.FieldPropertyValue(sField, "mask"))
                )
        );
    }

    private static View getTextPasswordNumericView(
            Context context, 
            IXoneObject object,
            String sField
    ) throws Exception {
    	String sViewMode = object.FieldPropertyValue(sField, "viewmode");
    	
    	//No hay un viewmode concreto - creamos el control normal
    	if (TextUtils.isEmpty(sViewMode)) {
    		return new XOneEditText(context);
    	}
    	
    	//Ha definido un viewmode
    	sViewMode = sViewMode.toLowerCase(Locale.US);
    	switch (sViewMode) {
    		case "slider":
    			return new XOneSlider(context);
    		case "rounded-slider":
    			return new XOneRoundedSlider(context);
    		case "rating-bar":
    		    return new XOneRatingBar(context);
    		default:
    			Utils.DebugLog(
    	                "XOneAndroidFramework",
    	                "Unknown viewmode attribute " + sViewMode + ". " +
    	                "Defaulting to normal type=\"T\""
    	        );
    			
    			//Sin viewmode conocido, devolvemos la vista normal
    			return new XOneEditText(context);
    	}
    }

    /**
     * Scans every installed package on each call, with no caching. The first alias that equals
     * sAlias exactly, case-sensitively, wins, and null means none matched. A null or empty alias
     * throws before the scan, and a duplicate alias anywhere throws from findAllCustomViews.
     */
    public static PluginInfo findCustomViewByAlias(Context context, String sAlias) {
        Context nContext = context.getApplicationContext();

        if (TextUtils.isEmpty(sAlias)) {
            throw new NullPointerException("findPluginByAlias(): sAlias == null");
        }

        final ArrayList<PluginInfo>
            nReader = findAllCustomViews(nContext);
        for (PluginInfo nInfo : nReader) {
            if (nInfo.getAlias().compareTo(sAlias) == 0) {
                return nInfo;
            }
        }

        return null;
    }

    /**
     * Reads the "xone_views" meta-data string of each installed application. For example,
     * "sign:com.example.SignView,gauge:com.example.Gauge" adds two PluginInfo entries for that
     * package.
     */
    private static ArrayList<PluginInfo> findAllCustomViews(Context context) {
        String sTempAlias, sTempClassId;
        Context
            nContext = context.getApplicationContext();
        ArrayList<PluginInfo>
            nReturn = new ArrayList<PluginInfo>();

        for (
            ApplicationInfo nInfo :
            nContext.getPackageManager().getInstalledApplications(
                PackageManager.GET_META_DATA
            )
        ) {
            // Packages without meta-data, or without a non-empty "xone_views" entry, add nothing.
            if (nInfo == null) {
                continue;
            }

            Bundle metaData = nInfo.metaData;
            if (metaData == null) {
                continue;
            }

            final String sCustomView =
                BundleUtils.SafeGetString(
                    metaData,
                    "xone_views",
                    ""
                );
            if (TextUtils.isEmpty(sCustomView)) {
                continue;
            }

            //Find the custom views, as alias:classid pairs
            String[] sComponents = sCustomView.split(",");
            for (String sComponent : sComponents) {
                String[] sAction = sComponent.split(":");

                // Entries without exactly one colon, such as "gauge" or "a:b:c", are skipped
                // silently. Parts are not trimmed, so " gauge" is a different alias from "gauge".
                if (sAction.length == 2) {
                    //Check uniqueness, there shouldn't exist more than 1
                    //alias with the same name
                    sTempAlias = sAction[0];
                    sTempClassId = sAction[1];

                    // This is a linear, case-sensitive check, so "Sign" and "sign" can both exist.
                    // One duplicate, within a package or across packages, aborts the whole scan,
                    // so every alias lookup then fails.
                    for (PluginInfo nInfoTemp : nReturn) {
                        if (nInfoTemp.getAlias().compareTo(sTempAlias) == 0) {
                            //Error, alias ya registrado anteriormente
                            throw new SecurityException(
                                "Error, multiple custom views define the same alias " + sTempAlias
                            );
                        }
                    }

                    nReturn.add(
                        new PluginInfo(nInfo.packageName, sTempAlias, sTempClassId)
                    );
                }
            }
        }

        return nReturn;
    }
}
