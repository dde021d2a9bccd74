package xone.runtime.core;
import android.os.Parcelable;
import com.pelvera.android.javascript.interfaces.GuiCallback;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ILocale;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneApp;
import java.util.Locale;
import xone.interfaces.IDebuggingProcess;
import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.IXoneFileLoader;
import xone.interfaces.RuntimeTypeInfoType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;

@ScriptAllowed
public class XoneApplication implements
        IXoneApp, 
        IScriptRuntime,
        IRuntimeObject,
        IXoneFileLoader,
        IDebuggingProcess,
        ILocale,
        GuiCallback,
        Parcelable {
	/**
	 * Maps a scripting object name and one of its member names to the member's runtime
	 * type descriptor, or null when the member is unknown.
	 */
	private IRuntimeTypeInfo CreateOwnTypeInfo(String strObject, String strMember)
	{
	    // ti stays null unless a branch builds a holder. The LoadMessageFile, LoadIncludeFile and
	    // SafeRound branches set it without returning, so they reach the caller only through the
	    // final return.
	    XoneVBSTypeInfoHolder ti = null;
	    
	    // Lowercasing with Locale.US keeps matching independent of the device locale. Under a
	    // Turkish default locale, "ITEM" would lower to a dotless "ıtem" and match nothing. A null
	    // strMember throws NullPointerException here, before the object name is checked.
	    String strMemberLC = strMember.toLowerCase(Locale.US);
	    
	    // Object names are compared ignoring case, so "XONEAPPLICATION" and "XoneApplication"
	    // select the same block. The object blocks are separate ifs, but a name can equal at most
	    // one of them, so only one block runs. A null strObject throws NullPointerException.
	    if (strObject.equalsIgnoreCase("xoneapplication"))
	    {
	    	if (strMemberLC.equals("allowedenterprises"))
	        {
	            // The first constructor argument is the canonical spelling handed back to callers,
	            // whatever case the script used. For example, "allowedenterprises" and
	            // "ALLOWEDENTERPRISES" both yield "AllowedEnterprises".
	            ti = new XoneVBSTypeInfoHolder("AllowedEnterprises", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("allowedusers"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AllowedUsers", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("apppath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AppPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("connstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ConnString", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("consoleoutput"))
	        {
	            return new XoneVBSTypeInfoHolder("ConsoleOutput", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("currententerprise"))
	        {
	            return new XoneVBSTypeInfoHolder("CurrentEnterprise", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("createcollection"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CreateCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            // Parameters are registered in call order, so reordering AddParam calls changes
	            // which argument position each name describes.
	            ti.AddParam("Name", 1, false);
	            ti.AddParam("Node", 8, false);
	            
	            return ti;
	        }
	        else if (strMemberLC.equals("datemask"))
	        {
	            return new XoneVBSTypeInfoHolder("DateMask", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("decryptstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("DecryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Source", 1, false);
	            ti.AddParam("Flags", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("executesql"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteSQL", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CommandString", 1, false);
	            return ti;
	        }
	        
	        else if (strMemberLC.equals("encryptstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("EncryptString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Source", 1, false);
	            ti.AddParam("Flags", 3, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("error"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Error", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("failwithmessage"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FailWithMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Code", 3, false);
	            ti.AddParam("Message", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("filespath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FilesPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("sdcardpath"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SDCardPath", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getcollection"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Name", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getcollectioncount"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetCollectionCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("getmessage"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetMessage", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Key", 1, false);
	            // Across this table the third AddParam argument is true only on trailing
	            // parameters, as with Default here or Encoding and barcodetype elsewhere. New
	            // parameters passed false should go before any passed true.
	            ti.AddParam("Default", 1, true);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("isreplicating"))
	        {
	            ti = new XoneVBSTypeInfoHolder("IsReplicating", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("loadmessagefile"))
	        {
	            // This branch does not return. The holder survives because the next chain has no
	            // "loadmessagefile" branch and the later object blocks cannot match, so it reaches
	            // the final return.
	            ti = new XoneVBSTypeInfoHolder("LoadMessageFile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Language", 1, false);
	            ti.AddParam("Filename", 1, false);
	        }
	
	        // This plain if starts a second chain. For "loadmessagefile" none of its branches
	        // match, so ti keeps the holder built above. Adding a branch here for a member already
	        // handled above would replace that holder.
	        if (strMemberLC.equals("loadincludefile"))
	        {
	            // Like LoadMessageFile, this branch does not return and relies on the final return
	            // to deliver the holder.
	            ti = new XoneVBSTypeInfoHolder("LoadIncludeFile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Filename", 1, false);
	            ti.AddParam("ScriptLanguage", 1, false);
	            ti.AddParam("Encoding", 1, true);
	        }
	
	        else if (strMemberLC.equals("objectprefix"))
	        {
	            return new XoneVBSTypeInfoHolder("ObjectPrefix", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("popvalue"))
	        {
	            return new XoneVBSTypeInfoHolder("PopValue", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("pushvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PushValue", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("pushvalueandexit"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PushValueAndExit", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("varianttostring"))
	        {
		        // This must stay identical to VariantToString in the XoneDataCollection block,
		        // since scripts can reach the same function through either object.
		        ti = new XoneVBSTypeInfoHolder("VariantToString", RuntimeTypeInfoType.RTTI_FUNCTION);
		        ti.AddParam("Value", 255, false);
		        ti.AddParam("Flags", 3, true);
		        return ti;
	        }
	        else if (strMemberLC.equals("globalmacro"))
	        {
	        	ti = new XoneVBSTypeInfoHolder("GlobalMacro", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Macro", 255, false);
	            return ti;
	        }    
	
	        else if (strMemberLC.equals("writeconsolestring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("WriteConsoleString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 1, false);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("replicationid"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ReplicationID", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("saferound"))
	        {
	            // SafeRound is registered as a property taking two parameters, like Item or Macro.
	            // It does not return here, so it also depends on the final return.
	            ti = new XoneVBSTypeInfoHolder("SafeRound", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Value", 5, false);
	            ti.AddParam("Digits", 2, false);
	        }
	
	        else if (strMemberLC.equals("selectivereplication"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SelectiveReplication", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	
	        else if (strMemberLC.equals("userinterface"))
	        {
	            ti = new XoneVBSTypeInfoHolder("UserInterface", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	    }

	    // XoneDataCollection
	    if (strObject.equalsIgnoreCase("xonedatacollection"))
	    {
	        // Member names here overlap with XoneDataObject (item, loadall, objectindex,
	        // idfieldname and others). They resolve separately per object, and several have
	        // different parameter lists.
	        if (strMemberLC.equals("accessstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
	            return ti;
	        }
	        else if (strMemberLC.equals("additem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("AddItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Item", 8, false);
	            ti.AddParam("Index", 2, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("browsedeleteall"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseDeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("browsedeletewithnorules"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseDeleteWithNoRules", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("browselength"))
	        {
	            return new XoneVBSTypeInfoHolder("BrowseLength", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("clear"))
	        {
	            return new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("collpropertyvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CollPropertyValue", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("AttrName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("count"))
	        {
	            return new XoneVBSTypeInfoHolder("Count", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("createclone"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CreateClone", RuntimeTypeInfoType.RTTI_FUNCTION);
	            return ti;
	        }
	        else if (strMemberLC.equals("createobject"))
	        {
	            ti = new XoneVBSTypeInfoHolder("CreateObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NewObj", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("currentitem"))
	        {
	            return new XoneVBSTypeInfoHolder("CurrentItem", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("deleteall"))
	        {
	            return new XoneVBSTypeInfoHolder("DeleteAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("deleteitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("DeleteItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("ObjectKey", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("executesqlstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteSqlString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sentence", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("developedaccessstring"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedAccessString", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("developedfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("developedlinkfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("DevelopedLinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("endbrowse"))
	        {
	            return new XoneVBSTypeInfoHolder("EndBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("filter"))
	        {
	            return new XoneVBSTypeInfoHolder("Filter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("findobject"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FindObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("SearchCriteria", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("full"))
	        {
	            return new XoneVBSTypeInfoHolder("Full", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("getproperties"))
	        {
	            return new XoneVBSTypeInfoHolder("GetProperties", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("generaterowid"))
	        {
	            return new XoneVBSTypeInfoHolder("GenerateRowId", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("group"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Group", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("groupcount"))
	        {
	            return new XoneVBSTypeInfoHolder("GroupCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("idfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("idoutcurrency"))
	        {
	            return new XoneVBSTypeInfoHolder("IDOutCurrency", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("isbrowsing"))
	        {
	            return new XoneVBSTypeInfoHolder("IsBrowsing", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("islocked"))
	        {
	            return new XoneVBSTypeInfoHolder("IsLocked", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("item"))
	        {
	            // On a collection, Item takes a required Key and an optional Val. On a data
	            // object, Item takes only Key.
	            ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            ti.AddParam("Val", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("swapitems"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SwapItems", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("nPreviousIndex", 2, false);
	            ti.AddParam("nNextIndex", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("linkfilter"))
	        {
	            return new XoneVBSTypeInfoHolder("LinkFilter", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("loadall"))
	        {
	            return new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("lock"))
	        {
	            return new XoneVBSTypeInfoHolder("Lock", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("macro"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Macro", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Name", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("macrocount"))
	        {
	            return new XoneVBSTypeInfoHolder("MacroCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.compareTo("movefirst") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveFirst", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("movelast") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveLast", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("moveprevious") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MovePrevious", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.compareTo("movenext") == 0)
	        {
	            return new XoneVBSTypeInfoHolder("MoveNext", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("multiplekey"))
	        {
	            return new XoneVBSTypeInfoHolder("MultipleKey", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("objectindex"))
	        {
	            // ObjectIndex on a collection takes the Item to locate. The XoneDataObject version
	            // takes no parameters.
	            ti = new XoneVBSTypeInfoHolder("ObjectIndex", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Item", 8, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("name"))
	        {
	            return new XoneVBSTypeInfoHolder("Name", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownerapp"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownerobject"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerObject", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertycount"))
	        {
	            return new XoneVBSTypeInfoHolder("PropertyCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertyname"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyName", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 2, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertytitle"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertygroup"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("proptype"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropType", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propvisibility"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropVisibility", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("reload"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Reload", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Node", 8, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("removeitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("RemoveItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Index", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("saveall"))
	        {
	            return new XoneVBSTypeInfoHolder("SaveAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("sort"))
	        {
	            return new XoneVBSTypeInfoHolder("Sort", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("startbrowse"))
	        {
	            ti = new XoneVBSTypeInfoHolder("StartBrowse", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Count", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("stringkey"))
	        {
	            return new XoneVBSTypeInfoHolder("StringKey", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("unlock"))
	        {
	            return new XoneVBSTypeInfoHolder("Unlock", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("updateidfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("UpdateIdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("variables"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Item", 255, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("varianttostring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("VariantToString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Value", 255, false);
	            ti.AddParam("Flags", 3, true);
	            return ti;
	        }
	        
	    }
	
	    // XoneDataObject
	    if (strObject.equalsIgnoreCase("xonedataobject"))
	    {
	        // The unknown-member result stays null for this object because every matching branch
	        // below returns directly.
	        if (strMemberLC.equals("clearallvariables"))
	        {
	            return new XoneVBSTypeInfoHolder("ClearAllVariables", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	
	        // This starts a new if rather than an else-if. The outcome is unchanged because the
	        // clearallvariables branch above always returns.
	        if (strMemberLC.equals("clone"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Clone", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CopyId", 6, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("contents"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Contents", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Name", 255, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("contentscount"))
	        {
	            return new XoneVBSTypeInfoHolder("ContentsCount", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("create"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Create", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Params", 7, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("deleteobject"))
	        {
	            return new XoneVBSTypeInfoHolder("DeleteObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("dirty"))
	        {
	            return new XoneVBSTypeInfoHolder("Dirty", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("executenode"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ExecuteNode", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NodeName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("fieldpropertyvalue"))
	        {
	            ti = new XoneVBSTypeInfoHolder("FieldPropertyValue", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("FieldName", 1, false);
	            ti.AddParam("AttrName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("idfieldname"))
	        {
	            return new XoneVBSTypeInfoHolder("IdFieldName", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("invokemethod"))
	        {
	            ti = new XoneVBSTypeInfoHolder("InvokeMethod", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MethodName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("item"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Item", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("loadall"))
	        {
	            return new XoneVBSTypeInfoHolder("LoadAll", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("objectitem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ObjectItem", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            ti.AddParam("SearchCollName", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("olditem"))
	        {
	            ti = new XoneVBSTypeInfoHolder("OldItem", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("objectindex"))
	        {
	            return new XoneVBSTypeInfoHolder("ObjectIndex", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("ownerapp"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerApp", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("ownercollection"))
	        {
	            return new XoneVBSTypeInfoHolder("OwnerCollection", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("propertygroup"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyGroup", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("propertytitle"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PropertyTitle", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("FieldName", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("refresh"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Refresh", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sentence", 1, true);
	            return ti;
	        }
	        else if (strMemberLC.equals("save"))
	        {
	            return new XoneVBSTypeInfoHolder("Save", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("setownercoll"))
	        {
	            ti = new XoneVBSTypeInfoHolder("SetOwnerColl", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("NewColl", 1, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("variables"))
	        {
	            ti = new XoneVBSTypeInfoHolder("Variables", RuntimeTypeInfoType.RTTI_PROPERTY);
	            ti.AddParam("Key", 255, false);
	            return ti;
	        }
	        
	        else if (strMemberLC.equals("bind"))
	        {
	        	// The canonical name is "bind" in lower case, unlike most entries, and callers
	        	// receive that exact spelling. The same holds for openfile, openurl, ensurevisible
	        	// and startscanner.
	        	ti = new XoneVBSTypeInfoHolder("bind", RuntimeTypeInfoType.RTTI_FUNCTION);
	        	ti.AddParam("propName", 1, false);
	        	ti.AddParam("eventName", 1, false);
	        	ti.AddParam("functionName", 255, false);
	        	return ti;
	        }
	    }
	
	    // XoneError
	    if (strObject.equalsIgnoreCase("xoneerror"))
	    {
	        if (strMemberLC.equals("number"))
	        {
	            return new XoneVBSTypeInfoHolder("Number", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("description"))
	        {
	            return new XoneVBSTypeInfoHolder("Description", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("failedsql"))
	        {
	            return new XoneVBSTypeInfoHolder("FailedSQL", RuntimeTypeInfoType.RTTI_PROPERTY);
	        }
	        else if (strMemberLC.equals("clear"))
	        {
	            return new XoneVBSTypeInfoHolder("Clear", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	    }

	    //XoneUserInterface
	    if (strObject.equalsIgnoreCase("xoneuserinterface"))
	    {
	        if (strMemberLC.equals("msgbox"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBox", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("msgboxex"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBoxEx", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("openmenu"))
	        {
	            ti = new XoneVBSTypeInfoHolder("OpenMenu", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CollName", 1, false);
	            ti.AddParam("Mask", 3, false);
	            ti.AddParam("Mode", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("showcollection"))
	        {
	            ti = new XoneVBSTypeInfoHolder("ShowCollection", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("CollName", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("getinputstring"))
	        {
	            ti = new XoneVBSTypeInfoHolder("GetInputString", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("msgboxwithsound"))
	        {
	            ti = new XoneVBSTypeInfoHolder("MsgBoxWithSound", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("MessageText", 1, false);
	            ti.AddParam("Caption", 1, false);
	            ti.AddParam("Options", 3, false);
	            ti.AddParam("Sound", 1, false);
	            ti.AddParam("Vibrate", 1, false);
	            ti.AddParam("Repeat", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("playsoundandvibrate"))
	        {
	            ti = new XoneVBSTypeInfoHolder("PlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("Sound", 1, false);
	            ti.AddParam("Vibrate", 1, false);
	            ti.AddParam("Repeat", 3, false);
	            return ti;
	        }
	        else if (strMemberLC.equals("stopplaysoundandvibrate"))
	        {
	            return new XoneVBSTypeInfoHolder("StopPlaySoundAndVibrate", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("startgps"))
	        {
	            return new XoneVBSTypeInfoHolder("StartGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("stopgps"))
	        {
	            return new XoneVBSTypeInfoHolder("StopGPS", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("signdataobject"))
	        {
	            return new XoneVBSTypeInfoHolder("SignDataObject", RuntimeTypeInfoType.RTTI_FUNCTION);
	        }
	        else if (strMemberLC.equals("openfile"))
	        {
	            // The member name is registered as "openfile", all lower case, and the single
	            // parameter is named "path".
	            ti = new XoneVBSTypeInfoHolder("openfile", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("path", 1, false);
	            return ti;
	        } 
	        else if (strMemberLC.equals("openurl"))
	        {
	            ti = new XoneVBSTypeInfoHolder("openurl", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("path", 1, false);
	            return ti;
	        } 
	        
	        else if (strMemberLC.equals("ensurevisible"))
	        {
	            // This takes two required string parameters, target and targettype, in that order.
	            ti = new XoneVBSTypeInfoHolder("ensurevisible", RuntimeTypeInfoType.RTTI_FUNCTION);
	            ti.AddParam("target", 1, false);
	            ti.AddParam("targettype", 1, false);
	            return ti;
	        }
	        //BarcodeType optional
	        else if (strMemberLC.equals("startscanner"))
		    {
		        ti = new XoneVBSTypeInfoHolder("startscanner", RuntimeTypeInfoType.RTTI_FUNCTION);
		        ti.AddParam("scanertype", 1, false);
		        ti.AddParam("barcodetype", 1, true);
		       
		        return ti;
		    }
	    }

	    // This returns null for an unknown object or member. It also returns the LoadMessageFile,
	    // LoadIncludeFile and SafeRound holders, whose branches set ti without returning. Every
	    // non-null result is a new holder, so no instance is shared between calls.
	    return ti;
	}
}
