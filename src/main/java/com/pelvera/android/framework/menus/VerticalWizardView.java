/*
 * Builds a tabbed menu from one MenuParentItem: a 48 dp header with a TextSwitcher caption and
 * previous/next buttons, above an AppWizardHorizontalScrollView holding one page per child, either
 * a VerticalListView or a MenuGridView. setData must be called first, since it stores the item,
 * builds the views and then finds the buttons inside the inflated header. The buttons and every
 * grid page send messages to a VerticalWizardViewHandler; its 302 and 303 messages call
 * movePrevious and moveNext, which clamp nCurrentSelection and refresh the caption and button
 * visibility.
 */
package com.pelvera.android.framework.menus;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.data.MenuItemData;
import com.pelvera.android.framework.data.MenuParentItem;
import com.pelvera.android.framework.views.AppWizardHorizontalScrollView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;
import java.util.Vector;

public class VerticalWizardView extends MainWizardView implements ViewSwitcher.ViewFactory
{
	/**
	 * Index of the shown child page; changed by setData, setCurrentSelect, moveNext and
	 * movePrevious, and never read back from the scroll view.
	 */
	private int nCurrentSelection;
	private ImageButton btMenuPreviousTab;
	private ImageButton btMenuNextTab;
	/**
	 * Name of the parent menu, used to build the "##TABHEADER##" and "##TABCONTENT##" tags that
	 * locate the header and scroll view.
	 */
	private String sName;
	AppWizardHorizontalScrollView vScrollView;
	
	/**
	 * One handler per view, shared by the buttons, the scroll view and every grid page.
	 */
	final Handler handler = new VerticalWizardViewHandler(this);
	
	public VerticalWizardView(Context context) {
		super(context);
		setId(R.id.appwizard_view);
	}

	public VerticalWizardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setId(R.id.appwizard_view);
	}
	
	public VerticalWizardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setId(R.id.appwizard_view);
	}

	public VerticalWizardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public void setData(MenuParentItem menuParentItem, int nMode, int nCurrentSelectPosition, int nSmoothScroll)
	{		
		setMenuParentItem(menuParentItem);
		nCurrentSelection = nCurrentSelectPosition;
		// Order matters: the header must be inflated and added before the buttons can be found,
		// and they must be found before listeners and visibility are set.
		createTopOrientedRelativeLayout(nMode, nSmoothScroll);
		
		btMenuPreviousTab = findViewById(R.id.menusprevtab);
		btMenuNextTab = findViewById(R.id.menusnexttab);
		
		setNavigationButtons();
		updateNavigationButtonsVisibility();
	}

	private void changeTabText()
	{
		ArrayList<MenuParentItem> lstMenuParentItem = getMenuList().getMenuList();
		
    	// The header is looked up by its tag, so a missing header or switcher just leaves the
    	// caption unchanged.
    	if(lstMenuParentItem.size() > 0 && nCurrentSelection >= 0)
    	{
    		MenuParentItem menuItem = lstMenuParentItem.get(nCurrentSelection);
    		if(menuItem == null)
    		{
    			return;
    		}
    		
    		String sViewTag = "##TABHEADER##" + sName;
    		ViewGroup vRelative = findViewWithTag(sViewTag);
    		
    		if(vRelative == null)
    		{
    			return;
    		}
    		
    		TextSwitcher textSwitcher = vRelative.findViewById(R.id.menustexttab);
    		if(textSwitcher == null)
    		{
    			return;
    		}

    		MenuItemData item = menuItem.getParentMenu();
    		textSwitcher.setText(item.getCaption());
    		
    		updateNavigationButtonsVisibility();
    	}
	}

	public int getCurrentSelect()
	{
		return nCurrentSelection;
	}
	
	public void setCurrentSelect(int iIndex, int nSmoothScroll)
	{
		nCurrentSelection = iIndex;
		// Needs setData first, which creates vScrollView; the caption and buttons are not
		// refreshed here.
		vScrollView.moveTo(iIndex, nSmoothScroll);
	}
	
	private void updateNavigationButtonsVisibility()
	{
		String sViewTag = "##TABHEADER##" + sName;
		ViewGroup vRelative = findViewWithTag(sViewTag);
		
		if(vRelative == null)
			return;
		
		if(btMenuPreviousTab == null)
			return;
		
		// With three children: index 0 hides only previous, index 1 shows both, index 2 hides only
		// next since 2 >= 3 - 1.
		if(nCurrentSelection  == 0)
			btMenuPreviousTab.setVisibility(View.GONE);
		else
			btMenuPreviousTab.setVisibility(View.VISIBLE);
		
		if(btMenuNextTab == null)
			return;
		
		if(nCurrentSelection >= getMenuList().getMenuList().size() - 1)
			btMenuNextTab.setVisibility(View.GONE);
		else
			btMenuNextTab.setVisibility(View.VISIBLE);
	}
	
    /**
     * Builds a rounded top-to-bottom gradient from the comma-separated company color string, with
     * a 2-pixel stroke in the company color.
     */
    private static void applyFormatToView(View view)
    {
    	Vector<Integer> lstCompanyColor = new Vector<Integer>();
		String[] sCompanyColor = xoneApp.get().getStringCompanyColor().split(",");
		int nStrokeColor = xoneApp.get().getCompanyColor();
		float fmSize = 4;
	
		if(sCompanyColor.length > 0)
			for(String sColor : sCompanyColor)
				lstCompanyColor.add(Color.parseColor(sColor));

		if(lstCompanyColor.size() == 0)
			lstCompanyColor.add(-1);
		
		// A gradient needs at least two colors
		if(lstCompanyColor.size() == 1)
			lstCompanyColor.add(lstCompanyColor.get(0));

		int[] colors = new int[lstCompanyColor.size()];
		
		for(int i =0; i < lstCompanyColor.size(); i++)
			colors[i] = lstCompanyColor.get(i); 
		
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
		// Together with the next call, every corner gets the same 4-pixel radius.
		gradientDrawable.setCornerRadii(new float[] { fmSize,fmSize,fmSize,fmSize,fmSize,fmSize,fmSize,fmSize });
		gradientDrawable.setCornerRadius(fmSize);
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setStroke(2, nStrokeColor);
		
	    view.setBackgroundDrawable(gradientDrawable);
    }
    
	private void createTopOrientedRelativeLayout(int nMode, int nSmoothScroll)
	{
		MenuParentItem menuParentItem = getMenuList();
		
		// With no item stored nothing is built, so the header, buttons and vScrollView stay
		// absent.
		if(menuParentItem == null)
			return;
		
		ArrayList<MenuParentItem> lstMenuParentItem = menuParentItem.getMenuList();
		sName = menuParentItem.getParentMenu().getName();

		setOrientation(LinearLayout.VERTICAL);
		
		String sTabHeader = "##TABHEADER##" + sName;
		View vHeader = View.inflate(getContext(), R.layout.menus_verticaltabitem, null);
		vHeader.setTag(sTabHeader);

		addView(vHeader, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				(int) Utils.toPixels(getContext(), 48)));

		applyFormatToView(vHeader);
		
		TextSwitcher textSwitcher = vHeader.findViewById(R.id.menustexttab);
		if(textSwitcher != null)
		{
			// The switcher builds its two text views through makeView and cross-fades between
			// captions.
			textSwitcher.setFactory(this);
			textSwitcher.setInAnimation(getContext(), android.R.anim.fade_in);
			textSwitcher.setOutAnimation(getContext(), android.R.anim.fade_out);
		}
		
		vScrollView = new AppWizardHorizontalScrollView(getContext(), handler);
		
		String sTabContent = "##TABCONTENT##" + sName;
		vScrollView.setTag(sTabContent);
		vScrollView.setBackgroundResource(R.drawable.menus_defaultbackground);

		addView(vScrollView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		// nMode 1 gives list pages; any other value gives grid pages that report taps to this
		// view's handler.
		for(MenuParentItem item : lstMenuParentItem)
		{
			if(nMode == 1)
			{
				VerticalListView verticalListView = new VerticalListView(getContext(), item);
				vScrollView.addTabItem(verticalListView);
			}
			else
			{
				MenuGridView menuGridView = new MenuGridView(getContext());
				menuGridView.init(item, handler);
				vScrollView.addTabItem(menuGridView);
			}
		}

		// A negative selection leaves the scroll view where it starts; changeTabText skips
		// negatives as well.
		if(nCurrentSelection >= 0)
			vScrollView.moveTo(nCurrentSelection, nSmoothScroll);
		
    	changeTabText();
    	
    	final String sImageBackground = menuParentItem.getParentMenu().getImagenBKPath();

		// Posted so this view's laid-out size is used; the image goes onto the scroll view, and a
		// null result keeps the default background.
		if(!TextUtils.isEmpty(sImageBackground))
		post(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					int nWidth = getWidth();						
					int nHeight = getHeight();
					
					Drawable drawable = xoneApp.get().loadExternalFixedDrawableFile(sImageBackground, 0, nWidth, nHeight, false);
					if(drawable != null)
						vScrollView.setBackgroundDrawable(drawable);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});
	}

	@Override
	public View makeView()
	{
		TextView txtTitle = new TextView(getContext());
		txtTitle.setGravity(Gravity.CENTER);
		txtTitle.setTextSize(34);
		txtTitle.setTextColor(xoneApp.get().getDefaultForecolor());
		txtTitle.setShadowLayer(1.4f, 1.4f, 1.2f, Color.parseColor("#FF730000"));
		
		return txtTitle;
	}

	public void setNavigationButtons()
	{
		if(btMenuPreviousTab != null)
		{
			btMenuPreviousTab.setClickable(true);
			
			btMenuPreviousTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The message is queued, so the scroll starts at once while movePrevious runs
					// later on the handler's looper; the scroll moves one full width of this view
					// to the left.
					Message msg = handler.obtainMessage();
					msg.arg1 = 302;							
					handler.sendMessage(msg);
					vScrollView.smoothScrollBy(-VerticalWizardView.this.getWidth(), 0);
				}
			});
		}
		
		if(btMenuNextTab != null)
		{
			btMenuNextTab.setClickable(true);
			
			btMenuNextTab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = handler.obtainMessage();
					msg.arg1 = 303;							
					handler.sendMessage(msg);
					vScrollView.smoothScrollBy(VerticalWizardView.this.getWidth(), 0);
				}
			});
		}
	}	

	public void moveNext() {
		nCurrentSelection += 1;
		
		// Clamped at the last index: with three children, moving next from 2 goes to 3 and back to
		// 2.
		if(nCurrentSelection >= getMenuList().getMenuList().size())
			nCurrentSelection -= 1;
		
		changeTabText();
	}

	public void movePrevious() {
		nCurrentSelection -= 1 ;
		
		// Clamped at 0, so a press on the first page keeps the selection there.
		if(nCurrentSelection < 0)
			nCurrentSelection = 0;
		
		changeTabText();
	}
}
