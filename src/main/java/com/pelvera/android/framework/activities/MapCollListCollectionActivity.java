/*
 * Shows one named collection as a scrolling list, with an optional header (add, refresh and sort
 * buttons and grid-header columns), an optional bottom filter drawer built from the collection's
 * asfilter node, and a footer. onCreate reads the collection name and a bit mask from the intent,
 * builds the header, drawer and footer, attaches a ListModeAdapter and starts a
 * LoadCollectionAsyncTask. Every later reload goes through startProgressThread, which first stops
 * the running task. The loader and handler share state with this class through the
 * ICollectionListView getters and setters (filter, EOF flag, last shown index, refreshing flag).
 * Taps and long presses open EditViewHyper with request code 503, and its result may trigger a
 * reload.
 */
package com.pelvera.android.framework.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.adapters.ListModeAdapter;
import com.pelvera.android.framework.adapters.SortListAdapter;
import com.pelvera.android.framework.asynctasks.LoadCollectionAsyncTask;
import com.pelvera.android.framework.handlers.MapCollListCollectionHandler;
import com.pelvera.android.framework.views.MainListCollItem;
import com.pelvera.android.framework.views.MainListViewCustom;
import com.pelvera.android.framework.views.XOneAsFilter;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.listeners.OnClickDialogDismissListener;
import com.pelvera.android.utils.Utils;
import com.pelvera.android.utils.WeakReferenceHandler;
import com.pelvera.interfaces.ICollectionListView;
import com.pelvera.interfaces.IXmlNode;
import com.pelvera.interfaces.IXmlNodeList;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.list.CollectionViewUtils;
import com.pelvera.list.ListItemProperties;
import com.pelvera.properties.PropData;
import com.pelvera.ui.controls.DrawUtils;
import com.pelvera.ui.errors.ErrorsJobs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import xone.utils.StringUtils;

public class MapCollListCollectionActivity extends XoneBaseActivity implements android.view.View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ICollectionListView,
		SlidingDrawer.OnDrawerOpenListener, SlidingDrawer.OnDrawerCloseListener {

	/**
	 * Weak-reference handler shared with SortListAdapter, ErrorsJobs and the background thread in
	 * getMoreRecords; those thread messages reach the UI thread only through it.
	 */
	final WeakReferenceHandler<MapCollListCollectionActivity> handler = new MapCollListCollectionHandler(this);

	/**
	 * Set by onPause and cleared by onResume and onCreate; callers read it through isPaused.
	 */
	private boolean bIsActivityPaused;
	private String sCollectionName;

	/**
	 * True while the long-press options dialog is up, so onItemClick ignores taps on rows during
	 * that time; the dialog's item and cancel listeners reset it.
	 */
	boolean bLongClickExecute;
	/**
	 * Tracks whether the asfilter drawer is open; while it is, both tap and long-press handlers on
	 * the list do nothing.
	 */
	private boolean bIsFilterSlideShow;

	/**
	 * Property nodes the rows are drawn from, handed out by getListPropData and cleared in
	 * onDestroy.
	 */
	private List<PropData> lstPropData;
	/**
	 * Properties marked grid-header; when any exist, the header shows them as columns and no sort
	 * list is built.
	 */
	private List<PropData> lstHeaderProperties;
	private boolean bHasAsFilter; // Control de si la colección esta creada para mostrar asfilter
	/**
	 * Written through setIsListViewRefreshing from outside this class; stopProgressThread only
	 * retries cancelling while it is true.
	 */
	private boolean bIsListViewRefreshing; // Si se está refrescando la listview
	/**
	 * Reset in onCreate and otherwise written and read only through setRecordsEof and
	 * getRecordsEof.
	 */
	private boolean bRecordsEof; // Si se ha llegado al final de los registros
	/**
	 * Reset to 0 in onCreate and otherwise kept through the ICollectionListView getter and setter.
	 */
	private int nLastIndexObjectView; // Ultimo registro representando en la listview
	private ListModeAdapter listAdapter;

	private SlidingDrawer vFilterSlider;
	private RelativeLayout vHeader;
	private LinearLayout vFooter;

	private int nScreenWidth;
	private int nScreenHeight;
	/**
	 * Screen height minus the status bar, passed to every LoadCollectionAsyncTask as its height
	 * limit.
	 */
	private int nMaxHeight;

	/**
	 * The current loader task; startProgressThread replaces it, stopProgressThread nulls it, and
	 * getMoreRecords polls its state.
	 */
	LoadCollectionAsyncTask progressThread;

	/**
	 * Filter text read by the loader through getFilter; set from the search box or built by
	 * createFilter, and null when no condition was entered.
	 */
	private String sFilter;
	/**
	 * Tag of the long-pressed row, used by the long-press actions and the delete confirmation, and
	 * set back to null after a successful delete.
	 */
	String nLongPressId;
	/**
	 * Feature bits from the intent extra "mask" (default 0xFF): 2 allows editing, 0x200 read-only
	 * viewing, 4 deleting and 1 the add button, while 16 gates the asfilter drawer.
	 */
	private int nCollMask;

	@Override
	public int getXOneWidth() {
		return 0;
	}

	@Override
	public int getXOneHeight() {
		return 0;
	}

	/**
	 * Builds the whole screen. The order matters: the mask, header properties and bHasAsFilter
	 * must be set before addHeaderToListView reads them, and the header and footer are added
	 * before setAdapter, as older ListView versions require. When the collection is missing the
	 * activity just finishes, and any exception, such as a bgcolor that Color.parseColor rejects,
	 * goes to handleError.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_collection_layout);
		try {

			final IXoneApp appData = xoneApp.getAppData();

			if (appData == null) {
				throw new NullPointerException("appData == null");
			}

			sFilter = null;
			nLongPressId = null;

			sCollectionName = getIntent().getStringExtra("collname");

			vFilterSlider = null;
			bIsFilterSlideShow = false;
			bLongClickExecute = false;

			bIsListViewRefreshing = false;
			nLastIndexObjectView = 0;
			bRecordsEof = false;

			final MainListViewCustom lstMain = new MainListViewCustom(this);
			lstMain.setDivider(null);
			lstMain.setDividerHeight((int) Utils.toPixels(getApplicationContext(), 4.0F));
			lstMain.setSelector(R.drawable.listselectortemplate);
			lstMain.setId(R.id.main_list);

			final DisplayMetrics displaymetrics = getResources().getDisplayMetrics();

			nScreenWidth = displaymetrics.widthPixels;
			nScreenHeight = displaymetrics.heightPixels;
			// Example: a 1920-pixel display with a 72-pixel status bar leaves nScreenHeight and
			// nMaxHeight at 1848.
			nScreenHeight -= Utils.getStatusBarHeight(getWindow()); // la altura de la pantalla es el nº de píxeles
																	// disponibles sin incluir la barra de estado
			nMaxHeight = nScreenHeight;

			final RelativeLayout vContainer = (RelativeLayout) findViewById(R.id.list_collection_container);
			vContainer.addView(lstMain, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			final IXoneCollection collection = appData.GetCollection(sCollectionName);
			if (collection != null) {
				if (lstPropData == null) {
					lstPropData = new ArrayList<>();
				} else {
					lstPropData.clear();
				}

				lstPropData = CollectionViewUtils.getListNodes(collection, 2);
				lstHeaderProperties = CollectionViewUtils.getListNodes(collection, 2, "grid-header", "true", "false");
				nCollMask = 0xFF;

				try {
					nCollMask = getIntent().getIntExtra("mask", 0xFF);
				} catch (final NumberFormatException e) {
					e.printStackTrace();
				}

				final String sBackgroundColor = collection.CollPropertyValue("bgcolor");
				if (TextUtils.isEmpty(sBackgroundColor)) {
					lstMain.setBackgroundColor(Color.WHITE);
				} else {
					lstMain.setBackgroundColor(Color.parseColor(sBackgroundColor));
				}

				// Comprobamos si la colección está creada para mostrar unicamente el asfilter
				bHasAsFilter = false;
				// The drawer is built only when the collection has an asfilter node and the mask
				// passes the check with 16; it is pinned to the container's bottom over the list.
				if ((collection.getProperties().SelectSingleNode("asfilter") != null)
						&& Utils.checkMask(nCollMask, 16)) {
					bHasAsFilter = true;

					final RelativeLayout vListCollectionContaner = (RelativeLayout) findViewById(R.id.list_collection_container);

					if (vListCollectionContaner != null) {
						vFilterSlider = (SlidingDrawer) View.inflate(MapCollListCollectionActivity.this,
								R.layout.asfiltertemplate, null);
						final LinearLayout vContent = (LinearLayout) vFilterSlider
								.findViewById(R.id.asfiltercontentLayout);

						if (vContent != null) {
							final XOneAsFilter vAsFilterView = new XOneAsFilter(this);
							vAsFilterView.setData(collection);
							final Button btnHandle = (Button) vContent.findViewById(R.id.asfilterbutton);
							btnHandle.setOnClickListener(MapCollListCollectionActivity.this);
							vContent.addView(vAsFilterView, 0, new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
							final RelativeLayout.LayoutParams sliderParams = new RelativeLayout.LayoutParams(
									RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							sliderParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							vListCollectionContaner.addView(vFilterSlider, sliderParams);

							// Computes an initial sFilter from the freshly built filter controls,
							// before the first load.
							createFilter(vContent);

							// Añadir los listener para todos los elementos
							vFilterSlider.setOnDrawerOpenListener(this);
							vFilterSlider.setOnDrawerCloseListener(this);
						}
					}
				}

				// Leaves vHeader null when neither the asfilter drawer nor the mask check asks for
				// a header, so the null test below is needed.
				addHeaderToListView();
				if (vHeader != null) {
					lstMain.addHeaderView(vHeader, null, true);
				}

				final View vFooterView = addFooterView();
				// The footer is added as not selectable, and since a footer always exists the
				// ListView wraps the adapter in a HeaderViewListAdapter, which
				// notifyAdapterDataChange relies on.
				lstMain.addFooterView(vFooterView, null, false);

				listAdapter = new ListModeAdapter(this, appData.GetCollection(sCollectionName), 0);

				lstMain.setAdapter(listAdapter);
				lstMain.setTextFilterEnabled(false);
				lstMain.setOnItemClickListener(this);
				lstMain.setOnItemLongClickListener(this);

				bIsActivityPaused = false;

				// Starts the first load only after the adapter is attached, since the task is
				// given getListAdapter.
				startProgressThread();
			} else {
				finish();
			}
		} catch (final Exception e) {
			handleError(e);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		bIsActivityPaused = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		bIsActivityPaused = false;
	}

	/**
	 * Disables the header's direct children while the drawer covers the list; a drawer exists only
	 * when bHasAsFilter is true, and then addHeaderToListView always tries to inflate a header, so
	 * vHeader is expected to be set here.
	 */
	@Override
	public void onDrawerOpened() {
		bIsFilterSlideShow = true;
		setEnableToViewInViewGroup(vHeader, false);
	}

	@Override
	public void onDrawerClosed() {
		bIsFilterSlideShow = false;
		setEnableToViewInViewGroup(vHeader, true);
	}

	/**
	 * Waits on a new thread, polling every 100 ms while the current loader reports state 1, and
	 * then posts a message with arg1 702 to the handler so the follow-up runs on the UI thread.
	 * With no loader the message is sent at once.
	 */
	@Override
	public void getMoreRecords() {
		final Runnable getMoreRunnable = new Runnable() {
			@Override
			public void run() {
				// Esperar a que termine la carga en curso
				if (progressThread != null) {
					while (progressThread.getState() == 1) {
						try {
							Thread.sleep(100);
						} catch (final InterruptedException e) {
							e.printStackTrace();
						}
						Thread.yield();
					}
				}

				final Message moreRecordsMessage = handler.obtainMessage();
				moreRecordsMessage.arg1 = 702;
				handler.sendMessage(moreRecordsMessage);
			}
		};

		new Thread(getMoreRunnable).start();

	}

	@Override
	public boolean isPaused() {
		return bIsActivityPaused;
	}

	/**
	 * Request code 503 is used by every editor launch from this screen; the list reloads on return
	 * only when the collection's autorefresh property equals "true", whatever the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 503) {
			try {
				final IXoneApp appData = xoneApp.getAppData();

				if (appData == null) {
					return;
				}

				if (StringUtils.StringsAreEqual("true", appData.GetCollection(sCollectionName)
						.CollPropertyValue("autorefresh"))) {
					startProgressThread();
				}
			} catch (final Exception e) {
				handleError(e);
			}
		}
	}

	/**
	 * Stops the loader and drops view references so the task and handler don't keep the layout
	 * alive after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		try {
			stopProgressThread();
		} catch (final Exception e) {
			e.printStackTrace();
		}

		vFilterSlider = null;
		vHeader = null;

		if (lstPropData != null) {
			lstPropData.clear();
		}
	}

	/**
	 * Records the interaction time only when the app tracks inactivity.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		if (xoneApp.get().getHasInactivity()) {
			xoneApp.get().setLastUserInteractionTime(Calendar.getInstance());
		}
	}

	/**
	 * Creates the dialogs shown through showDialog; Android caches each one after the first call,
	 * so this runs once per id per activity instance. Any exception, including a time text the
	 * device format can't parse, is printed and yields a null dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		try {
			String title;
			AlertDialog.Builder errbuilder;
			final Calendar calendar = Calendar.getInstance();

			switch (id) {
				// The date picker always opens on today's date; it does not read the selected
				// view's current text.
				case 2000: {
					// Selector de fecha
					dialog = new DatePickerDialog(this, dateSetListener, calendar.get(Calendar.YEAR),
							calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
					break;
				}
				// Pre-fills the time picker from the selected TextView's text parsed with the
				// device time format, falling back to the current time when the text is empty; the
				// picker uses a 24-hour layout.
				case 2001: {
					// Selector de hora
					final View vSelectedView = getSelectedView();
					if (vSelectedView != null) {
						final String sTime = ((TextView) vSelectedView).getText().toString();
						if (sTime.length() > 0) {
							final java.text.DateFormat timeFormat = DateFormat.getTimeFormat(this);

							final Date time = timeFormat.parse(sTime);
							if (time != null) {
								calendar.set(Calendar.HOUR_OF_DAY, time.getHours());
								calendar.set(Calendar.MINUTE, time.getMinutes());
							}
						}
					}

					dialog = new TimePickerDialog(this, timeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
							calendar.get(Calendar.MINUTE), true);
					break;
				}
				case 2007: {
					final ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog = progressDialog;
					break;
				}
				// Options come from createLongPressOptionFromMask; picking one runs the matching
				// action for nLongPressId and dismisses the dialog, while cancelling only resets
				// bLongClickExecute.
				case 2009: {
					bLongClickExecute = true;

					// ********************************************************************
					// View Dialog
					// ********************************************************************
					title = getResources().getString(R.string.selectoption);

					errbuilder = new AlertDialog.Builder(this);
					errbuilder.setTitle(title);

					final SimpleAdapter aAdapt = new SimpleAdapter(this, createLongPressOptionFromMask(),
							R.layout.simple_list_item_1, new String[] { "title" }, new int[] { android.R.id.text1 });

					errbuilder.setSingleChoiceItems(aAdapt, -1, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {

							try {
								bLongClickExecute = false;
								doLongPressItemSelectedAction(
										(SimpleAdapter) ((AlertDialog) dialog).getListView().getAdapter(), item);
								dismissDialog(2009);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					});

					errbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							bLongClickExecute = false;

						}
					});

					dialog = errbuilder.create();
					break;
				}

			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * Runs before every show of a cached dialog; the long-press dialog is dismissed at once when
	 * no row ID was recorded.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		try {
			switch (id) {
				case 2009: {
					if (TextUtils.isEmpty(nLongPressId)) {
						dialog.dismiss();
					}
				}
			}
		} catch (Exception e) {
			handleError(e);
		}
	}

	@Override
	public void setIsListViewRefreshing(boolean bIsRefreshing) {
		bIsListViewRefreshing = bIsRefreshing;
	}

	@Override
	public boolean getIsListViewRefreshing() {
		return bIsListViewRefreshing;
	}

	/**
	 * The message TextView can be looked up only after show(), because the dialog builds its
	 * content then; it gets the activity's default typeface.
	 */
	@Override
	public void showInfoMessageDialog(int msgType, CharSequence sTitle, CharSequence sMessage) {
		final AlertDialog dlg = getInfoMessageDialog(msgType, sTitle, sMessage);
		dlg.show();

		final TextView tv = (TextView) dlg.findViewById(android.R.id.message);
		if (tv != null) {
			tv.setTypeface(getDefaultTypeface());
		}

	}

	/**
	 * Type 0 gets the info icon and any other value the alert icon; the dialog can't be cancelled
	 * and closes only through its accept button.
	 */
	@Override
	public AlertDialog getInfoMessageDialog(int msgType, CharSequence sTitle, CharSequence sMessage) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (msgType == 0) {
			builder.setIcon(android.R.drawable.ic_dialog_info);
		} else {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
		}

		if (!StringUtils.IsEmptyString(sTitle)) {
			builder.setTitle(sTitle);
		}

		builder.setMessage(sMessage);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.aceptar, new OnClickDialogDismissListener());
		return builder.create();
	}

	/**
	 * The special messages "##EXIT##" and "##EXITAPP##" both set result code 11 and finish this
	 * activity; any other message, or an empty one, is shown in a dialog.
	 */
	@Override
	public void HandleErrors(int nError, CharSequence sTitle, CharSequence sMessage) {
		if (!TextUtils.isEmpty(sMessage)) {
			String sErrorMessage = sMessage.toString();
			if ("##EXIT##".equals(sErrorMessage)) {
				setResult(11);
				finish();
			} else if ("##EXITAPP##".equals(sErrorMessage)) {
				setResult(11);
				finish();
			} else {
				showInfoMessageDialog(nError, sTitle, sMessage);
			}
		} else {
			showInfoMessageDialog(nError, sTitle, sMessage);
		}
	}

	/**
	 * With no app data the back press is swallowed. An open filter drawer is closed first, so a
	 * second press is needed to leave.
	 */
	@Override
	public void onBackPressed() {

		if (xoneApp.getAppData() == null) {
			return;
		}

		if ((vFilterSlider != null) && vFilterSlider.isOpened()) {
			vFilterSlider.close();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Dispatches the header and drawer buttons; every reload path goes through
	 * startProgressThread, which cancels any load in progress.
	 */
	@Override
	public void onClick(View v) {
		try {
			final int id = v.getId();

			if (id == R.id.mainlistheadernew) {
				Intent intent = new Intent(MapCollListCollectionActivity.this, EditViewHyper.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.putExtra("collname", sCollectionName);
				intent.putExtra("newobject", true);
				startActivityForResult(intent, 503);
			} else if (id == R.id.mainlistheadersearchbutton) {
				final EditText vText = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (vText != null) {
					if (vText.getText() != null) {
						sFilter = vText.getText().toString();
					}

					startProgressThread();
				}
			} else if (id == R.id.mainlistheaderrefresh) {
				final EditText vText = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (vText != null) {
					vText.setText(null);
				}

				startProgressThread();
			} else if (id == R.id.mainlistheadersort) {
				ListView listSort = (ListView) vHeader.findViewById(R.id.sort_list_view);
				if (listSort != null) {
					if (listSort.getVisibility() == View.GONE) {
						final ImageButton vRefreshButton = (ImageButton) vHeader
								.findViewById(R.id.mainlistheaderrefresh);

						listSort.setVisibility(View.VISIBLE);
						listSort.setEnabled(true);

						vRefreshButton.measure(0, 0);
						int nRefreshButtonHeight = vRefreshButton.getMeasuredHeight();

						float ratio = 0.6f; // el ratio que queremos del listview de Sort
						int nDisplayHeight = (int) (getResources().getDisplayMetrics().heightPixels * ratio)
								- Utils.getStatusBarHeight(getWindow()); // la altura de la pantalla es el nº de
																		// píxeles disponibles sin incluir la barra de
																		// estado
						int nSpecHeight = nDisplayHeight;

						ViewGroup.LayoutParams lp = listSort.getLayoutParams();
						int nInnerHeight = CollectionViewUtils.getListViewHeightBasedOnChildren(listSort)
								+ nRefreshButtonHeight;

						// Si el tamaño final del recuadro que incluiría al listviewSort esta en los límites
						// definidos, entonces igualamos el valor con el tamaño calculado para el listviewSort (ya
						// con
						// el tamaño del botón de refrescar restado)
						if ((nInnerHeight < nSpecHeight) && (nInnerHeight > nRefreshButtonHeight)) {
							nSpecHeight = nInnerHeight;
						}
						// El alto final que asignamos al listviewSort es el alto del recuadro (calculado en límites)
						// menos el
						// tamaño de la cabecera con el botón de refrescar
						lp.height = nSpecHeight - nRefreshButtonHeight;

						listSort.setLayoutParams(lp);
						vHeader.setMinimumHeight(nSpecHeight);
					} else {
						listSort.setVisibility(View.GONE);
						vHeader.setMinimumHeight(0);
					}
					listSort.requestLayout();

				}
			} else if (id == R.id.asfilterbutton) {
				createFilter(v.getParent());

				final EditText vText = (EditText) vHeader.findViewById(R.id.mainlistheadersearchtext);
				if (vText != null) {
					vText.setText(null);
				}

				startProgressThread();
			}
		} catch (Exception e) {
			handleError(e);
		}

	}

	/**
	 * Opens the tapped row's object, whose ID is read from the row tag: editable when mask bit 2
	 * is set, otherwise read-only when bit 0x200 is set, and nothing happens with neither. Header
	 * and footer rows without a string tag are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> list, View v, int pos, long id) {

		try {
			if (bIsFilterSlideShow || bLongClickExecute) {
				return;
			}

			if (v == null) {
				return;
			}

			final String currentId = (String) v.getTag();

			if (currentId == null) {
				return;
			}

			if ((nCollMask & 2) > 0) {
				editItem(currentId, false);
			} else {
				if ((nCollMask & 0x200) > 0) {
					editItem(currentId, true);
				}
			}

		} catch (final Exception e) {
			handleError(e);
		}
	}

	/**
	 * Records the row's ID and shows the options dialog. The event is reported as consumed even
	 * when an exception occurs, so the tap handler doesn't also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> list, View v, int pos, long id) {
		try {
			if (bIsFilterSlideShow) {
				return false;
			}
			final String currentId = (String) v.getTag();

			if (currentId == null) {
				return false;
			}
			nLongPressId = currentId;

			showDialog(2009);

			return true;

		} catch (final Exception e) {
		}

		return true;
	}

	/**
	 * These ICollectionListView members have no role in this list screen: the overrides from here
	 * on that have empty bodies or fixed returns do nothing beyond that.
	 */
	@Override
	public void Refresh(HashSet<String> refreshedLabelViewsValues) {
		// nothing to do
	}

	@Override
	public void Refresh(boolean bRecalcTest, HashSet<String> refreshedLabelViewsValues) {
		// nothing to do
	}

	@Override
	public void doResultMapColl(Intent data) { /* nothing to do */
	}

	@Override
	public void refreshCurrentItem() { /* nothing to do */
	}

	@Override
	public void refreshItem(int nPos) { /* nothing to do */
	}

	@Override
	public void showTabContent(final boolean isTemporal, final String tabId, final int size, final String text,
			final int flags) {
		/* nothing to do */
	}

	@Override
	public void ShowTabById(final String label, final String text, final int maxTab, final String tabID,
			final int flags) {
		/* nothing to do */
	}

	@Override
	public int relayout() {
		return 0;
	}

	@Override
	public int getFixedGroupsWidth() {
		return 0;
	}

	@Override
	public int getFixedGroupsHeight() {
		return 0;
	}

	@Override
	public boolean isLandscape() {
		return false;
	}

	@Override
	public boolean isPortrait() {
		return false;
	}

	@Override
	public IXoneObject getSelectedObject() {
		return null;
	}

	@Override
	public String getSelectedProperty() {
		return null;
	}

	@Override
	public void refreshValueInternal(LinkedHashSet<String> properties) {
		// Nothing To Do
	}

	@Override
	public boolean isRefreshing() {
		return false;
	}

	@Override
	public void setIsRefreshing(boolean bIsRefreshing) {
	}

	@Override
	public Handler getHandler() {
		return null;
	}

	@Override
	public void setCurrentDateTimeValue(String sValue, String changedOrigin, boolean isDate) {
	}

	@Override
	public String getPropSelected() {
		return null;
	}

	@Override
	public void setPropSelected(String selectedProperty) {
	}

	@Override
	public void setRefreshChildren(boolean refreshChildren) {
	}

	@Override
	public void setCurrentViewDataValue(Object[] data, boolean asVariant) {
	}

	@Override
	public void updateFooterState(int dbState) {
	}

	@Override
	public void setCurrentViewDataValue(String sProp, Object[] data, boolean asVariant) {
	}

	@Override
	public synchronized boolean setControlFocus(String sProperty) {
		return true;
	}

	@Override
	public boolean getRecordsEof() {
		return bRecordsEof;
	}

	@Override
	public int getLastIndexObjectView() {
		return nLastIndexObjectView;
	}

	@Override
	public String getFilter() {
		return sFilter;
	}

	@Override
	public void setRecordsEof(boolean bIsEof) {
		bRecordsEof = bIsEof;
	}

	@Override
	public void setLastIndexObjectView(int nIndex) {
		nLastIndexObjectView = nIndex;
	}

	@Override
	public List<PropData> getListPropData() {
		return lstPropData;
	}

	@Override
	public boolean isAutoSave() {
		return false;
	}

	@Override
	public void setScrollSelected(int xPos, int yPos) {
	}

	/**
	 * Starts the replicator through Utils with this class name as the tag and no further
	 * arguments.
	 */
	@Override
	public void startReplicator() {
		Utils.startReplicator(this.getApplicationContext(), "MapCollListCollectionActivity", null, null);
	}

	/**
	 * Unchecked cast: callers must ask for a LinearLayout-compatible type, as the footer is always
	 * the inflated mainfooter LinearLayout.
	 */
	@Override
	public <T extends View> T getFooterView() {
		return (T) vFooter;
	}

	/**
	 * Stops any running loader before creating a new one, so at most one task fills the adapter at
	 * a time. The adapter must already exist, which onCreate ensures before the first call.
	 */
	public void startProgressThread() throws Exception {

		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}
		stopProgressThread();

		progressThread = new LoadCollectionAsyncTask(this, getListAdapter(), appData.GetCollection(sCollectionName),
				true, nMaxHeight, 30);
		progressThread.execute(Boolean.valueOf(true));
	}

	/**
	 * Detiene la tarea de carga de la colección.
	 * 
	 * @throws InterruptedException
	 */
	public void stopProgressThread() throws InterruptedException {
		// The loop retries cancel(true) every 50 ms while the list reports a refresh in progress
		// and the cancel call succeeds, for at most 100 tries, so the calling thread, often the UI
		// thread, can sleep for up to about 5 seconds. The reference is dropped either way.
		if (progressThread == null) {
			return;
		}
		long i = 0L;
		while (bIsListViewRefreshing && (i < 100) && progressThread.cancel(true)) {
			Thread.sleep(50);
			i++;
		}

		progressThread = null;
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public String getCellImgBK() {
		return null;
	}

	@Override
	public void setSelectedView(View vView, boolean bLongClick) {

	}

	@Override
	public void editCustomObject(IXoneObject subObject, int crowid) {

	}

	/**
	 * Opens the editor in a new task for an object addressed by its index in its owner collection.
	 * When that collection belongs to a parent object, the object is also pushed into the app
	 * under a random integer key, and the same key goes in the intent as parentID. Failures are
	 * shown through ErrorsJobs on the handler.
	 */
	@Override
	public void editCustomObject(IXoneObject customObject) {

		if (customObject == null) {
			return;
		}

		IXoneCollection collection = customObject.getOwnerCollection();
		if (collection == null) {
			return;
		}
		try {

			Intent intent = new Intent(this, EditViewHyper.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("collname", collection.getName());
			intent.putExtra("saveandquit", true);

			intent.putExtra("index", Integer.valueOf(collection.ObjectIndex(customObject)));

			if (customObject.getOwnerCollection().getOwnerObject() != null) {
				intent.putExtra("pushobject", true);
				Integer parentId = xoneApp.get().getRandomNumberGenerator().nextInt();
				intent.putExtra("parentID", parentId);
				xoneApp.get().pushObject(customObject, parentId);

			}

			this.startActivity(intent);
		} catch (Exception e1) {
			e1.printStackTrace();
			ErrorsJobs.ErrorMessage(this.handler, 0,
					"Error editando el objeto", e1.getMessage());
		}
	}

	@Override
	public void finishEditViewActivity(int value) {

	}

	@Override
	public void finishEditViewActivity() {

	}

	@Override
	public void refreshListAdapter() {

	}

	@Override
	public <T extends Activity> T getParentActivity() {
		return null;
	}

	@Override
	public boolean updateLastFocusedView() {
		return false;
	}

	/**
	 * Changes only the direct children of the group, not deeper descendants, and throws if the
	 * group is null.
	 */
	private void setEnableToViewInViewGroup(ViewGroup vGroup, Boolean enabled) {
		int nCountChild = vGroup.getChildCount();
		for (int i = 0; i < nCountChild; i++) {
			vGroup.getChildAt(i).setEnabled(enabled);
		}
	}

	/**
	 * Adds a hidden sort list under the refresh button, listing the collection's auto-sort
	 * properties, but only when there are no grid-header properties. The lookup by id keeps a
	 * second call from adding a duplicate; the item click listener is empty, so sorting is left to
	 * SortListAdapter and the handler it receives.
	 */
	private void addSortView(RelativeLayout vContainer) throws Exception {

		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		if ((lstHeaderProperties != null) && (lstHeaderProperties.size() > 0)) {
			return;
		}

		ListView listSort = (ListView) vContainer.findViewById(R.id.sort_list_view);
		if (listSort == null) {
			listSort = new ListView(this);
			listSort.setId(R.id.sort_list_view);

			List<PropData> sortableStringArray = CollectionViewUtils.getListNodes(
					appData.GetCollection(sCollectionName), 2, "auto-sort", "true", "true");
			SortListAdapter adapterSort = new SortListAdapter(getContext(), handler, sortableStringArray);
			listSort.setAdapter(adapterSort);
			listSort.setTextFilterEnabled(false);

			listSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listSort, View v, int pos, long id) {
				}
			});
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.BELOW, R.id.mainlistheaderrefresh);
			vContainer.addView(listSort, lp);
			listSort.setVisibility(View.GONE);
		}
	}

	private LinearLayout addFooterView() {

		vFooter = (LinearLayout) View.inflate(this, R.layout.mainfooter, null);
		return vFooter;
	}

	/**
	 * Inflates the header only when the drawer is used or the mask check with 95 passes, and then
	 * shows or hides each button by its mask test. The search button ends up hidden in both
	 * branches: without the drawer only its listener is set, and with the drawer the search text
	 * is hidden as well.
	 */
	private void addHeaderToListView() throws Exception {

		final IXoneApp appData = xoneApp.getAppData();
		if (appData == null) {
			return;
		}

		vHeader = null;

		if (!bHasAsFilter && !Utils.checkMask(nCollMask, 95)) {
			return;
		}

		vHeader = (RelativeLayout) View.inflate(this, R.layout.mainlistheader, null);

		if (vHeader != null) {

			DrawUtils.drawBackgroundCompanyColors(xoneApp.get().getCompanyColor(), vHeader);

			addSortView(vHeader);

			final View vButtonRefresh = vHeader.findViewById(R.id.mainlistheaderrefresh);
			if (vButtonRefresh != null) {
				if (Utils.checkMask(0xFFFFFF, 256)) {
					vButtonRefresh.setOnClickListener(this);
				} else {
					vButtonRefresh.setVisibility(View.GONE);
				}
			}

			final View vButtonAddNew = vHeader.findViewById(R.id.mainlistheadernew);
			if (vButtonAddNew != null) {
				if (Utils.checkMask(nCollMask, 1)) {
					vButtonAddNew.setOnClickListener(this);
				} else {
					vButtonAddNew.setVisibility(View.GONE);
				}
			}

			final View vButtonSearch = vHeader.findViewById(R.id.mainlistheadersearchbutton);
			if (vButtonSearch != null) {
				if (!bHasAsFilter) {
					vButtonSearch.setOnClickListener(this);
				} else {
					final View vSearchText = vHeader.findViewById(R.id.mainlistheadersearchtext);
					if (vSearchText != null) {
						vSearchText.setVisibility(View.GONE);
					}
				}

				vButtonSearch.setVisibility(View.GONE);
			}

			final View vButtonSort = vHeader.findViewById(R.id.mainlistheadersort);
			if (vButtonSort != null) {
				if (Utils.checkMask(0xFFFFFF, 128)) {
					vButtonSort.setOnClickListener(this);
				} else {
					vButtonSort.setVisibility(View.GONE);
				}
			}

			// When grid-header properties exist, one MainListCollItem draws them as column titles,
			// tinted with grid-header-color when that property is set.
			if ((lstHeaderProperties != null) && (lstHeaderProperties.size() > 0)) {
				final LinearLayout linearGroup = (LinearLayout) vHeader.findViewById(R.id.mainlistheaderitems);
				final ListItemProperties propertyContainer = new ListItemProperties(appData.GetCollection(sCollectionName),
						lstHeaderProperties, 2, true);

				final MainListCollItem mainItem = new MainListCollItem(this, appData.GetCollection(sCollectionName),
						propertyContainer, lstHeaderProperties, nScreenWidth, nScreenHeight, 100, 100);
				linearGroup.addView(mainItem);

				// Si tiene definido un color de fondo, entonces colorearlo
				final String sBKColor = appData.GetCollection(sCollectionName).CollPropertyValue(
						"grid-header-color");
				if (!TextUtils.isEmpty(sBKColor)) {
					final int nBKColor = Color.parseColor(sBKColor);

					DrawUtils.drawBackgroundColors(linearGroup, nBKColor, nBKColor, nBKColor);
				}
			}

			vHeader.setFocusable(false);
		}
	}

	/**
	 * notifyAdapterDataChange Notifica al adaptador que se han producido cambios para que se fuerce un refresco del
	 * listview.
	 */
	public synchronized void notifyAdapterDataChange() {
		final RelativeLayout vListContainer = (RelativeLayout) findViewById(R.id.list_collection_container);
		final ListView list = (ListView) vListContainer.findViewById(R.id.main_list);
		if (list.getAdapter() != null) {
			if (list.getAdapter() instanceof ListModeAdapter) {
				((ListModeAdapter) list.getAdapter()).notifyDataSetChanged();
			} else {
				if (list.getAdapter() instanceof HeaderViewListAdapter) {
					((ListModeAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reads the "mask" value stored by createLongPressItem for the chosen row: 4 asks to delete, 2
	 * opens the editor and 512 opens it read-only, all for nLongPressId. Rows without a mask do
	 * nothing.
	 */
	void doLongPressItemSelectedAction(SimpleAdapter adapter, int item) throws InterruptedException {
		@SuppressWarnings("unchecked")
		final Map<String, Object> map = (Map<String, Object>) adapter.getItem(item);

		Integer nActionId = (Integer) map.get("mask");
		if (nActionId == null) {
			return;
		}

		switch (nActionId) {
		case 4: {
			removeItem();
			break;
		}
		case 2: {
			editItem(nLongPressId, false);
			break;
		}
		case 512: {
			editItem(nLongPressId, true);
			break;
		}
		}
	}

	private void createLongPressItem(List<Map<String, Object>> data, String scaption, int nMask) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", scaption);
		item.put("mask", nMask);
		data.add(item);
	}

	/**
	 * Lists view, edit and delete in that order, each only when its mask bit is set. Example: the
	 * default mask 0xFF has bits 2 and 4 but not 0x200, giving edit and delete only.
	 */
	private ArrayList<Map<String, Object>> createLongPressOptionFromMask() {
		ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		if ((nCollMask & 0x200) > 0) {
			createLongPressItem(data, getString(R.string.view), 512);
		}
		if ((nCollMask & 2) > 0) {
			createLongPressItem(data, getString(R.string.edit), 2);
		}
		if ((nCollMask & 4) > 0) {
			createLongPressItem(data, getString(R.string.delete), 4);
		}

		return data;
	}

	/**
	 * Stops the loader first, which may block briefly, then opens the editor for the object ID,
	 * locked when read-only, with request code 503 so onActivityResult can reload.
	 */
	private void editItem(String currentId, boolean bIsReadOnly) throws InterruptedException {

		stopProgressThread();
		Intent intent = new Intent(this, EditViewHyper.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.putExtra("collname", sCollectionName);
		intent.putExtra("ID", currentId);
		intent.putExtra("locked", bIsReadOnly);
		startActivityForResult(intent, 503);
	}

	/**
	 * Asks for confirmation. Accepting deletes nLongPressId from the collection, clears it and
	 * reloads the list, with failures reported through ErrorsJobs. The dialog closes in every
	 * case, and cancelling leaves the list unchanged.
	 */
	private void removeItem() {
		final AlertDialog.Builder builderDeleteItem = new AlertDialog.Builder(this);
		builderDeleteItem.setIcon(android.R.drawable.ic_dialog_alert);
		builderDeleteItem.setTitle(R.string.delete);
		builderDeleteItem.setMessage(R.string.deletequestion);
		builderDeleteItem.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				final IXoneApp appData = xoneApp.getAppData();

				if (appData != null && !TextUtils.isEmpty(nLongPressId)) {
					try {
						appData.GetCollection(getCollName()).DeleteItem(nLongPressId);
						nLongPressId = null;
						startProgressThread();
					} catch (final Exception e) {
						ErrorsJobs.ErrorMessage(handler, "Error", e, appData);
					}
				}
				dialog.dismiss();
			}
		});

		builderDeleteItem.setNegativeButton(R.string.cancel, new OnClickDialogDismissListener());
		final AlertDialog alertDialogDeleteItem = builderDeleteItem.create();
		alertDialogDeleteItem.setOwnerActivity(MapCollListCollectionActivity.this);
		alertDialogDeleteItem.show();
	}

	/**
	 * Builds sFilter from the asfilter field nodes. Each field with a non-empty value in its view,
	 * and with a checked state for CompoundButtons, turns its oper template into one condition.
	 * Conditions are bracketed and joined with AND, and with none, sFilter becomes null.
	 */
	private void createFilter(final ViewParent vParent) throws Exception {
		final IXoneApp appData = xoneApp.getAppData();

		if (appData == null) {
			return;
		}

		final IXoneCollection collection = appData.GetCollection(sCollectionName);
		if (collection == null) {
			return;
		}

		final IXmlNode asFilterNode = collection.getProperties().SelectSingleNode("asfilter");
		if (asFilterNode == null) {
			return;
		}

		final StringBuilder oneFilterBuilder = new StringBuilder();

		final IXmlNodeList fieldList = asFilterNode.SelectNodes("field");
		IXmlNode fieldChildNode;
		for (int i = 0; i < fieldList.count(); i++) {
			fieldChildNode = fieldList.get(i);

			final String sFieldId = fieldChildNode.getAttrValue("name");
			final String sDBField = fieldChildNode.getAttrValue("fldname");
			String sOper = fieldChildNode.getAttrValue("oper");
			// Default template: for a field with fldname NAME and an entered value, this yields
			// NAME like '%v%', where v is the value as Utils.getFilterStringFormatValue formats it
			// for ##VAL##.
			if (sOper == null) {
				sOper = "##FLD## like '%##VAL##%'";
			}

			// Obtener el valor introducido por el usuario
			final View valueView = Utils.getViewFirstTag((View) vParent, sFieldId);
			if (valueView != null && (!(valueView instanceof CompoundButton) || ((CompoundButton) valueView).isChecked())) {
				final CharSequence sValue = Utils.getValueFromView(valueView);

				if (!StringUtils.IsEmptyString(sValue)) {

					// Obtener el filtro para ese campo incluyendo el valor
					String sFilterString;

					if (sOper.contains("FFVAL")) {
						sOper = sOper.replace("##FFVAL##", Utils.getFilterStringFormatValue(this, sValue,
								"##FFVAL##"));
					}

					if (sOper.contains("FTVAL")) {
						sOper = sOper.replace("##FTVAL##", Utils.getFilterStringFormatValue(this, sValue,
								"##FTVAL##"));
					}

					if (sOper.contains("FVAL")) {
						sOper = sOper.replace("##FVAL##", Utils.getFilterStringFormatValue(this, sValue,
								"##FVAL##"));
					}

					// Example: the default template gives (NAME like '%v%'), and a second field
					// with its own condition gives (NAME like '%v%') AND (...). Templates without
					// ##VAL## keep only the FFVAL, FTVAL or FVAL substitutions made above.
					if (sOper.contains("##VAL##")) {
						sFilterString = sOper.replace("##FLD##", sDBField).replace("##VAL##",
								Utils.getFilterStringFormatValue(this, sValue, "##VAL##"));
					} else {
						sFilterString = sOper;
					}

					// Replaces any remaining ##FLD## placeholders, including those in templates
					// that had no ##VAL##.
					sFilterString = sFilterString.replace("##FLD##", sDBField);

					if (oneFilterBuilder.length() > 0) {
						oneFilterBuilder.append(" AND ");
					}

					oneFilterBuilder.append("(");
					oneFilterBuilder.append(sFilterString);
					oneFilterBuilder.append(")");

				}
			}
		}

		if (oneFilterBuilder.length() > 0) {
			sFilter = oneFilterBuilder.toString();
		} else {
			sFilter = null;
		}
	}

	/**
	 * Writes the picked date, in the device's locale format, into the view returned by
	 * getSelectedView; errors are sent to the handler.
	 */
	private final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			try {
				View vSelectedView = getSelectedView();
				if (vSelectedView != null) {
					final Calendar calendar = Calendar.getInstance();

					calendar.set(year, monthOfYear, dayOfMonth);
					((TextView) vSelectedView).setText(Utils.toDeviceLocaleDate(MapCollListCollectionActivity.this,
							calendar));
				}
			} catch (final Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
			}
		}
	};

	/**
	 * Writes the time as plain integers joined by a colon, so 14 and 5 become "14:5"; errors are
	 * sent to the handler.
	 */
	private final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			try {
				View vSelectedView = getSelectedView();
				if (vSelectedView != null) {
					StringBuilder date = new StringBuilder();
					date.append(hourOfDay);
					date.append(":");
					date.append(minute);

					((TextView) vSelectedView).setText(date.toString());
				}
			} catch (final Exception e) {
				ErrorsJobs.ErrorMessage(handler, "", e, xoneApp.getAppData());
			}

		}
	};

	@Override
	public void refreshFooter(int recordsStatus) {
	}

	public ListModeAdapter getListAdapter() {
		return listAdapter;
	}

	public String getCollName() {
		return sCollectionName;
	}

	public int getMaxHeight() {
		return nMaxHeight;
	}

	public LoadCollectionAsyncTask getProgressThread() {
		return progressThread;
	}

	/**
	 * Lets outside code replace the tracked loader; stopProgressThread and getMoreRecords act on
	 * whatever task is stored here.
	 */
	public void setProgressThread(LoadCollectionAsyncTask progressThread) {
		this.progressThread = progressThread;
	}
}
