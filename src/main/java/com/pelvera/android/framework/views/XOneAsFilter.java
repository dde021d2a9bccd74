/*
 * Builds a vertical panel of filter inputs from the "asfilter" node of a collection's properties,
 * turning each "field" child into a checkbox, combo, date or text item. Each item is inflated from
 * a layout template and placed in a RelativeLayout row; the rows are stacked in this LinearLayout.
 * An item's initial value comes from its "value" attribute, expanded by evaluateMacro for date and
 * current-user macros. Clicks on the delete, date and combo buttons are handled here: delete
 * clears the text, and date and combo pass the field name and text view to the hosting
 * MainListCollectionActivity, which opens a dialog. Errors from a click are passed to that
 * activity.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.MainListCollectionActivity;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;

import java.util.Calendar;
import java.util.Date;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * One instance is the click and checked-change listener for every item it creates, so onClick has
 * to tell items apart by the clicked view's id and the field-name tags set in the set*Item
 * methods.
 */
public class XOneAsFilter extends LinearLayout implements CompoundButton.OnCheckedChangeListener,OnClickListener {

    /**
     * Shared layout params for every row container added to this LinearLayout, so all rows get the
     * same width, nFixedWidth.
     */
    private LinearLayout.LayoutParams lpMain;
    
    /**
     * 90% of the screen width in portrait, WRAP_CONTENT in landscape; used for the rows and for
     * each item inside them.
     */
    private int nFixedWidth;

    /**
     * Read once at construction and not refreshed later; setData uses it to decide whether each
     * field starts a new row.
     */
    private int nOrientation;
    /**
     * The row that new items are added to; setData replaces it each time a new row begins, so it
     * always points at the last row.
     */
    private RelativeLayout vContainer;

    public XOneAsFilter (Context context) {
        super(context);
        initFromConstructor ();
    }


    public XOneAsFilter(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromConstructor ();
    }

    public XOneAsFilter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromConstructor ();
    }

    public XOneAsFilter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initFromConstructor ();
    }

    /**
     * Called by every constructor so that the first row exists before setData adds anything.
     */
    private void initFromConstructor () {
        Context context = getContext();
        
        setOrientation(VERTICAL);

        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The cast truncates, e.g. a 1080 px wide screen gives 972.0 and so 972 px; 1081 px
            // gives 972.9, also 972.
            nFixedWidth = (int) (0.9 * context.getResources().getDisplayMetrics().widthPixels);
        } else {
            nFixedWidth = LayoutParams.WRAP_CONTENT;
        }

        lpMain = new LinearLayout.LayoutParams(nFixedWidth, LayoutParams.WRAP_CONTENT);
        
        vContainer = new RelativeLayout(context);
        addView(vContainer, lpMain);
                
        nOrientation = context.getResources().getConfiguration().orientation; 
    }
    
    /**
     * Reads the "field" children of the "asfilter" property node in document order and adds one
     * item per child; with no "asfilter" node nothing is added. Exceptions from macro evaluation
     * or a missing fldname propagate to the caller.
     */
    public void setData(IXoneCollection dataCol) throws Exception {
        IXmlNode asfilter = dataCol.getProperties().SelectSingleNode("asfilter");

        if (asfilter == null) return;

        IXmlNodeList filterNodes = asfilter.SelectNodes("field");

        // Ids are assigned in sequence from 10000, one per field node, whether or not an item was
        // built, so the previous field always has id - 1.
        int id = 10000;

        for (int i = 0; i < filterNodes.count(); i++){

            final IXmlNode xoFilterNode = filterNodes.get(i);

            LinearLayout itemFilterNode = addNewNodeToFilter(vContainer, dataCol, xoFilterNode, id);

            // Only a newly inflated item has no parent; an item found again by its tag is already
            // in the row and must not be added a second time. A null item means the node had no
            // name.
            if (itemFilterNode != null && itemFilterNode.getParent() == null){
                RelativeLayout.LayoutParams lpItemField = new RelativeLayout.LayoutParams(nFixedWidth, LayoutParams.WRAP_CONTENT);

                // Items after the first in a row are placed to the right of the previous field's
                // item. For example, in landscape with newline="false" on the first field, field
                // 10000 is aligned left and field 10001 is placed RIGHT_OF 10000 in the same row.
                if (vContainer.getChildCount() > 0){
                    lpItemField.addRule(RelativeLayout.RIGHT_OF, id - 1);
                }
                else{
                    lpItemField.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                }

                vContainer.addView(itemFilterNode, lpItemField);
            }

            String strNewLine = xoFilterNode.getAttrValue("newline");

            // A new row is started after a field unless its newline attribute is "false" and the
            // device is in landscape, so in portrait each field gets its own row.
            if ((StringUtils.StringsAreEqual("false", strNewLine) == false) || (nOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                // A row is only created when another field follows, so there is never an empty
                // trailing row.
                if (filterNodes.count() > (i +1)){
                    vContainer = new RelativeLayout(getContext());
                    addView(vContainer, lpMain);
                }
            }

            id++;
        }
    }

    /**
     * Looks in the given container for a view tagged "##ITEM##" plus the field name and inflates
     * the template without a parent only if none is found. Reuse keeps the text a user already
     * entered, because the set*Item methods fill text only when it is empty.
     */
    private LinearLayout getItemLayout(ViewGroup vContainer, int id, String fldname) {
        StringBuilder sbItmName = new StringBuilder("##ITEM##").append(fldname);
        LinearLayout li = (LinearLayout) vContainer.findViewWithTag(sbItmName.toString());

        if (null == li) {
            li = (LinearLayout) ViewGroup.inflate(getContext(), id, null);
            li.setTag(sbItmName.toString());
        }
        return li;
    }

    /**
     * Expands a value macro; a macro may appear bare or wrapped in "##". Empty input gives null,
     * and anything not recognised is returned unchanged. Date results are formatted with
     * Utils.toDeviceLocaleDate, so later code can parse them back with the device date format.
     */
    @SuppressWarnings("deprecation")
	private String evaluateMacro(String value, String operator, String[] arrParams) throws Exception {
        
        if (TextUtils.isEmpty(value)) return null;

        if (value.equals("FIRSTMONTHDAY") || value.equals("##FIRSTMONTHDAY##")){
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return Utils.toDeviceLocaleDate(getApplicationContext(), calendar.getTime()); 
        }
        else if (value.equals("FIRSTYEARDAY") || value.equals("##FIRSTYEARDAY##")){
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_YEAR, 1);
            return Utils.toDeviceLocaleDate(getContext(), calendar.getTime()); 
        }
        else if (value.equals("LASTMONTHDAY") || value.equals("##LASTMONTHDAY##")){
            final Calendar calendar = Calendar.getInstance();
            // getActualMaximum gives the real length of the current month, e.g. 29 for February in
            // a leap year.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            return Utils.toDeviceLocaleDate(getContext(), calendar.getTime());            
        }
        else if (value.equals("TODAY") || value.equals("##TODAY##")){
            // addNewNodeToFilter passes a null operator, so there TODAY yields a plain date; the
            // FFVAL and FTVAL operators add the start-of-day or end-of-day time.
            if (operator == null){
                return Utils.toDeviceLocaleDate(getApplicationContext(), Calendar.getInstance().getTime()); 
            }
            else if (operator.equals("##FFVAL##")){
                return Utils.toDeviceLocaleDate(getApplicationContext(), Calendar.getInstance().getTime()) + " 00:00:00"; 
            }
            else if (operator.equals("##FTVAL##")){
                return Utils.toDeviceLocaleDate(getApplicationContext(), Calendar.getInstance().getTime()) + " 23:59:59"; 
            }
            else{
                return Utils.toDeviceLocaleDate(getApplicationContext(), Calendar.getInstance().getTime()); 
            }                                                        
        }
        else if (value.equals("NOW") || value.equals("##NOW##")){
            return Utils.getDeviceLocaleCurrentDateTime(getApplicationContext());
        }
        else if (value.equals("DATEADD") || value.equals("DATEDIFF")){
            // Reached through the parenthesis branch below. For example, "##DATEADD(TODAY,7)##"
            // gives the params ["TODAY","7"]: TODAY expands to today's date, "7" comes back
            // unchanged, and the result is seven days later. Any other number of parameters
            // returns the macro name itself.
            if (arrParams.length==2){

                String fromDate = evaluateMacro(arrParams[0], operator, null);
                String days = evaluateMacro(arrParams[1], operator, null);
            
                if (fromDate ==null || days == null){
                    throw new IllegalArgumentException("Invalid date macro");
                }

                // The date is read in the device's short date format, the one toDeviceLocaleDate
                // writes for TODAY and the other date macros.
                java.text.DateFormat dateFormat = DateFormat.getDateFormat(getApplicationContext());
            
                // The parts are not trimmed, so "TODAY, 7" passes " 7" and Integer.parseInt throws
                // NumberFormatException.
                final int totalDays = Integer.parseInt(days);            

                final Calendar calendar = Calendar.getInstance();

                // java.text.DateFormat.parse throws ParseException when the text does not start
                // with a date in that format.
                Date dtFromDate = dateFormat.parse(fromDate);
                
                if (dtFromDate==null){
                    throw new IllegalArgumentException("Cannot parse date");
                }
                
                calendar.setTime(dtFromDate);
                
                if (value.equals("DATEADD")){
                    calendar.add(Calendar.DAY_OF_YEAR, totalDays);                
                }
                else{
                    // DATEDIFF subtracts the days. Calendar.add carries into earlier months and
                    // years, e.g. 2 January minus 5 days is 28 December of the year before.
                    calendar.add(Calendar.DAY_OF_YEAR, totalDays*-1);    
                }                                        

                return Utils.toDeviceLocaleDate(getApplicationContext(), calendar.getTime());                                        
            }            
            else{
                return value;
            }                        
        }                        
        else if (value.equals("CURRENT-USER")){
            // arrParams[0] is the user field name, supplied by the parenthesis form, e.g.
            // "CURRENT-USER(NAME)". The application context is cast to IXoneAndroidApp to reach
            // the current user.
            return ((IXoneAndroidApp)getApplicationContext()).appData().getUser().GetRawStringField(arrParams[0]);          
        }
        else if (value.contains("(") && value.contains(")")){
            
            // The first "(" and the first ")" bound the parameters, and anything after ")" (such
            // as a closing "##") is ignored. The name before "(" is evaluated again with the
            // comma-split parameters.
            final int szParamsStart = value.indexOf("(");
            final int szParamsEnd = value.indexOf(")");
            final String paramsSubstring = value.substring(szParamsStart + 1, szParamsEnd);
            
            final String nextMacro;
            
            if (value.startsWith("##")){
                nextMacro = value.substring(2, szParamsStart);   
            }
            else{
                nextMacro = value.substring(0, szParamsStart);
            }
                        
            return evaluateMacro(nextMacro, operator, paramsSubstring.split(","));
        }
        else{
            return value;
        }
    }

    /**
     * The template's children are used by position: 0 is the label, 1 is the value text and 2 is
     * the button. value must be a String or null because of the cast.
     */
    private LinearLayout setDateItem (ViewGroup vContainer, String fldName, String fldLabel, int rightspacing, Object value) {

        String val = null;

        if ((value != null) && ((String) value).length() > 0) {
            val = (String) value;
        }

        LinearLayout li = getItemLayout(vContainer, R.layout.filterdatetemplate, fldName);

        TextView txt = (TextView) li.getChildAt(0);

        // A width of 0 hides the label entirely, while the value text still gets a zero minimum
        // width.
        if (rightspacing == 0){
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(fldLabel);
        }

        TextView txtValue = (TextView) li.getChildAt(1);

        // The value is written only when the text is empty, so a date already chosen in a reused
        // item is kept.
        if (StringUtils.IsEmptyString((String) txtValue.getText())){
            if (val == null) {
                txtValue.setText(null);
            } else {
                txtValue.setText(val);
            }
        }

        // onClick reads the field name back from this tag on the date text view.
        txtValue.setTag(fldName);
        txtValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);

        Rect rec = new Rect();

        TextPaint paint = txtValue.getPaint();
        paint.getTextBounds("M", 0, 1, rec);

        // The minimum width is the width of "M" times the field's width attribute, e.g. a 20 px
        // "M" and the default of 12 give 240 px.
        txtValue.setMinWidth((rec.right - rec.left) * rightspacing);

        ImageView btn = (ImageView) li.getChildAt(2);
        btn.setTag(fldName);
        btn.setOnClickListener(this);
        btn.setVisibility(View.VISIBLE);


        return li;
    }

    private LinearLayout setCheckBoxItem (ViewGroup vContainer, String fldName, String fldLabel, int rightspacing, Object value) {

        // A null value becomes the text "null" before it reaches ParseBoolValue, which is given
        // false as its default.
        boolean isChecked = StringUtils.ParseBoolValue(String.valueOf(value), false);

        LinearLayout li = getItemLayout(vContainer, R.layout.filtercheckboxtemplate, fldName);
        CheckBox chk = (CheckBox) li.getChildAt(0);
        chk.setText(fldLabel);
        // Unlike the text items, the checked state is set on every call, even for a reused
        // checkbox.
        chk.setChecked(isChecked);

        chk.setTag(fldName);
        chk.setOnCheckedChangeListener(this);

        Rect rec = new Rect();

        TextPaint paint = chk.getPaint();
        paint.getTextBounds("M", 0, 1, rec);

        chk.setMinWidth((rec.right - rec.left) * rightspacing);

        return li;

    }

    /**
     * The label and the EditText are used by position, while the undo and delete buttons are found
     * by id and may be absent. The delete button carries the field name tag and routes clicks to
     * onClick.
     */
    private LinearLayout setEditItem (ViewGroup vContainer, String fldName, String fldLabel, int rightspacing, Object value) {
        LinearLayout li = getItemLayout(vContainer, R.layout.filterviewitems, fldName);

        TextView txt = (TextView) li.getChildAt(0);

        if (rightspacing == 0) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(fldLabel);
        }

        EditText edt = (EditText) li.getChildAt(1);

        String val = null;

        if (value != null) {
            val = String.valueOf(value);
        }

        CharSequence curVal = Utils.getValueFromView(edt);

        if (StringUtils.IsEmptyString(curVal)) {
            edt.setText(val);
        }

        edt.setTag(fldName);
        edt.setFocusable(true);            
        edt.setGravity(Gravity.START);

        Rect rec = new Rect();
        TextPaint paint = edt.getPaint();
        paint.getTextBounds("M", 0, 1, rec);
        edt.setMinWidth((rec.right - rec.left) * rightspacing);

        ImageButton imgUndo = (ImageButton)li.findViewById(R.id.editundo);
        ImageButton imgDelete = (ImageButton)li.findViewById(R.id.editdelete);

        if (imgUndo != null) {
            imgUndo.setVisibility(View.GONE);
        }

        if (imgDelete != null) {
            imgDelete.setVisibility(View.VISIBLE);
            imgDelete.setTag(fldName);
            imgDelete.setOnClickListener(this);
            imgDelete.setBackgroundResource(R.drawable.deleteselector);                    
        }    

        return li;        
    }

    /**
     * The combo template's views are found by id. The label and text view must exist, or a
     * NullPointerException is thrown, while the button is optional.
     */
    private LinearLayout setEditInlineItem (ViewGroup vContainer, String fldName, String fldLabel, int rightspacing, Object value, String dropColl) {
        LinearLayout li = getItemLayout(vContainer, R.layout.filtercombotemplate, fldName);

        TextView txt = (TextView) Utils.getViewFirstID(li, R.id.editcombolabel);

        if (txt == null) {
            throw new NullPointerException("Error, cannot obtain combo label view");
        }

        if (rightspacing == 0) {
            txt.setVisibility(View.GONE);
        } else {
            txt.setVisibility(View.VISIBLE);
            txt.setText(fldLabel);
        }

        String val = null;

        if (value != null) {
            val = String.valueOf(value);
        }

        EditText edt = (EditText) Utils.getViewFirstID(li, R.id.editcombotext);

        CharSequence curVal = Utils.getValueFromView(edt);

        if (edt == null) {
            throw new NullPointerException("Error, cannot obtain combo text view");
        }

        if (StringUtils.IsEmptyString(curVal)) {
            edt.setText(val);
        }

        // The text is disabled so it cannot be typed in; its value is meant to come from the
        // dialog that onClick opens for the combo button.
        edt.setEnabled(false);
        edt.setFocusableInTouchMode(true);            
        edt.setTag(fldName);
        edt.setFocusable(true);            

        ImageView btnCombo = (ImageView)Utils.getViewFirstID(li, R.id.editcombobutton);

        if (btnCombo != null) {                                                  
            // The button is tagged with the drop collection rather than the field name; onClick
            // takes the field name from the text view's tag.
            btnCombo.setTag(dropColl);
            btnCombo.setVisibility(View.VISIBLE);
            btnCombo.setOnClickListener(this);
        }

        return li;
    }

    /**
     * Returns null, and setData skips the node, when the collection or node is null or the node
     * has no name. A node without fldname throws a LayoutException.
     */
    private LinearLayout addNewNodeToFilter(RelativeLayout vContainer, IXoneCollection dataCol, IXmlNode xoFilterNode, int id) throws Exception {

        if (dataCol == null || xoFilterNode == null) return null;

        String fldName = xoFilterNode.getAttrValue("name");

        if (StringUtils.IsEmptyString(fldName)) return null;

        String fldParentName = xoFilterNode.getAttrValue("fldname");

        if (TextUtils.isEmpty(fldParentName)) {
            throw LayoutException.newInstance("Empty fldname attribute for ASFilter property " + fldName);
        }

        // The width attribute defaults to 12 when it is missing or not a number; set*Item uses it
        // as the minimum width in "M" widths, and 0 hides the label.
        final int rightSpace = NumberUtils.SafeToInt(xoFilterNode.getAttrValue("width"), 12);                   

        String fldLabel = xoFilterNode.getText() ;

        // The label falls back from the node text to the field's "title" property, and then to the
        // name.
        if (StringUtils.IsEmptyString(fldLabel)) {
            fldLabel = dataCol.FieldPropertyValue(fldParentName, "title");
        }

        if (StringUtils.IsEmptyString(fldLabel)) {
            fldLabel = fldName;
        }

        String val = null;

        String strAttrValue = xoFilterNode.getAttrValue("value");                                

        val = evaluateMacro(strAttrValue, null , null);   

        String fldType = dataCol.FieldPropertyValue(fldParentName, "type");

        if (StringUtils.IsEmptyString(fldType)) {
            fldType = "T";
        }

        LinearLayout li;

        /** Check if we need a checkbox **/        
        if ("NC".equals(fldType)) {
            li = setCheckBoxItem(vContainer,fldName, fldLabel,rightSpace,val);
        } else {                 
            String strInlineDropCol = xoFilterNode.getAttrValue("dropcoll");

            if (TextUtils.isEmpty(strInlineDropCol) == false) {                
                li = setEditInlineItem (vContainer,fldName,fldLabel,rightSpace,val,strInlineDropCol);
            } else if (fldType.startsWith("D")) {
                li = setDateItem(vContainer,fldName, fldLabel, rightSpace, val);
            } else {
                li = setEditItem (vContainer,fldName, fldLabel, rightSpace, val);    
            }
        }

        // The id is set on reused items too, so RIGHT_OF rules in setData can refer to it.
        li.setId(id);

        return li;        
    }

    /**
     * Left empty: checkbox changes are not handled here.
     */
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        
    }

    /**
     * The view's context must be a MainListCollectionActivity, or the cast throws
     * ClassCastException.
     */
    public MainListCollectionActivity getActivity(){
        return (MainListCollectionActivity)getContext();
    }

    public Context getApplicationContext(){
        return getContext().getApplicationContext();
    }

    /**
     * Dispatches on the id of the clicked view. All exceptions, including the
     * NullPointerExceptions thrown here, are caught and passed to handleError, so none escapes the
     * click listener.
     */
    public void onClick(View v) {        
        try {            
            final int nViewId = v.getId(); 

            if (nViewId == R.id.editdelete)	{  
                View vtFld = Utils.getViewFirstID(v, R.id.edittext);

                if (vtFld == null) return;

                // A text view without a field name tag is left unchanged.
                if (StringUtils.IsEmptyString((String) vtFld.getTag())) return;

                ((EditText)vtFld).setText(null);	
            } else if (nViewId== R.id.editdatebutton) {                
                View vtFld = Utils.getViewFirstID(v, R.id.editdatetext);                
                if (vtFld == null)                     
                    throw new NullPointerException("Cannot obtain date text view");                
                String fldname = (String) vtFld.getTag();                
                if (StringUtils.IsEmptyString(fldname)) return;

                final MainListCollectionActivity activity = getActivity();                                  
                // The activity is given the field name and the text view before showDialog(2000),
                // so the dialog can write its result back into that view.
                activity.setPropSelected(fldname);
                activity.setSelectedView(vtFld);
                activity.showDialog(2000);
            } else if (nViewId== R.id.editcombobutton) {                
                View vtFld = Utils.getViewFirstID(v, R.id.editcombotext);                

                if (vtFld == null) throw new NullPointerException("Cannot obtain combo text view");
                
                String fldname = (String) vtFld.getTag();                
                if (StringUtils.IsEmptyString(fldname)) return;

                MainListCollectionActivity activity = getActivity();
                
                activity.setPropSelected(fldname);
                activity.setSelectedView(vtFld);
                // Same handoff as the date button, but it opens dialog 2002 for the combo.
                activity.showDialog(2002);
            }
        } catch (Exception ex) {
            handleError(ex);
        }
    }
    
    /**
     * Reports through the activity's own error handler, or prints the stack trace when getActivity
     * returns null.
     */
    private void handleError(Exception ex){
        
        final MainListCollectionActivity activity = getActivity();
        
        if (activity != null){
            activity.handleError(ex);
        }
        else{
            ex.printStackTrace();
        }        
    }
}
