/*
 * Splits a script name into collection, node and field parts once, at construction, and returns
 * single trimmed lines of the script text on request.
 */
package com.pelvera.android.javascript.debugguer;

import android.text.TextUtils;

import com.pelvera.android.utils.ExceptionUtils;
import com.pelvera.android.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public class ScriptInfo {
	public static final String ONCHANGE = "onchange";
	private static final String FIELD_MARKER = "field[@";
	
	private final CharSequence sScriptName;
	private final CharSequence sScriptText;
	
	private CharSequence sCollectionName;
	private CharSequence sNodeName;
	private CharSequence sFieldName;
	
	public ScriptInfo(CharSequence sScriptName, CharSequence sScriptText){
		this.sScriptName = sScriptName;
		this.sScriptText = sScriptText;
		
		parse();
	}
	
	/**
	 * A name without '@' is all node name. Otherwise the collection runs from after '@' to the
	 * first '|', then '|' and the next two characters are skipped and the node runs to the first
	 * '/' (to '//' when the name contains onchange, where the field is cut from after field[@ up
	 * to the next '/'). Example: a@C|xyN/q gives collection C and node N. A missing '|' or node
	 * terminator makes substring throw.
	 */
	private void parse(){
		int pos = this.sScriptName.toString().indexOf('@');
		if(pos < 0){
			sCollectionName = "";
			sNodeName = sScriptName;
			sFieldName = "";
		}
		else{
			int posEnd = this.sScriptName.toString().indexOf("|");
			sCollectionName = this.sScriptName.toString().substring(pos + 1, posEnd);
			
			CharSequence sTemp = this.sScriptName.toString().substring(posEnd + 3); 
			if(this.sScriptName.toString().contains(ONCHANGE)){
				pos = sTemp.toString().indexOf("//");
				sNodeName = sTemp.toString().substring(0, pos);
				
				CharSequence instr = this.sScriptName.toString();
				int i = instr.toString().indexOf(FIELD_MARKER);
				instr = instr.toString().substring(i+FIELD_MARKER.length());
				i = instr.toString().indexOf('/');
				instr = instr.toString().substring(0, i);
				sFieldName = instr;
			}
			else{
				pos = sTemp.toString().indexOf("/");
				sNodeName = sTemp.toString().substring(0, pos);
			}
		}
	}
	
	public CharSequence getCollectionName(){
		return this.sCollectionName;
	}
	
	public CharSequence getNodeName() {
		return this.sNodeName;
	}

	public CharSequence getFieldName() {
		return this.sFieldName;
	}

	/**
	 * Line numbers start at 1: the loop reads that many lines and keeps the last, so 0 or less, a
	 * line past the end, or an empty line all give null.
	 */
	public String getLine(int line) {
        StringReader ssStream = null;
        BufferedReader bs = null;
        String sFinal = null;
        try {
        	ssStream = new StringReader(sScriptText.toString());
        	bs = new BufferedReader(ssStream);
        	String tmp = null; 
        	int i = 0;

        	while (i++ < line)
				try {
					tmp = bs.readLine();
				} catch (IOException e) {
					throw ExceptionUtils.throwUnchecked(e);
				}
        	sFinal = tmp;
        }
        finally{
        	Utils.closeSafely(bs, ssStream);
        }
        
        if(TextUtils.isEmpty(sFinal))
        	return null;
        else
        	return sFinal.trim();
	}

}
