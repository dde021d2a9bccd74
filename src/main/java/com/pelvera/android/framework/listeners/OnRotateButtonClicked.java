/*
 * Rotates the photo shown by a photo view by 90 degrees on each button click, doing the
 * rotate-and-save work off the UI thread. onClick lazily creates one single-thread executor per
 * listener and submits this object as the task. call rotates and saves through the photo view,
 * then posts the returned drawable to the image view so it is applied on that view's thread. With
 * one worker thread, repeated clicks queue and run one after another.
 */
package com.pelvera.android.framework.listeners;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.pelvera.android.framework.threads.OnRotateButtonThreadFactory;
import com.pelvera.android.framework.views.XOnePhotoView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OnRotateButtonClicked implements View.OnClickListener, Callable<Void>
{
    /**
     * Created on the first click by getExecutor and reused afterwards, so every rotation for this
     * listener shares one worker thread.
     */
    private ExecutorService executor;
    private final WeakReference<XOnePhotoView> weakReferencePhotoView;

    public OnRotateButtonClicked(XOnePhotoView view)
    {
        this.weakReferencePhotoView = new WeakReference<>(view);
    }

    @Override
    public Void call()
    {
        XOnePhotoView photoView = getPhotoView();
        if(photoView == null)
        {
            return null;
        }

        try
        {
            final Drawable drawnImage = photoView.rotatePhotoAndSave(90);
            final ImageView vImageView = photoView.getImageView();

            vImageView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // ImageView ignores setting the drawable it already holds, so clearing to null
                    // first forces the new drawable to be applied even if it is the same instance.
                    vImageView.setImageDrawable(null);
                    vImageView.setImageDrawable(drawnImage);
                }
            });

            return null;
        }
        catch (Exception e)
        {
            // Exceptions from rotating, saving or reading the image view are reported to the photo
            // view, and call still returns null.
            photoView.handleError(e);
        }

        return null;
    }

    @Override
    public void onClick(View view)
    {
        executor = getExecutor();
        executor.submit(this);
    }

    public XOnePhotoView getPhotoView()
    {
        return weakReferencePhotoView.get();
    }

    private ExecutorService getExecutor()
    {
        if(executor != null)
        {
            return executor;
        }

        executor = Executors.newSingleThreadExecutor(new OnRotateButtonThreadFactory());

        return executor;
    }


}
