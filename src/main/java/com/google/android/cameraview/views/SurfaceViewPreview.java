/*
 * Wraps a SurfaceView that fills a FrameLayout-style parent and serves as a camera preview target
 * behind PreviewImpl. The holder's callbacks record the surface size, which getWidth, getHeight
 * and isReady read back. Size changes are forwarded to the CameraViewPreviewCallback unless the
 * view is in a layout pass. setCallback has to run before the first surfaceChanged, because
 * dispatch calls the stored callback directly.
 */
package com.google.android.cameraview.views;

import android.content.Context;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.google.android.cameracompat.R;
import com.google.android.cameraview.interfaces.CameraViewPreviewCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;

public class SurfaceViewPreview implements PreviewImpl, SurfaceHolder.Callback
{
    private final SurfaceView    vSurfaceView;
    /**
     * Last size reported by surfaceChanged. Both are reset to 0 on destroy, and isReady reads 0 as
     * not ready.
     */
    private       int            nWidth;
    private       int            nHeight;
    private CameraViewPreviewCallback callback;

    public SurfaceViewPreview(Context context, ViewGroup parent)
    {
        vSurfaceView = new SurfaceView(context);
        vSurfaceView.setId(R.id.surface_view);
        // The view fills the parent and is centred. These params assume the parent accepts
        // FrameLayout layout params.
        FrameLayout.LayoutParams ofParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ofParent.gravity = Gravity.CENTER;
        parent.addView(vSurfaceView, ofParent);
        final SurfaceHolder holder = vSurfaceView.getHolder();
        //noinspection deprecation
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Registering here lets surfaceChanged and surfaceDestroyed keep the stored size current.
        holder.addCallback(this);
    }

    @Override
    public void setCallback(CameraViewPreviewCallback callback)
    {
        this.callback= callback;
    }

    @Override
    public void dispatchSurfaceChanged()
    {
        this.callback.onSurfaceChanged();
    }
    @Override
    public void dispatchSurfaceDestroyed()
    {
        this.callback.onSurfaceDestroyed();
    }

    @Override
    public SurfaceHolder getSurfaceHolder()
    {
        return vSurfaceView.getHolder();
    }

    @Override
    public Object getSurfaceTexture()
    {
        // A SurfaceView has no SurfaceTexture. getOutputClass reports SurfaceHolder as this
        // preview's output instead.
        return null;
    }

    @Override
    public Surface getSurface()
    {
        return getSurfaceHolder().getSurface();
    }

    @Override
    public View getView()
    {
        return vSurfaceView;
    }

    /**
     * Does nothing for this preview type. The stored size comes only from surfaceChanged.
     */
    @Override
    public void setBufferSize(int nWidth, int nHeight)
    {

    }

    @Override
    public void setSize(int nWidth, int nHeight)
    {
        this.nWidth= nWidth;
        this.nHeight= nHeight;
    }

    /**
     * Ignored: no rotation transform is applied for this preview type.
     */
    @Override
    public void setDisplayOrientation(int nDisplayOrientation)
    {

    }

    @Override
    public int getWidth()
    {
        return nWidth;
    }

    @Override
    public int getHeight()
    {
        return nHeight;
    }

    @Override
    public Class<?> getOutputClass()
    {
        return SurfaceHolder.class;
    }

    @Override
    public boolean isReady()
    {
        // True only after surfaceChanged reports a non-zero width and height. After
        // surfaceDestroyed both are 0, so it returns false.
        return getWidth() != 0 && getHeight() != 0;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        setSize(width, height);
        // Skips the notification while the view is mid-layout, so the callback never fires from
        // inside a layout pass. The new size is still stored.
        if (!ViewCompat.isInLayout(vSurfaceView))
        {
            dispatchSurfaceChanged();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Zeroing the size makes isReady false. No destroyed notification is dispatched from here.
        setSize(0, 0);
    }
}
