/*
 * Handles a tap on a row of a content recycler view. update() records the tapped position as the
 * selected item in both the view and its adapter. onSuccessfulUpdate() then lets the view run the
 * row's own action; failing that, it opens the collection's edit screen when the edit mask allows
 * it, and otherwise checks the row's selected attribute. The view is held weakly, and every step
 * stops once it has been collected.
 */
package com.pelvera.android.framework.callbacks;

import android.content.Intent;
import android.text.TextUtils;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.adapters.XOneRecyclerListAdapter;
import com.pelvera.android.framework.views.EditContentPager;
import com.pelvera.android.framework.views.XOneContentRecyclerView;
import com.pelvera.android.threading.UpdateFieldAsyncTask;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

import java.lang.ref.WeakReference;

public class OnItemClickedTaskCallbackRecycler extends UpdateFieldAsyncTask.Callback {

  private final WeakReference<XOneContentRecyclerView> weakReferenceContent;

  /**
   * Row identifier, either null, a String or an Integer; it decides whether the editor is opened
   * by ID or by index.
   */
  private final Object nId;
  private final int nPosition;

  public OnItemClickedTaskCallbackRecycler( XOneContentRecyclerView contents, Object idPass, int nPosition) {
    this.weakReferenceContent = new WeakReference<>( contents );
    this.nId = idPass;
    this.nPosition = nPosition;
  }

  private XOneContentRecyclerView getContentView() {
    return this.weakReferenceContent.get();
  }

  @Override
  public void update() {
    XOneContentRecyclerView contentView = this.getContentView();
    if( null == contentView )
      return;

    XOneRecyclerListAdapter adapter = contentView.getListAdapter();
    contentView.setSelectedItemInternal(nPosition);
    adapter.setRealSelectedItem(nPosition);
    contentView.setSelectedView(contentView.getSelectedView());
  }

  @Override
  public void onSuccessfulUpdate() throws Exception {

    XOneContentRecyclerView contentView = this.getContentView();
    if( null == contentView )
      return;

    // A true result means the view handled the tap itself. Otherwise bit 1 or bit 2 of the edit
    // mask opens the editor: mask 2 opens it, while mask 4 falls through to the row check.
    if ( contentView.executeSelectedItem(nPosition,nId) ) return;

    // Se se peden dados ao utilizador
    if ( ( contentView.getMaskEdit() & 1 ) > 0 || ( contentView.getMaskEdit() & 2 ) > 0 ) {

      IXoneCollection contents = SafeContents(contentView.getDataObject(), contentView.getContentsName());

      // SafeContents turns a lookup failure into null, which is rethrown here with a clear
      // message.
      if (contents == null )
        throw new NullPointerException( "Cannot obtain target collection" );

      Intent targetIntent = XoneBaseActivity.getTargetEditView( contents );

      targetIntent.putExtra( "contentName", contentView.getContentsName() );
      targetIntent.putExtra( "parentID", ((EditContentPager) contentView.getParentView()).getBaseActivity().getActivityID() );
      targetIntent.putExtra( "saveandquit", true );
      targetIntent.putExtra( "maskedit", contentView.getMaskEdit() );

      // Example: an id of null or "" sends index = position, a non-empty string is sent as ID, and
      // an Integer id is sent as the index.
      if( (null == nId) || ( (nId instanceof String )&&( TextUtils.isEmpty((String)nId) ) ) )
        targetIntent.putExtra( "index", nPosition );
      else if( nId instanceof String )
        targetIntent.putExtra( "ID", (String) nId );
      else
        targetIntent.putExtra( "index", (Integer) nId );

      // The parent activity receives the editor's result under request code 503; returning skips
      // the row check.
      contentView.getParentActivity().startActivityForResult( targetIntent, 503 );
      return;
    }

    contentView.checkIfRowSelectedAttribute(nPosition, nId);
  }

  @Override
  public void onError(Exception exceptionError) {
    final XOneContentRecyclerView contentView = this.getContentView();
    if( null == contentView ) {
      exceptionError.printStackTrace();
      return;
    }

    contentView.handleError(exceptionError);
  }

  private static IXoneCollection SafeContents( IXoneObject dataObject, String sContentsName ){
    try{
      return dataObject.Contents(sContentsName);
    }
    catch( Exception e ){
      e.printStackTrace();
      return null;
    }
  }
}
