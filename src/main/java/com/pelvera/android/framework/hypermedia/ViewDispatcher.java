/*
 * Background thread that turns queued view-creation requests into createView calls posted to a
 * Handler. Callers queue DispatcherStruc entries with AddAction and choose which groups are live
 * with setCurrentGroup and addFixedGroup. run loops over the queue, posting creation for matching
 * views that are not yet built, and each entry leaves the queue once its view is created. Between
 * passes it sleeps briefly; after sixty idle passes or a StopCycle it parks in a very long sleep
 * until StartCycle interrupts it. CancelThread ends the loop and clears the queue.
 */
package com.pelvera.android.framework.hypermedia;

import android.os.Handler;

import com.pelvera.absclass.DispatcherStruc;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IXoneView;
import com.pelvera.interfaces.IXoneViewDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewDispatcher extends Thread implements IXoneViewDispatcher
{
	/**
	 * Every createView call runs on this handler's thread, never on the dispatcher thread itself.
	 */
	private final Handler handler;
    /**
     * Groups whose actions are dispatched whatever the current group is; addFixedGroup keeps this
     * list free of duplicates.
     */
    private final ArrayList<String> vFixedGroup;
    
    /**
     * Copy-on-write list: each iterator is a snapshot, so removals made by posted runnables or
     * RemoveGroupItems during a pass don't disturb it, but a removed entry can still come up later
     * in that same pass.
     */
    final CopyOnWriteArrayList<DispatcherStruc> actions;
    /**
     * Incremented for each added action and decremented when a dispatched entry is removed; run
     * only counts idle passes while this is zero.
     */
    final AtomicInteger nCount = new AtomicInteger(0);
    private boolean bStopCycle;
    private boolean bCancelThread;
    private static final String TAG = "ViewDispatcher";
    private String sCurrentGroup;
    /**
     * Set while run is in, or about to enter, a long sleep; AddAction reads it to decide whether
     * to wake the thread through StartCycle.
     */
    private boolean bIsLongWait;

    public ViewDispatcher(Handler h) {
        super("ViewDispatcher");
        handler= h;
        actions = new CopyOnWriteArrayList<>();
        bCancelThread = false;
        bIsLongWait= false;
        sCurrentGroup = "";
        vFixedGroup = new ArrayList<>();
    }

    @Override
    public synchronized void setCurrentParentHashCode(int hashCode) {
    }

    @Override
    public synchronized void setCurrentGroup(String sGroupName) {
        sCurrentGroup = sGroupName;
    }

    @Override
    public synchronized void addFixedGroup(String sGroupName) {
        if (!vFixedGroup.contains(sGroupName))
            vFixedGroup.add(sGroupName);
    }

    @Override
    public synchronized void RemoveGroupItems(String sGroupName)
    {
        final Iterator<DispatcherStruc> i = actions.iterator();
        // With the flag cleared, an AddAction that follows will not call StartCycle until run sets
        // the flag again.
        bIsLongWait= false;
        while (i.hasNext())
        {
            try
            {
                final DispatcherStruc o = i.next();
                if (o.Group.equals(sGroupName))
                {
                    actions.remove(o);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void AddAction(DispatcherStruc d)
    {
        // Adding and counting happen under this object's lock, the same lock run takes before
        // parking, so a new action either stops run from parking or finds bIsLongWait set and
        // wakes it.
        actions.add(d);
        nCount.incrementAndGet();
        try
        {
            if (bIsLongWait)
                StartCycle();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Checked after each entry and after each wait; once seen, the queue is cleared and run
     * returns at its loop check.
     */
    public void CancelThread(){
        bCancelThread = true;
    }

    /**
     * Takes effect at the next check: the current pass breaks before its next entry, and the
     * thread then parks.
     */
    public void StopCycle()
    {
        bStopCycle = true;
    }

    public void StartCycle()
    {
        bStopCycle = false;
        // The interrupt ends whichever sleep run is in: a long park falls through to a fresh pass,
        // and a 50 ms per-entry sleep just ends early.
        interrupt();
    }


    @Override
    public void run() {
        // The thread was built without a Runnable, so this call does nothing.
        super.run();
        // Counts passes that ended with nCount at zero since the last park attempt.
        int nZombieCount = 0;
        while (!bCancelThread)
        {
            try
            {
                final Iterator<DispatcherStruc> i = actions.iterator();
                bIsLongWait = false;
                while (i.hasNext())
                {
                    if (bStopCycle)
                        break;

                    final DispatcherStruc action = i.next();
                    try
                    {
                        // EditFramePage targets are posted regardless of group and dropped from
                        // the queue right away, so each is posted only once even if its createView
                        // throws.
                        if ( action.TargetView instanceof EditFramePage )
                        {
                            handler.post(new Runnable(){

                                @Override
                                public void run() {
                                    try
                                    {
                                        ((EditFramePage)action.TargetView).createView();
                                    } catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            actions.remove(action);
                            nCount.decrementAndGet();

                        } else
                        if ( (action.Group.equals(sCurrentGroup) || vFixedGroup.contains(action.Group) ) && action.TargetView instanceof IXoneView && !((IXoneView)action.TargetView).isCreated() && !action.isProcessing)
                        {
                            // isProcessing stops later passes from posting this entry again while
                            // the post is pending. If createView throws, the finally block clears
                            // it and sets finishWithError, so a later pass posts the entry again.
                            action.isProcessing = true;
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                	boolean bProcessed = false;
                                    try
                                    {
                                        // Checked again here on the UI thread: a refresh run
                                        // after this post may have built the view already.
                                        if (!((IXoneView) action.TargetView).isCreated())
                                            ((IXoneView) action.TargetView).createView(action.context, action.app, action.parent, action.objItem, action.layout,
                                                    action.bStart, action.bEnd, action.bLast, action.bDisableEdit, null,
                                                    action.parentWidth,
                                                    action.parentHeight,
                                                    action.screenWidth,
                                                    action.screenHeight,
                                                    action.factor, action.bitmaps, action.ZoomX, action.ZoomY);
                                        // Removal and the decrement happen only after creation
                                        // succeeds, or when the view proved to be already created.
                                        actions.remove(action);
                                        bProcessed = true;
                                        nCount.decrementAndGet();
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                    finally 
                                    {
                                    	if ( !bProcessed )
                                    	{
                                        	action.isProcessing = false;
                                        	action.finishWithError = true;
                                    	}
                                    }
                                }
                            });
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    try
                    {
                        // Spaces posts 50 ms apart; an interrupt here is caught and printed, and
                        // the pass continues.
                        sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (bCancelThread)
                    {
                        actions.clear();
                        break;
                    }
                }

                try
                {
                    // After StopCycle the thread parks until StartCycle interrupts it;
                    // Integer.MAX_VALUE ms is roughly 24.8 days.
                    if (bStopCycle) {
						bIsLongWait = true;
						sleep(Integer.MAX_VALUE);
					}
                    else
                    {
                        if ( nCount.get() != 0 )
                            sleep(100);
                        else {
                            // Sixty idle passes of at least 100 ms each, 6 seconds or more in all,
                            // must go by before the thread tries to park.
                            if (nZombieCount < 60) {
                                nZombieCount++;
								bIsLongWait = false;
								sleep(100);
                            }
                            else {
								final boolean bPark;
								// Reading nCount and setting bIsLongWait under the lock AddAction
								// holds means an action added just before the sleep is not missed;
								// if AddAction interrupts before sleep starts, sleep throws at
								// once.
								synchronized (this) {
									bIsLongWait = nCount.get() == 0;
									bPark = bIsLongWait;
								}
								try {
									if (bPark)
										sleep(Integer.MAX_VALUE);
								} finally {
									nZombieCount = 0;
								}
                            }
                        }
                    }
                } catch (InterruptedException ignored) {
                }
                finally
                {
					// Cleared after every wait, interrupted or not, so AddAction only interrupts
					// the thread while it is parked or about to park.
					bIsLongWait = false;
                }

                if ( bCancelThread )
                    actions.clear();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
