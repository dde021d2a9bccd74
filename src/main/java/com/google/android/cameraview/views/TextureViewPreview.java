/*
 * Hosts a TextureView as a camera preview target and rotates its content to match the display
 * orientation. Each SurfaceTextureListener callback stores the view size, rebuilds the transform
 * matrix and notifies the CameraViewPreviewCallback, so setCallback must be called before the
 * texture becomes available. Readiness depends only on whether the texture exists. setBufferSize
 * and getSurface read that texture, so they belong after onSurfaceTextureAvailable. On destruction
 * the size is zeroed and the callback is told.
 */
package com.google.android.cameraview.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.cameracompat.R;
import com.google.android.cameraview.interfaces.CameraViewPreviewCallback;
import com.google.android.cameraview.interfaces.PreviewImpl;

public class TextureViewPreview implements PreviewImpl, TextureView.SurfaceTextureListener
{
    private final TextureView vTextureView;
    /**
     * Degrees set by setDisplayOrientation. configureTransform handles 90, 180 and 270. Any value
     * that is neither 90 modulo 180 nor exactly 180 gives an identity transform.
     */
    private int nDisplayOrientation;
    private int nWidth;
    private int nHeight;
    private CameraViewPreviewCallback callback;

    public TextureViewPreview(Context context, ViewGroup viewGroup)
    {
        vTextureView = new TextureView(context);
        vTextureView.setId(R.id.texture_view);
        FrameLayout.LayoutParams ofParent = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ofParent.gravity = Gravity.CENTER;
        viewGroup.addView(vTextureView, ofParent);
        vTextureView.setSurfaceTextureListener(this);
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
        return null;
    }

    @Override
    public SurfaceTexture getSurfaceTexture()
    {
        return vTextureView.getSurfaceTexture();
    }

    @Override
    public View getView()
    {
        return vTextureView;
    }

    @Override
    public Class<SurfaceTexture> getOutputClass()
    {
        return SurfaceTexture.class;
    }

    @Override
    public void setDisplayOrientation(int nDisplayOrientation)
    {
        this.nDisplayOrientation = nDisplayOrientation;
        // Reapplies the transform at once using the last stored size. Before the texture is
        // available that size is still 0.
        configureTransform();
    }

    @Override
    public boolean isReady()
    {
        // Unlike the SurfaceView preview, readiness ignores the stored size and checks only that
        // the texture exists.
        return vTextureView.getSurfaceTexture() != null;
    }

    @Override
    public void setSize(int nWidth, int nHeight)
    {
        this.nWidth= nWidth;
        this.nHeight= nHeight;
    }

    @Override
    public void setBufferSize(int nWidth, int nHeight)
    {
        // Sets the texture's default buffer size, which frames written into it use. The texture
        // must already exist.
        vTextureView.getSurfaceTexture().setDefaultBufferSize(nWidth, nHeight);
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
    public Surface getSurface()
    {
        // Each call wraps the current texture in a new Surface object rather than reusing one.
        return new Surface(vTextureView.getSurfaceTexture());
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        // The size is stored before configureTransform because the matrix is built from getWidth
        // and getHeight.
        setSize(width, height);
        configureTransform();
        dispatchSurfaceChanged();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
        setSize(width, height);
        configureTransform();
        dispatchSurfaceChanged();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        setSize(0, 0);
        dispatchSurfaceDestroyed();
        // Returning true tells TextureView to release the SurfaceTexture itself after this call.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    // Rotates the preview content to match the display orientation
    private void configureTransform()
    {
        final Matrix matrix = new Matrix();
        // Quarter turns (90 and 270) remap the corners, because width and height swap places on
        // screen.
        if (nDisplayOrientation % 180 == 90)
        {
            final int width = getWidth();
            final int height = getHeight();
            // The view's four corners as x,y pairs, in the order top-left, top-right, bottom-left,
            // bottom-right.
            final float[] aSourceCoordinates = {
                    0f, 0f,
                    width, 0f,
                    0f, height,
                    width, height
            };
            final float[] aDestCoordinates;
            // For 90, each corner moves one step. For a 1080x1920 view, (0,0) maps to (0,1920) and
            // (1080,0) maps to (0,0).
            if (nDisplayOrientation == 90)
            {
                aDestCoordinates = new float[] {
                        0f, height,
                        0f, 0f,
                        width, height,
                        width, 0f
                };
            }
            else
            {
                // For 270 the turn runs the other way. Top-left goes to (width,0) and bottom-right
                // goes to (0,height).
                aDestCoordinates = new float[] {
                        width, 0f,
                        width, height,
                        0f, 0f,
                        0f, height
                };
            }

            // Four point pairs fix the map. Here it is a rotation combined with a scale that fits
            // the swapped sides back into the view's own rectangle.
            matrix.setPolyToPoly(aSourceCoordinates, 0, aDestCoordinates, 0, 4);
        }
        else if (nDisplayOrientation == 180)
        {
            // A half turn about the centre keeps the aspect ratio, so a plain rotation is enough.
            // Integer division rounds the pivot down, so a width of 1081 pivots at 540.
            matrix.postRotate(180, getWidth()/2, getHeight()/2);
        }
        // Always applied, so an orientation of 0 replaces any earlier rotation with an identity
        // matrix.
        vTextureView.setTransform(matrix);
    }
}
