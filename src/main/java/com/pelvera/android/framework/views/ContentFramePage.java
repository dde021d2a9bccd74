/*
 * Builds and refreshes a nested screen region from a XoneDataLayout tree, as a RelativeLayout
 * whose children are sub-frames or data-bound controls. setData must run first because it stores
 * the layout, parent content, screen sizes and zoom that createView reads. createView resolves the
 * frame's XoneCSSFrame, its pixel size, background and padding, then walks the layout's ordered
 * keys: containers become child frames built recursively, other entries become controls built at
 * once or queued on the activity's dispatcher. Children are arranged in rows through
 * RelativeLayout rules and horizontal LinearLayouts, and tagged so refreshView can find them again
 * and restyle or refresh only the names in a changed-cell set. Frames marked modal enable or
 * disable every other control under the nearest enclosing frame.
 */
package com.pelvera.android.framework.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.absclass.FrameBitmapData;
import com.pelvera.android.CSS.XoneCSS;
import com.pelvera.android.CSS.XoneCSSFrame;
import com.pelvera.android.drawables.ShapeDrawableBorder;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.asynctasks.ContentBackgroundLoadAsyncTask;
import com.pelvera.android.framework.data.ContentItemRelativeParameters;
import com.pelvera.android.framework.exceptions.LayoutException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.script.events.EventsManager;
import com.pelvera.android.transitions.TransitionManager;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.UtilsColors;
import com.pelvera.annotations.ScriptAllowed;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IControlFinder;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCSSBaseObject;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewContainer;
import com.pelvera.interfaces.IXoneViewDispatcher;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.list.ListItemCachedV3;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.ControlsUtils;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Abstract base for frames; getNewContentFramePage picks the scrollable or non-scrollable
 * subclass. Child frames carry the tag "##FRAME##" plus their property name and controls carry
 * their bare property name, and both lookups in this class rely on that scheme.
 */
@ScriptAllowed
public abstract class ContentFramePage extends RelativeLayout implements IXoneViewContainer, IControlFinder {

	/**
	 * Set by addAnimation from the owner collection's "cell-animation" property and played by
	 * runAnimation; stays null when no animation is configured.
	 */
	private Animation		 animation;
	/**
	 * Data row of the last createView or refreshView call; getObjectId derives the identifier
	 * handed to child frames from it.
	 */
	private IXoneObject		 dataObject;
	private boolean			 bExpanded;
	/**
	 * True for the outermost frame, whose real size equals the size the caller passes in and which
	 * is the only frame that takes a list row's border and view colour.
	 */
	protected boolean		 bIsRootFrame;
	private boolean			 bIsCreated;
	/**
	 * Style of this frame; reused and re-evaluated when already set, otherwise taken from the list
	 * row or built from the data object in initContentFrame.
	 */
	protected XoneCSSFrame	 cssFrame;
	protected int			 nScreenWidth;
	protected int			 nScreenHeight;
	/**
	 * Real pixel size of this frame before zoom, passed to children as their parent size.
	 */
	protected int			 nRealWidth;
	protected int			 nRealHeight;
	protected int			 nZoomX;
	protected int			 nZoomY;
	/**
	 * Fixed pixel height from the layout params, or 0 when the height is WRAP_CONTENT or
	 * FILL_PARENT; 0 makes createView sum child heights into nPredictedHeight.
	 */
	protected int			 nOriginalHeight;
	protected int			 nPredictedHeight;
	/**
	 * When true, applyFormatToFrame leaves the background untouched.
	 */
	protected boolean		 bDisableVisible;
	/**
	 * Scale factor from setData; child frames get 2 when it is above 1, otherwise 1.
	 */
	protected int			 nFactor;

	protected String		 sFrameName;
	/**
	 * Makes every child frame modal as well, because it is ORed into each child's own "modal"
	 * property.
	 */
	protected boolean		 bModal;
	protected XoneDataLayout dataLayout;
	protected Handler		 handler;
	protected IEditBaseContent		 vParent;
	/**
	 * Reset to null by setData; bitmap backgrounds are recorded in it only when it is non-null.
	 */
	protected List<FrameBitmapData> lstBitmaps;
	private boolean			 bShowSelectedItem;

	public ContentFramePage( final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes ) {
		super( context, attrs, defStyleAttr, defStyleRes );
	}

	public ContentFramePage(final Context context, final AttributeSet attrs, final int defStyleAttr ) {
		super( context, attrs, defStyleAttr );
	}

	public ContentFramePage( final Context context, final AttributeSet attrs ) {
		super( context, attrs );
	}

	public ContentFramePage( final Context context ) {
		super( context );
	}

	@Override
	public < T extends View > T  findControlByName( final String name ) {
		@SuppressWarnings("unchecked")
		T result = (T)findViewWithTag( "##FRAME##" + name );
		if ( result != null )
			return result;
		return ( T ) findViewWithTag( name );
	}

	@Override
	public Object getObjectId() {
		// With no data object there is no identifier, so null is returned before any lookup.
		if ( dataObject == null )
			return null;

		try {
			// Cached list items supply their own ID; for other objects a non-blank object id
			// string is returned trimmed, and only if it is empty does the plain getId() value
			// come back.
			if ( dataObject instanceof ListItemCachedV3 )
				return ( (ListItemCachedV3) dataObject ).getID();

			String sId = dataObject.GetObjectIdString();
			if ( !TextUtils.isEmpty( sId ) )
				return sId.trim();

			return dataObject.getId();
		} catch ( final Exception e ) {
			// Runtime exceptions pass through unchanged; checked ones are wrapped so the interface
			// method needs no throws clause.
			if ( e instanceof RuntimeException )
				throw (RuntimeException)e;

			throw new RuntimeException( e );
		}
	}

	@Override
	public void setObjectId( Object id ) {
	}

	@Override
	public String getName() {
		return sFrameName;
	}

	/**
	 * Must run before createView or refreshView, since both dereference dataLayout and use the
	 * screen sizes, zoom, factor and modal flags stored here.
	 */
	public void setData( Handler handler, XoneDataLayout dataLayout,
			IEditBaseContent vParent, Object idObject, int screenWidth, int screenHeight, int factor, boolean modal,
			boolean showSelectedItem, int zoomX, int zoomY ) {

		this.handler = handler;

		setObjectId( idObject );
		// A fresh application-wide id, which RelativeLayout rules in the parent can point at.
		setId( xoneApp.get().getId() );
		this.nZoomX = zoomX;
		this.nZoomY = zoomY;

		this.dataLayout = dataLayout;

		this.vParent = vParent;
		this.nScreenWidth = screenWidth;
		this.nScreenHeight = screenHeight;
		// The tag is "##FRAME##" plus the layout's property name, e.g. "##FRAME##details"; with an
		// empty name it is just "##FRAME##". refreshView and findControlByName look child frames
		// up by this tag.
		StringBuilder sTag = new StringBuilder( "##FRAME##" );

		final String sPropName = this.dataLayout.getPropData().getPropName();

		if ( !TextUtils.isEmpty( sPropName ) )
			sTag.append( sPropName );

		setTag( sTag.toString() );
		setBackgroundColor( Color.TRANSPARENT );

		lstBitmaps = null;
		this.nFactor = factor;

		this.bModal = modal;
		this.bShowSelectedItem = showSelectedItem;
	}

	/**
	 * The cast to T is unchecked, so the caller's target type must be a supertype of the chosen
	 * subclass.
	 */
	public static < T extends ContentFramePage > T getNewContentFramePage( Context context, boolean bIsScroll ) {
		if ( bIsScroll )
			return ( T ) new ContentFramePageScrollable( context );
		return ( T ) new ContentFramePageNotScrollable( context );
	}

	/**
	 * Relies on sFrameName and dataLayout already being set, as createView does before calling it,
	 * because both are dereferenced here.
	 */
	protected void initContentFrame( final IXoneObject dataSrc, final int nParentRealWidth, final int nParentRealHeight, final int zoomX, final int zoomY,
		boolean isRootFrame )
				throws Exception {
		// An existing frame is only re-evaluated against the new data; a new one is resolved only
		// on the first pass.
		if ( cssFrame == null ) {
			// For "##MAINFRAME##" and for root frames the style is always built from the data
			// object, never taken from a list row.
			if ( sFrameName.equals( "##MAINFRAME##" ) == false ) {
				this.bIsRootFrame = isRootFrame;

				if ( isRootFrame == false ) {
					/************let's check if object is a collection (listbox or listview)*************/
					if ( dataSrc instanceof IListItem ) {
						// List rows keep a per-frame style; it is taken and its evaluated
						// properties filled before falling back to a fresh XoneCSSFrame when the
						// row has none.
						IListItem row = (IListItem)dataSrc;
						cssFrame = (XoneCSSFrame) row.getFrameItem( dataLayout.getPropData().getPropName() );

						XoneCSS.fillEvaluatedProps( dataSrc, cssFrame, sFrameName );
					}
					if ( cssFrame == null )
						cssFrame = new XoneCSSFrame( dataSrc, dataLayout.getPropData().getPropName() );
				} else {
					cssFrame = new XoneCSSFrame( dataSrc, dataLayout.getPropData().getPropName() );
				}
			} else {
				cssFrame = new XoneCSSFrame( dataSrc, dataLayout.getPropData().getPropName() );
			}
		} else {
			/**********EVALUATE PROPERTIES AGAIN********/
			XoneCSS.fillEvaluatedProps( dataSrc, cssFrame, sFrameName );
		}

		// Only dynamic layouts can change visibility, so other data keeps the previous flag value.
		if ( dataSrc instanceof IDynamicLayout )
			bDisableVisible = ControlsUtils.isPropertyVisible( dataSrc, dataLayout, sFrameName );

		/***********CHECK IF BORDER IS NEED FOR THIS FRAME*************/
		if ( dataSrc instanceof IListItem ) {
			IListItem row = (IListItem)dataSrc;
			// The row border and row view colour apply only to a root frame that shows the
			// selected item, and the border only when no enclosing ContentFramePage exists.
			if ( bIsRootFrame && bShowSelectedItem ) {
				boolean hasParent = getParent() != null && ( getParent() instanceof ContentFramePage );

				/**************CHECK CELL BORDER HERE*************/
				if ( hasParent == false && row.getBorderColor() != 0 ) {
					// A non-zero row border colour becomes the stroke colour and forces the border
					// on; padding is cleared so the border sits on the frame edge.
					cssFrame.nForecolor = row.getBorderColor();
					cssFrame.bDrawBorder = true;
					setPadding( 0, 0, 0, 0 );
				}

				String colorFrame = row.getColorView();
				if ( !TextUtils.isEmpty( colorFrame ) )
					cssFrame.sBGColor = colorFrame;
			}
		}

		/************MATCH FRAME WITH STORED PROPERTIES**********/
		applyFormatToFrame( bDisableVisible );
		/**********RECALCULATE DIMENSIONS*************/
		if ( bIsRootFrame ) {
			/**********FILL ABSOLUTE VALUES*************/
			nRealWidth = nParentRealWidth;
			// Root frames take the caller's size as is; other frames resolve their own CSS width
			// and height against the parent size.
			nRealHeight = nParentRealHeight;
		} else {
			// The default is FILL_PARENT only for an exact "100%" width and WRAP_CONTENT
			// otherwise, and it is passed on as the fallback string, e.g. "-2" for WRAP_CONTENT.
			int defWidth = LayoutParams.FILL_PARENT;
			String sWidth = cssFrame.width;
			if ( "100%".equals( sWidth ) == false )
				defWidth = LayoutParams.WRAP_CONTENT;
			sWidth = XoneCSS.getStringValueFromMultiplesValues( sWidth, String.valueOf( defWidth ) );
			nRealWidth = Utils.getDimensionFromString( getContext(), sWidth, xoneApp.get().getBaseWidth(), nParentRealWidth, nScreenWidth );

			// Height defaults the other way round: WRAP_CONTENT unless the value is exactly
			// "100%".
			int defHeight = LayoutParams.WRAP_CONTENT;
			String sHeight = cssFrame.height;
			if ( "100%".equals( sHeight ) )
				defHeight = LayoutParams.FILL_PARENT;
			sHeight = XoneCSS.getStringValueFromMultiplesValues( sHeight, String.valueOf( defHeight ) );
			nRealHeight = Utils.getDimensionFromString( getContext(), sHeight, xoneApp.get().getBaseHeight(), nParentRealHeight, nScreenHeight );
		}

		// A bitmap background is recorded with its zoomed size only when a bitmap list is present.
		if ( getBackground() instanceof BitmapDrawable && lstBitmaps != null ) {
			lstBitmaps.add(new FrameBitmapData( this, sFrameName, xoneApp.get().getExecutionPath(), cssFrame.imageBackground,
				Utils.getZoom( nRealWidth, zoomX ), Utils.getZoom( nRealHeight, zoomY )) );
		}

		// Passing the current layout params lets getFrameLayoutParams update them in place instead
		// of replacing them.
		ViewGroup.LayoutParams frameParams = getFrameLayoutParams( cssFrame, this, getLayoutParams(), nParentRealWidth, nParentRealHeight, zoomX,
			zoomY );

		setLayoutParams( frameParams );

		// A fixed height such as 120 is kept; WRAP_CONTENT (-2) and FILL_PARENT (-1) are negative
		// and store 0.
		if ( frameParams.height >= 0 ) {
			nOriginalHeight = frameParams.height;
		} else
			nOriginalHeight = 0;
	}

	/**
	 * Modal mode means: all frames will be disabled except the modal view and its child view
	 */
	public void setModalView( ContentFramePage modalView, boolean bVisible ) {
		// modalView must already be attached, because its parent is dereferenced; createView and
		// refreshView call this only after adding the frame.
		ViewParent parent = modalView.getParent();
		parent.requestDisallowInterceptTouchEvent( true );

		setEnabled( true );
		// Propagation runs from the nearest enclosing ContentFramePage of the modal view, which
		// may be a different frame from this one. Showing a modal view disables everything else
		// there, and hiding it enables them again.
		ContentFramePage recParent = findParent( modalView );

		if ( recParent != null )
			propagateModalView( modalView, recParent, !bVisible );
	}

	/**
	 * Walks recParent's whole subtree, setting both the external and the normal enabled state, and
	 * skips modalView together with all of its descendants because it never recurses into it.
	 */
	public void propagateModalView( ContentFramePage modalView, ViewGroup recParent, boolean bState ) {
		int nCount = recParent.getChildCount();
		for ( int i = 0; i < nCount; i++ ) {
			View child = recParent.getChildAt( i );
			if ( child.equals( modalView ) == false ) {
				if ( child instanceof IXoneView )
					( (IXoneView) child ).setExternalEnabled( bState );

                child.setEnabled( bState );
				if ( child instanceof ViewGroup )
					propagateModalView( modalView, (ViewGroup) child, bState );
			}
		}
	}

	/**
	 * Climbs the parent chain until it meets a ContentFramePage, returning null once it reaches a
	 * view with no parent.
	 */
	private ContentFramePage findParent( ViewParent child ) {
		if ( child.getParent() instanceof ContentFramePage )
			return (ContentFramePage) child.getParent();
		if ( child.getParent() == null )
			return null;
		return findParent( child.getParent() );
	}

	public void applyFormatToFrame( boolean bDisableVisible ) {
		applyFormatToFrame( cssFrame, bDisableVisible );
	}

	/**
	 * Chooses one of four backgrounds: an image when imageBackground is set, a plain gradient
	 * without stroke when no border is drawn, a stroked gradient when all four borders are on, and
	 * a ShapeDrawableBorder for partial borders.
	 */
	public void applyFormatToFrame( final XoneCSSFrame currentFrame, final boolean bDisableVisible ) {
		if ( currentFrame == null )
			return;

		// A true flag leaves the current background in place.
		if ( bDisableVisible )
			return;

		// Black is the stroke colour unless the frame has a non-zero foreground colour.
		int nStrokeColor = Color.BLACK;
		if ( currentFrame.nForecolor != 0 ) {
			nStrokeColor = currentFrame.nForecolor;
		}

		int[] arrColors = null;
		// creamos el listado de colores (si lo hay) para meter en el mapa
		try {
			// The background string may list several colours; if parsing fails arrColors stays
			// null.
			Vector<Integer> vColors = UtilsColors.getColorsFromString( xoneApp.get().getStringCompanyColor(), currentFrame.sBGColor );
			arrColors = new int[ vColors.size() ];
			for ( int x = 0; x < vColors.size(); x++ ) {
				arrColors[ x ] = vColors.get( x );
			}
		} catch ( final Exception e ) {
			e.printStackTrace();
		}

		if ( !StringUtils.IsEmptyString( currentFrame.imageBackground ) ) {
			// A value that is not a URL is treated as a file under the application's execution
			// path and loaded synchronously; a URL is downloaded asynchronously into
			// "cache/media".
			if ( !URLUtil.isValidUrl( currentFrame.imageBackground ) ) {
				IXoneAndroidApp app = getApp();
				File fLocalPic = Utils.getFile( app.getAppName(), app.getExecutionPath(), currentFrame.imageBackground, false, 2 );
				ContentBackgroundLoadAsyncTask.setImageDrawable( this, Drawable.createFromPath( fLocalPic.getAbsolutePath() ) );
			} else {
				new ContentBackgroundLoadAsyncTask( getContext(), this, currentFrame, false, "cache/media" ).execute();
			}
		} else if ( !currentFrame.bDrawBorder ) {
			// Clearing the colour first stops a solid colour from being left over beneath the new
			// drawable.
			setBackgroundColor( 0 );
			GradientDrawable grad = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, arrColors );
			XoneBaseActivity.applyCornerRadius( grad, currentFrame );
			grad.setShape( GradientDrawable.RECTANGLE );
			grad.setStroke( 0, nStrokeColor );
			setBackgroundDrawable( grad );
		} else if ( currentFrame.bBorderLeft && currentFrame.bBorderTop && currentFrame.bBorderRight && currentFrame.bBorderBottom ) {
			GradientDrawable grad;
			// A single colour without commas, e.g. "#FF0000", gives a solid fill that falls back
			// to transparent when unparsable; a comma-separated list gives a top-to-bottom
			// gradient.
			if ( TextUtils.isEmpty( currentFrame.sBGColor ) == false && currentFrame.sBGColor.contains( "," ) == false ) {
				grad = new GradientDrawable();
				grad.setColor( StringUtils.SafeToColor( currentFrame.sBGColor, Color.TRANSPARENT ) );
			} else {
				setBackgroundColor( 0 );
				grad = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, arrColors );
			}

			XoneBaseActivity.applyCornerRadius( grad, currentFrame );
			grad.setShape( GradientDrawable.RECTANGLE );
			// Stroke width comes from borderWidth converted to pixels.
			grad.setStroke( (int) Utils.toPixels( getContext(), currentFrame.borderWidth ), nStrokeColor );
			setBackgroundDrawable( grad );
		} else {
			setBackgroundColor( 0 );
			// Partial borders use only the first background colour, with black when no colours
			// were parsed.
			if ( arrColors == null ) {
				arrColors = new int[] { Color.BLACK };
			}
			setBackgroundDrawable( new ShapeDrawableBorder( new RectShape(), nStrokeColor, arrColors[ 0 ], XoneCSS.getIntFromBool( currentFrame.bBorderLeft ),
				XoneCSS.getIntFromBool( currentFrame.bBorderTop ), XoneCSS.getIntFromBool( currentFrame.bBorderRight ),
				 (int) Utils.toPixels( getContext(), XoneCSS.getIntFromBool( currentFrame.bBorderBottom ) ) ) );
		}
	}

	private IXoneAndroidApp getApp() {
		return xoneApp.get();
	}

	/**
	 * General support padding implementation
	 */
	public void applyPaddingToFrame( View view, IXoneObject dataSrc, String sProperty ) {
		// Padding values come from the frame node's lpadding, rpadding, tpadding and bpadding
		// properties and default to 0 when absent.
		double lPadding;
		double rPadding;
		double tPadding;
		double bPadding;
		try {
			lPadding = Utils.getDoubleValue( dataSrc.NodePropertyValue( "frame", sProperty, "lpadding" ), 0d );
			rPadding = Utils.getDoubleValue( dataSrc.NodePropertyValue( "frame", sProperty, "rpadding" ), 0d );
			tPadding = Utils.getDoubleValue( dataSrc.NodePropertyValue( "frame", sProperty, "tpadding" ), 0d );
			bPadding = Utils.getDoubleValue( dataSrc.NodePropertyValue( "frame", sProperty, "bpadding" ), 0d );
		} catch ( final Exception e ) {
			e.printStackTrace();

			// If any value cannot be read or converted, the view gets 1 pixel of padding on every
			// side and the rest is skipped.
			view.setPadding( 1, 1, 1, 1 );

			return;
		}

		int nLeftPadding;
		int nRightPadding;

		int nTopPadding;
		int nBottomPadding;

		// Each property value is multiplied by 10 before scaling to the screen, so an lpadding of
		// 1.5 enters getRelativeDimension as 15, which is then zoomed with nZoomX.
		final int BASE_PERCENTAGE = 10;
		try {
			// Left and right padding scale against the base width and horizontal zoom, top and
			// bottom against the base height and vertical zoom.
			nLeftPadding = Utils.getZoom( Utils.getRelativeDimension( (int) ( lPadding * BASE_PERCENTAGE ), xoneApp.get().getBaseWidth(), nScreenWidth ), nZoomX );
		} catch ( final Exception e ) {
			e.printStackTrace();

			view.setPadding( 1, 1, 1, 1 );

			return;
		}

		try {
			nTopPadding = Utils.getZoom( Utils.getRelativeDimension( (int) ( tPadding * BASE_PERCENTAGE ), xoneApp.get().getBaseHeight(), nScreenHeight ), nZoomY );
		} catch ( final Exception e ) {
			e.printStackTrace();

			view.setPadding( 1, 1, 1, 1 );

			return;
		}

		try {
			nRightPadding = Utils.getZoom( Utils.getRelativeDimension( (int) ( rPadding * BASE_PERCENTAGE ), xoneApp.get().getBaseWidth(), nScreenWidth ), nZoomX );
		} catch ( final Exception e ) {
			e.printStackTrace();

			view.setPadding( 1, 1, 1, 1 );

			return;
		}

		try {
			nBottomPadding = Utils.getZoom( Utils.getRelativeDimension( (int) ( bPadding * BASE_PERCENTAGE ), xoneApp.get().getBaseHeight(), nScreenHeight ), nZoomY );
		} catch ( final Exception e ) {
			e.printStackTrace();

			view.setPadding( 1, 1, 1, 1 );

			return;
		}
		view.setPadding( nLeftPadding, nTopPadding, nRightPadding, nBottomPadding );
	}

	/**
	 * Resolves the CSS width and height as initContentFrame does and applies zoom. When
	 * layoutparam is given, its width and height are overwritten in place; otherwise new params
	 * matching the type of frame itself are created.
	 */
	public ViewGroup.LayoutParams getFrameLayoutParams( final XoneCSSFrame currentFrame, final ViewGroup frame, final ViewGroup.LayoutParams layoutparam,
		int nParentRealWidth, int nParentRealHeight, int nZoomX, int nZoomY ) {

		int nFrameWidth = LayoutParams.FILL_PARENT;
		String sWidth = currentFrame.width;
		if ( "100%".equals( sWidth ) == false )
			nFrameWidth = LayoutParams.WRAP_CONTENT;
		sWidth = XoneCSS.getStringValueFromMultiplesValues( sWidth, String.valueOf( nFrameWidth ) );
		int nFrameHeight = LayoutParams.WRAP_CONTENT;
		String sHeight = currentFrame.height;
		if ( "100%".equals( sHeight ) )
			nFrameHeight = LayoutParams.FILL_PARENT;
		sHeight = XoneCSS.getStringValueFromMultiplesValues( sHeight, String.valueOf( nFrameHeight ) );

		int nWidth = Utils.getDimensionFromString( getContext(), sWidth, xoneApp.get().getBaseWidth(), nParentRealWidth, nScreenWidth );
		int nHeight = Utils.getDimensionFromString( getContext(), sHeight, xoneApp.get().getBaseHeight(), nParentRealHeight, nScreenHeight );
		ViewGroup.LayoutParams result = layoutparam;
		if ( result == null ) {
			if ( frame instanceof LinearLayout ) {
				result = new LinearLayout.LayoutParams( Utils.getZoom( nWidth, nZoomX ), Utils.getZoom( nHeight, nZoomY ) );
			} else if ( frame instanceof FrameLayout ) {
				result = new FrameLayout.LayoutParams( Utils.getZoom( nWidth, nZoomX ), Utils.getZoom( nHeight, nZoomY ) );
			} else if ( frame instanceof RelativeLayout ) {
				result = new RelativeLayout.LayoutParams( Utils.getZoom( nWidth, nZoomX ), Utils.getZoom( nHeight, nZoomY ) );
			}
		} else {
			result.width = Utils.getZoom( nWidth, nZoomX );
			result.height = Utils.getZoom( nHeight, nZoomY );
		}

		// Margins are applied only when the params support them, each scaled against the matching
		// base dimension and zoom.
		if ( result instanceof ViewGroup.MarginLayoutParams ) {
			int nLMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.lMargin, xoneApp.get().getBaseWidth(), nParentRealWidth,
				nScreenWidth ), nZoomX );
			int nTMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.tMargin, xoneApp.get().getBaseHeight(), nParentRealHeight,
				nScreenHeight ), nZoomY );
			int nRMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.rMargin, xoneApp.get().getBaseWidth(), nParentRealWidth,
				nScreenWidth ), nZoomX );
			int nBMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.bMargin, xoneApp.get().getBaseHeight(), nParentRealHeight,
				nScreenHeight ), nZoomY );

			( (ViewGroup.MarginLayoutParams) result ).setMargins( nLMargin, nTMargin, nRMargin, nBMargin );
		}

		if ( result != null )
			return result;

		// Reached only when no params were passed and frame is not a LinearLayout, FrameLayout or
		// RelativeLayout.
		throw new NullPointerException( "Error in getFrameLayoutParams(): Cannot obtain LayoutParams instance" );
	}

	/**
	 * Same size rules as getFrameLayoutParams, but always builds new FrameLayout params and adds
	 * the floating offset to the left and top margins.
	 */
	private FrameLayout.LayoutParams getFloatFrameLayoutParams( final Context context, final XoneCSSFrame currentFrame, int nParentRealWidth,
			int nParentRealHeight, int nLeft, int nTop, int nZoomX, int nZoomY ) {

		int nFrameWidth = LayoutParams.FILL_PARENT;
		String sWidth = currentFrame.width;
		if ( "100%".equals( sWidth ) == false )
			nFrameWidth = LayoutParams.WRAP_CONTENT;
		sWidth = XoneCSS.getStringValueFromMultiplesValues( sWidth, String.valueOf( nFrameWidth ) );
		int nFrameHeight = LayoutParams.WRAP_CONTENT;
		String sHeight = currentFrame.height;
		if ( "100%".equals( sHeight ) )
			nFrameHeight = LayoutParams.FILL_PARENT;
		sHeight = XoneCSS.getStringValueFromMultiplesValues( sHeight, String.valueOf( nFrameHeight ) );

		int nWidth = Utils.getDimensionFromString( context, sWidth, xoneApp.get().getBaseWidth(), nParentRealWidth, nScreenWidth );
		int nHeight = Utils.getDimensionFromString( context, sHeight, xoneApp.get().getBaseHeight(), nParentRealHeight, nScreenHeight );
		FrameLayout.LayoutParams result = new FrameLayout.LayoutParams( Utils.getZoom( nWidth, nZoomX ), Utils.getZoom( nHeight, nZoomY ) );

		int nLMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.lMargin, xoneApp.get().getBaseWidth(), nParentRealWidth,
				nScreenWidth ), nZoomX );
		int nTMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.tMargin, xoneApp.get().getBaseHeight(), nParentRealHeight,
				nScreenHeight ), nZoomY );
		int nRMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.rMargin, xoneApp.get().getBaseWidth(), nParentRealWidth,
				nScreenWidth ), nZoomX );
		int nBMargin = Utils.getZoom( Utils.getMarginFromString( getContext(), currentFrame.bMargin, xoneApp.get().getBaseHeight(), nParentRealHeight,
				nScreenHeight ), nZoomY );

		// The zoom term uses integer division: a zoom of 400 gives 400/100/2 = 2, so the left
		// margin gains nLeft - 2, while any zoom below 200 subtracts 0.
		nLMargin += ( (int) ( (float) nLeft - nZoomX / 100 / 2 ) );
		nTMargin += ( (int) ( (float) nTop - nZoomY / 100 / 2 ) );

		result.setMargins( nLMargin, nTMargin, nRMargin, nBMargin );

		return result;
	}

	public void addFloatView( View v, XoneCSSFrame currentFrame, String sLeft, String sTop, int nParentRealWidth, int nParentRealHeight, int nZoomX,
			int nZoomY ) {

		// left and top are resolved like widths and heights, against the base size and the
		// parent's real size.
		int nLeft = Utils.getDimensionFromString( getContext(), sLeft, xoneApp.get().getBaseWidth(), nParentRealWidth, nScreenWidth );
		int nTop = Utils.getDimensionFromString( getContext(), sTop, xoneApp.get().getBaseHeight(), nParentRealHeight, nScreenHeight );
		FrameLayout.LayoutParams params = getFloatFrameLayoutParams( getContext(), currentFrame, nParentRealWidth, nParentRealHeight, nLeft, nTop, nZoomX,
			nZoomY );

		// Top-start gravity makes the margins act as x and y offsets from the frame's corner.
		params.gravity = Gravity.TOP | Gravity.START; // Relative X,Y

		// A zorder inside the current child range sets the insertion index; with 3 children,
		// zorder 1 inserts at index 1, while 3 or -1 append at the end.
		if ( currentFrame.zorder >= 0 && currentFrame.zorder < getChildCount() ) {
			addView( v, currentFrame.zorder, params );
		} else {
			addView( v, params );
		}
	}

	/**
	 * Adds child to parent and, for a RelativeLayout parent, updates pc so the next child can be
	 * placed right of or below the right view. Start and end indexes are taken from this frame's
	 * own child count.
	 */
	private void addViewToParent( ViewGroup parent, View child, boolean bNewRow, ContentItemRelativeParameters pc ) {
		// LinearLayout rows simply append, using WRAP_CONTENT in both directions when the child
		// has no params.
		if ( parent instanceof LinearLayout ) {
			ViewGroup.LayoutParams params = child.getLayoutParams();

			if ( params == null )
				params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
			parent.addView( child, params );
		} else if ( parent instanceof RelativeLayout ) {
			// The very first child records its id as the row top and resets the row range and the
			// stretch target.
			RelativeLayout.LayoutParams params = toRelativeLayoutParams( child.getLayoutParams() );
			if ( parent.getChildCount() == 0 ) {
				/* First of all */
				pc.idTop = child.getId();
				pc.idRowTop = 0;

				pc.startIndex = 0;
				pc.endIndex = 0;
				pc.heightId = 0;

			} else if ( bNewRow == false ) {
				/* Not new row */
				if ( child instanceof XOneCheckBox )
					pc.heightId = child.getId();

				// Same row: placed right of the last id and, once a previous row exists, below its
				// top view. A checkbox becomes the view whose height the rest of the row stretches
				// to.
				params.addRule( RelativeLayout.RIGHT_OF, pc.lastID );
				if ( pc.idRowTop != 0 )
					params.addRule( RelativeLayout.BELOW, pc.idRowTop );
				pc.idTop = child.getId();

				pc.endIndex = getChildCount();
			} else {
				/* New row - Align Left to Parent and below pc.idTop */
				params.addRule( RelativeLayout.BELOW, pc.idTop );

				// New row: placed below the previous row's top view and starts a new index range.
				pc.idTop = child.getId();

				pc.startIndex = getChildCount();
				pc.endIndex = getChildCount();
				pc.heightId = 0;
			}
			// The rules depend on child ids, so callers must assign ids before calling this
			// method.
			parent.addView( child, params );
		}
	}

	/**
	 * Convert a LayoutParams instance to a RelativeLayout.LayoutParams instance.
	 *
	 * @param params A LayoutParams instance to convert. May be <code>null</code>.
	 * @return A RelativeLayout.LayoutParams. Never <code>null</code>.
	 */
	private RelativeLayout.LayoutParams toRelativeLayoutParams( ViewGroup.LayoutParams params ) {
		if ( params == null ) {
			return new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
		} else if ( params instanceof RelativeLayout.LayoutParams ) {
			// The existing instance is returned, so rules added later change the child's own
			// params.
			return (RelativeLayout.LayoutParams) params;
		} else if ( params instanceof ViewGroup.MarginLayoutParams ) {
			// Margin params are copied so their margins survive the conversion.
			return new RelativeLayout.LayoutParams( (ViewGroup.MarginLayoutParams) params );
		} else {
			return new RelativeLayout.LayoutParams( params );
		}
	}

	/**
	 * The animation is a property of the owning collection, so each row of that collection gets
	 * the same one.
	 */
	private void addAnimation( IXoneObject dataSrc ) throws Exception {
		IXoneCollection collDataBind = dataSrc.getOwnerCollection();

		String nAnimation = collDataBind.CollPropertyValue( "cell-animation" );

		if ( TextUtils.isEmpty( nAnimation ) )
			return;

		// The delay defaults to 300 when absent or not a number.
		int nDuration = NumberUtils.SafeToInt( collDataBind.CollPropertyValue( "cell-animation-delay" ), 300 );

		animation = TransitionManager.createAnimation( getContext(), nAnimation, nDuration );
	}

	/**
	 * Does nothing until addAnimation has found an animation.
	 */
	public void runAnimation() {
		if ( animation == null )
			return;

		startAnimation( animation );
	}

	public void createView( final IXoneObject dataSrc, final IXoneCSSBaseObject currentFrame, final int nParentRealWidth, final int nParentRealHeight,
		final int nParentFullWidth, final int nParentFullHeight, final boolean setDependencies, final int orientation, boolean singleTap, int nZoomX, int nZoomY,
		boolean rootFrame )
						throws Exception {
		// Delegates with bShowSelectedItem true; nested frames instead call the full overload with
		// false.
		createView( dataSrc, currentFrame, nParentRealWidth, nParentRealHeight, nParentFullWidth, nParentFullHeight, setDependencies, orientation, singleTap, nZoomX, nZoomY,
			rootFrame, true );
	}

	/**
	 * @param dataSrc                 DataRow or a valid object where can read properties using the controlname info
	 */
	public void createView( final IXoneObject dataSrc, final IXoneCSSBaseObject currentFrame, final int nParentRealWidth, final int nParentRealHeight,
		final int nParentFullWidth, final int nParentFullHeight, final boolean setDependencies, final int orientation, boolean singleTap, int nZoomX, int nZoomY,
		boolean rootFrame, boolean bShowSelectedItem )
						throws Exception {

		// bIsCreated stays false during the build and turns true only if every child is built
		// without an exception.
		this.dataObject = dataSrc;
		this.bShowSelectedItem = bShowSelectedItem;
		this.bIsCreated = false;
		this.sFrameName = this.dataLayout.getPropData().getPropName();

		// A style passed in replaces the current one, which initContentFrame then re-evaluates.
		if ( currentFrame instanceof XoneCSSFrame ) {
			cssFrame = (XoneCSSFrame) currentFrame;
		}

		initContentFrame( dataSrc, nParentRealWidth, nParentRealHeight, nZoomX, nZoomY, rootFrame );

		if ( cssFrame != null ) {
			ControlsUtils.applyGravityToView( this, cssFrame.Align );
		}

		// Padding is applied after formatting, because a border set in initContentFrame clears it
		// first.
		applyPaddingToFrame( this, dataSrc, sFrameName );

		addAnimation( dataSrc );

		// Shared row state for addViewToParent across the whole loop.
		ContentItemRelativeParameters pc = new ContentItemRelativeParameters();

		if ( dataLayout != null ) {
			List< String > lstKeys = dataLayout.getOrderedKeys();
			int nSize = lstKeys.size();
			// A horizontal entry met at the start of a row opens a LinearLayout that takes the
			// following entries up to and including the next non-horizontal one. For A(h), B(h),
			// C, D, the row holds A, B and C, and D starts a new row in this frame.
			boolean bNewRow = true;
			ViewGroup parent = this;
			for ( int c = 0; c < nSize; c++ ) {
				XoneDataLayout layoutInfo = dataLayout.get( lstKeys.get( c ) );
				final String propName = layoutInfo.getPropData().getPropName();

				if ( layoutInfo.isHorizontalLayout() && bNewRow ) {
					parent = new LinearLayout( getContext() );
					( (LinearLayout) parent ).setOrientation( LinearLayout.HORIZONTAL );
					parent.setId( xoneApp.get().getId() );
					ControlsUtils.applyGravityToView( parent, cssFrame.Align );
					bNewRow = false;
					parent.setPadding( 0, 0, 0, 0 );
					addViewToParent( this, parent, true, pc );
				}

				boolean bDisableVisible = false;
				if ( dataSrc instanceof IDynamicLayout )
					bDisableVisible = ( (IDynamicLayout) dataSrc ).isHidden( propName );

				if ( layoutInfo.isContainer() ) {
					// Child frames are created for hidden entries too; they are just not built and
					// are set to GONE below.
					ContentFramePage frameLayout = ContentFramePage
						.getNewContentFramePage( getContext(), layoutInfo.isScrollable() );
					// Factor 3 gives 2, and 1 or 0 gives 1.
					int nFactorFrame = ( nFactor > 1 ) ? 2 : 1;
					// The child inherits this frame's object id and dispatch context, and is modal
					// when its own "modal" property is true or this frame is modal.
					frameLayout.setData( handler, layoutInfo, vParent,
						getObjectId(), nScreenWidth, nScreenHeight, nFactorFrame,
						StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", propName, "modal" ), false ) || bModal,
						bShowSelectedItem,
						nZoomX, nZoomY );

					if ( bDisableVisible == false ) {
						IXoneCSSBaseObject cFrame = null;
						if ( dataSrc instanceof IListItem )
							cFrame = ( (IListItem) dataSrc ).getFrameItem( propName );
						// Nested frames are never root frames and never show the selected item, so
						// row borders apply only at the top level.
						frameLayout.createView( dataSrc, cFrame, nRealWidth, nRealHeight, nParentFullWidth, nParentFullHeight, setDependencies, orientation,
							singleTap, nZoomX, nZoomY, false, false );
					}
					// Floating frames are positioned by their left and top properties, default
					// "0", instead of joining the row flow.
					boolean bFloating = StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", propName, "floating" ), false );

					if ( bFloating ) {
						String sLeft = dataSrc.NodePropertyValue( "frame", propName, "left" );
						sLeft = XoneCSS.getStringValueFromMultiplesValues( sLeft, "0" );

						String sTop = dataSrc.NodePropertyValue( "frame", propName, "top" );
						sTop = XoneCSS.getStringValueFromMultiplesValues( sTop, "0" );
						// The child's resolved style is reused; it is null when the child was
						// hidden and never built.
						XoneCSSFrame floatFrame = frameLayout.getCSSFrame();
						if ( floatFrame == null )
							floatFrame = new XoneCSSFrame( dataSrc, propName );
						addFloatView( frameLayout, floatFrame, sLeft, sTop, nRealWidth, nRealHeight, nZoomX, nZoomY );
					} else
						addViewToParent( parent, frameLayout, bNewRow, pc );
					// The frame's id becomes the anchor for the next RIGHT_OF rule whether or not
					// it is visible.
					pc.lastID = frameLayout.getId();

					if ( bDisableVisible ) {
						frameLayout.setVisibility( View.GONE );

						if ( StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", propName, "modal" ), false ) )
							setModalView( frameLayout, false );
					} else {
						frameLayout.setVisibility( View.VISIBLE );
						// Heights are added only for frames that start a row and only when this
						// frame has no fixed height.
						if ( bNewRow && nOriginalHeight == 0 )
							nPredictedHeight += frameLayout.getPredictedHeight();

						// The modal state is applied after the frame is attached, because
						// setModalView reads its parent.
						if ( StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", propName, "modal" ), false ) )
							setModalView( frameLayout, true );
					}
				} else {
					//view for column control name
					View v = XoneViewFactory.getViewInstance( getContext(), dataSrc, propName );
					// The id is assigned before addViewToParent because the RelativeLayout rules
					// refer to it.
					v.setId( xoneApp.get().getId() );

					// The bare property name tag is how refreshView and findControlByName find
					// this control again.
					v.setTag( propName );
					addViewToParent( parent, v, bNewRow, pc );
					if ( bDisableVisible == false ) {
						// Only visible controls become the anchor for the next control in the row.
						pc.lastID = v.getId();
						IXoneViewDispatcher dispatcher = null;

						if ( vParent != null )
							dispatcher = vParent.getXoneActivity().getDispatcher();

						// With a dispatcher and "show-async" left at its default of true, the
						// control is queued to be built later. Without a dispatcher, and for list
						// item rows (which need their cell style), it is built synchronously here.
						// The flag c == nSize - 1 marks the last item of the layout.
						if ( dispatcher != null && !( dataSrc instanceof IListItem ) && StringUtils.ParseBoolValue( dataSrc.FieldPropertyValue( propName, "show-async" ), true ) ) {
							// c == nSize - 1 tells the dispatcher this is the layout's last entry.
							dispatcher.AddAction( new DispatcherStruc( v, getContext(), xoneApp.get(), dataSrc.FieldPropertyValue( propName, "group" ),
									vParent, dataSrc, layoutInfo, true, true, c == ( nSize - 1 ), setDependencies, nParentRealWidth, nParentRealHeight,
									nScreenWidth, nScreenHeight, nZoomX, nZoomY, nFactor, lstBitmaps ) );
						}
						else {
							try {
								IXoneCSSBaseObject cCell = null;
								if ( dataSrc instanceof IListItem )
									cCell = ( (IListItem) dataSrc ).getItem( propName );

								( (IXoneView) v ).createView( getContext(), xoneApp.get(), vParent, dataSrc, layoutInfo, true, true, c == ( nSize - 1 ),
									setDependencies, cCell, nRealWidth, nRealHeight, nScreenWidth, nScreenHeight, nFactor, lstBitmaps, nZoomX, nZoomY );
								// A control that cleared its id during its own build gets a fresh
								// one.
								if ( v.getId() == 0 )
									v.setId( xoneApp.get().getId() );
							} catch ( final Exception e ) {
								// A control that failed to build is removed from its parent before
								// the error is wrapped with the layout and data that caused it.
								ViewParent pParent = v.getParent();
								if ( pParent instanceof ViewGroup )
									( (ViewGroup) pParent ).removeView( v );
								throw LayoutException.newInstance( layoutInfo, dataSrc, e );
							}
						}
					} else
						v.setVisibility( View.GONE );
				}

				// A non-horizontal entry closes the row: its top view becomes the row top, and
				// later rows go below it.
				if ( !layoutInfo.isHorizontalLayout() ) {
					pc.idRowTop = pc.idTop;

					// When the row spans more than one child and has a checkbox, every other child
					// in startIndex..endIndex inclusive is aligned to the checkbox's top and
					// bottom.
					if ( pc.startIndex < pc.endIndex && pc.heightId != 0 ) {
						/* Align the children of the row to the top and bottom of the pc.heightId view */
						for ( int i = pc.startIndex; i <= pc.endIndex; i++ ) {
							View child = getChildAt( i );

							if ( pc.heightId != 0 && child.getId() != pc.heightId ) {
								RelativeLayout.LayoutParams viewLp = (RelativeLayout.LayoutParams) child.getLayoutParams();
								viewLp.addRule( RelativeLayout.ALIGN_TOP, pc.heightId );
								viewLp.addRule( RelativeLayout.ALIGN_BOTTOM, pc.heightId );
								child.setLayoutParams( viewLp );
							}
						}
					}
					// The next entry starts a new row in this frame again.
					bNewRow = true;
					parent = this;
				} else
					bNewRow = false;
			}
		}
		bIsCreated = true;
	}


	/**
	 * A null or empty set means refresh everything, so the result is true; otherwise only listed
	 * names pass, e.g. {"price"} passes "price" but not "name".
	 */
	public boolean checkifFieldRefresh( String cell, HashSet< String > checkCell ) {
		if ( checkCell != null && checkCell.size() != 0 )
			return checkCell.contains( cell );
		return true;
	}

	public void refreshView( final IXoneObject dataSrc, final int nParentRealWidth, final int nParentRealHeight,
		final int nParentFullWidth, final int nParentFullHeight, final boolean setDependencies, final int mode, boolean singleTap, int nZoomX, int nZoomY, HashSet< String > checkCell )
						throws Exception {

		// Reuses the current style as the frame for this refresh.
		refreshView( dataSrc, cssFrame, nParentRealWidth, nParentRealHeight, nParentFullWidth, nParentFullHeight, setDependencies, mode, singleTap, nZoomX, nZoomY, checkCell );
	}

	public void refreshView( final IXoneObject dataSrc, final IXoneCSSBaseObject currentFrame, final int nParentRealWidth, final int nParentRealHeight,
			final int nParentFullWidth, final int nParentFullHeight, final boolean setDependencies, final int mode, boolean singleTap, int nZoomX, int nZoomY,
			HashSet< String > checkCell )
					throws Exception {

		this.dataObject = dataSrc;
		final String name = dataLayout.getPropData().getPropName();
		// The frame's own style is reloaded only when its name passes the changed-cell filter.
		boolean bReloadStyle = checkifFieldRefresh( name, checkCell );
		if ( bReloadStyle ) {
			// A style passed in is adopted; otherwise a list row's stored style replaces the
			// current one when the row has one.
			if ( currentFrame instanceof XoneCSSFrame ) {
				cssFrame = (XoneCSSFrame) currentFrame;
				XoneCSS.fillEvaluatedProps( dataSrc, cssFrame, name );
			} else if ( dataSrc instanceof IListItem ) {
				/************let's check if object is a collection (listbox or listview)*************/
				IListItem row = (IListItem) dataSrc;
				XoneCSSFrame clonedFrame = (XoneCSSFrame) row.getFrameItem( dataLayout.getPropData().getPropName() );

				if ( clonedFrame != null ) {
					cssFrame = clonedFrame;
					XoneCSS.fillEvaluatedProps( dataSrc, cssFrame, name );
				}
			}
			if ( cssFrame == null )
				cssFrame = new XoneCSSFrame( dataSrc, dataLayout.getPropData().getPropName() );

			if ( dataSrc instanceof IDynamicLayout )
				bDisableVisible = ControlsUtils.isPropertyVisible( dataSrc, dataLayout, name );

			// Unlike initContentFrame, this does not require bShowSelectedItem, and it switches
			// the border off when the row has no border colour.
			if ( dataSrc instanceof IListItem && bIsRootFrame ) {
				/***********CHECK IF BORDER IS NEED FOR THIS FRAME*************/
				IListItem row = (IListItem) dataSrc;
				if ( getParent() == null || ( getParent() instanceof ContentFramePage ) == false ) {
					if ( row.getBorderColor() != 0 ) {
						cssFrame.nForecolor = row.getBorderColor();
						cssFrame.bDrawBorder = true;
						setPadding( 0, 0, 0, 0 );
					} else
						cssFrame.bDrawBorder = false;
				}

				String colorFrame = row.getColorView();
				if ( !TextUtils.isEmpty( colorFrame ) )
					cssFrame.sBGColor = colorFrame;
			}

			/************MATCH FRAME WITH STORED PROPERTIES**********/
			applyFormatToFrame( bDisableVisible );

			if ( cssFrame != null ) {
				ControlsUtils.applyGravityToView( this, cssFrame.Align );
			}

			applyPaddingToFrame( this, dataSrc, name );
		}

		// The predicted height is rebuilt from the fixed height plus the heights of visible
		// row-starting child frames.
		nPredictedHeight = nOriginalHeight;




		if ( dataLayout != null ) {
			List< String > lstKeys = dataLayout.getOrderedKeys();
			boolean bNewRow = true;
			for ( int c = 0; c < lstKeys.size(); c++ ) {
				XoneDataLayout layoutInfo = dataLayout.get( lstKeys.get( c ) );
				PropData pData = layoutInfo.getPropData();

				// Mirrors the row tracking of createView so that bNewRow means the same thing
				// here.
				if ( layoutInfo.isHorizontalLayout() && bNewRow )
					bNewRow = false;

				if ( layoutInfo.isContainer() ) {
					final String sProp = layoutInfo.getPropData().getPropName();
					// Child frames are always refreshed, receiving the same changed-cell set so
					// they can filter themselves.
					ContentFramePage frameLayout = findViewWithTag( "##FRAME##" + sProp );
					if ( frameLayout != null ) {
						IXoneCSSBaseObject cCell = null;

						if ( dataSrc instanceof IListItem )
							cCell = ( (IListItem) dataSrc ).getFrameItem( pData.getPropName() );
						frameLayout.refreshView( dataSrc, cCell, nRealWidth, nRealHeight, nParentFullWidth, nParentFullHeight, setDependencies, mode, singleTap,
							nZoomX, nZoomY, checkCell );
						boolean bDisableVisible = false;

						if ( dataSrc instanceof IDynamicLayout )
							bDisableVisible = ControlsUtils.isPropertyVisible( dataSrc, dataLayout, sProp );

						// A modal frame that is now hidden while still visible releases modal
						// state; a visible modal frame re-applies it.
						if ( bDisableVisible ) {
							if ( StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", layoutInfo.getPropData().getPropName(), "modal" ), false )
									&& frameLayout.getVisibility() == View.VISIBLE )
								setModalView( frameLayout, false );
						} else {
							if ( StringUtils.ParseBoolValue( dataSrc.NodePropertyValue( "frame", layoutInfo.getPropData().getPropName(), "modal" ), false ) )
								setModalView( frameLayout, true );

							if ( bNewRow )
								nPredictedHeight += frameLayout.getPredictedHeight();
						}
						/**
						 * Dont create starting animation if is a collection
						 *
						 **/
						if ( !( vParent instanceof ICollectionListView ) && vParent != null )
							vParent.animateFrame( getContext(), frameLayout, dataSrc, sProp,
								bDisableVisible, frameLayout.getVisibility() );
					}
				} else {
					// A control is refreshed when its name passes the filter or this frame's style
					// was reloaded.
					boolean refillCell = checkifFieldRefresh( layoutInfo.getPropData().getPropName(), checkCell );
					if ( refillCell || bReloadStyle ) {
						//view for column control name
						View v = findViewWithTag( layoutInfo.getPropData().getPropName() );
						if ( v instanceof IXoneView ) {
							final String sProp = pData.getPropName();
							// Refresh receives a mode of 1 in both branches.
							if ( mode == 1 ) {
								IXoneCSSBaseObject cCell = null;
								if ( dataSrc instanceof IListItem )
									cCell = ( (IListItem) dataSrc ).getItem( sProp );

								( (IXoneView) v ).Refresh( getContext(), xoneApp.get(), vParent, dataSrc, layoutInfo, setDependencies, cCell, nRealWidth, nRealHeight, nScreenWidth, nScreenHeight,
									mode, lstBitmaps, nZoomX, nZoomY );
							} else {
								IXoneCSSBaseObject cCell = null;
								if ( dataSrc instanceof IListItem )
									cCell = ( (IListItem) dataSrc ).getItem( sProp );

								( (IXoneView) v ).Refresh( getContext(), xoneApp.get(), vParent, dataSrc, layoutInfo, setDependencies, cCell, nRealWidth, nRealHeight, nScreenWidth, nScreenHeight,
									1, lstBitmaps, nZoomX, nZoomY );
							}
							// Events for the property are registered again after each refresh.
							EventsManager.addEvents( xoneApp.get(), dataSrc, dataSrc.getOwnerCollection(), "prop", sProp );
						}
					}
				}

				if ( !layoutInfo.isHorizontalLayout() )
					bNewRow = true;
			}
		}

	}

	public int getPredictedHeight() {
		return nPredictedHeight;
	}

	public XoneCSSFrame getCSSFrame() {
		return cssFrame;
	}

	/**
	 * The context may be the activity itself or a ContextThemeWrapper around it; any other context
	 * throws. The cast to T is unchecked.
	 */
	public < T extends XoneBaseActivity > T  getActivity() {
		Context context = getContext();
		if ( context instanceof Activity ) {
			return (T) context;
		} else if ( context instanceof ContextThemeWrapper ) {
			return (T) ( (ContextThemeWrapper) context ).getBaseContext();
		}

		throw new UnsupportedOperationException( "Cannot get base activity" );
	}

	public boolean isCreated() {
		return bIsCreated;
	}

	public IXoneObject getDataObject() {
		return dataObject;
	}

	/**
	 * Handles the error in the current activity
	 * @param e Exception to handle
	 */
	public void handleError( final Throwable e ) {
		// Routes the error to the hosting activity, so it throws when getActivity cannot find one.
		getActivity().handleError( e );
	}

	public void setExpanded( boolean value ) {
		this.bExpanded = value;
	}

	public boolean isExpanded() {
		return bExpanded;
	}

	@ScriptAllowed
	public void setBackground( Object... args ) throws InterruptedException {
		// Script callers must pass exactly one non-null argument.
		Utils.CheckNullParameters( "SetBackground", args );
		Utils.CheckIncorrectParamCount( "SetBackground", args, 1 );

		final String sBackValue = StringUtils.SafeToString( args[ 0 ] );

		// A value that parses to a non-zero colour, such as "#FF0000", is a background colour;
		// anything else, such as "back.png", falls back to transparent (0) and is used as an
		// image.
		int nColor = StringUtils.SafeToColor( sBackValue, Color.TRANSPARENT );

		// Nothing is drawn until createView has resolved a style.
		final XoneCSSFrame cssFrame = this.cssFrame;
		if ( cssFrame == null )
			return;

		// The change goes onto a new frame built from the current one; this.cssFrame is not
		// reassigned, so a later refresh formats from the stored style again.
		final XoneCSSFrame clonedFrame = new XoneCSSFrame( this.cssFrame );

		if ( nColor != 0 ) {
			/**IS THE VALUE FOR STATIC COLOR***/
			clonedFrame.sBGColor = sBackValue;
			clonedFrame.imageBackground = null;
		} else {
			clonedFrame.sBGColor = null;
			clonedFrame.imageBackground = sBackValue;
		}

		// When the layout is hidden, applyFormatToFrame leaves the background as it is.
		final boolean bDisableVisible = dataLayout.isHidden();

		// Views may only be changed on the UI thread, so calls from script threads are posted to
		// it.
		if ( Utils.isUiThread() )
			applyFormatToFrame( clonedFrame, bDisableVisible );
		else {
			post( new Runnable() {
				@Override
				public void run() {
					try {
						applyFormatToFrame( clonedFrame, bDisableVisible );
					} catch ( final Exception e ) {
						// Errors raised inside the posted task cannot reach the script caller, so
						// they go to the activity's error handler.
						handleError( e );
					}
				}
			} );
		}
	}
}
