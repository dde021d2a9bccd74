/*
 * Watches the phone's call state and runs the company object's oncallend script node when a call
 * that went off-hook returns to idle. Before running the node it stores the call's number and
 * duration as variables. listen creates one shared listener on the UI thread and registers it with
 * the telephony manager the first time; later calls only replace the stored number.
 * onCallStateChanged keeps the previous state so that only an off-hook to idle change counts as a
 * finished call, and the off-hook moment supplies the start time.
 */
package com.pelvera.android.framework.listeners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.threading.RunnableWithException;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.interfaces.IXoneObject;

public class ScriptPhoneCallListener extends PhoneStateListener
{
    /**
     * Starts at -1, which matches no call state, so an idle report before any off-hook runs
     * nothing.
     */
    private  int nPreviousState = -1;
    private long nStartTime;
    /**
     * The number given to the latest listen call, not the number reported by the system; it is
     * written into ##NUMERO## when a call ends.
     */
    private String sPhoneNumber;
    /**
     * Shared listener, created and registered with the telephony manager only on the first
     * listenInternal call; later calls reuse it without registering again.
     */
    private static ScriptPhoneCallListener instance = null;

    public static final String NODE_ONCALLEND = "oncallend";
    public static final String NODE_ONCALLSTART = "oncallstart";

    private ScriptPhoneCallListener()
    {
        super();
    }

    public static void listen(final String sPhoneNumber)
    {
        if(TextUtils.isEmpty(sPhoneNumber))
        {
            throw new IllegalArgumentException("Phone number cannot be empty");
        }

        // Registration always happens on the UI thread. From another thread the work is passed to
        // runOnUiThreadAndWait instead of being run directly.
        if(Utils.isUiThread())
        {
            listenInternal(sPhoneNumber);
        }
        else
        {
            Utils.runOnUiThreadAndWait(new RunnableWithException<Void>()
            {
                @Override
                public void run()
                {
                    listenInternal(sPhoneNumber);
                }
            });

        }
    }

    static void listenInternal(final String sPhoneNumber)
    {
        if(instance == null)
        {
            instance = new ScriptPhoneCallListener();
            TelephonyManager tm = Utils.getTelephonyManager(xoneApp.get());
            tm.listen(instance, PhoneStateListener.LISTEN_CALL_STATE);
        }

        instance.setPhoneNumber(sPhoneNumber);
    }

    private void setPhoneNumber(String sPhoneNumber)
    {
        this.sPhoneNumber = sPhoneNumber;
    }

    private void setPreviousState(int nPreviousState)
    {
        this.nPreviousState = nPreviousState;
    }

    private int getPreviousState() { return nPreviousState; }

    /***
     * Google lo define asi :
     *
     * TelephonyManager.CALL_STATE_IDLE
     * TelephonyManager.CALL_STATE_RINGING
     * TelephonyManager.CALL_STATE_OFFHOOK
     *
     * de esta forma solo interpretamos el estado OFFHOOK, como "comunicacion activa"
     */
    @Override
    public void onCallStateChanged(int nState, String sPhoneNumberRemote)
    {
        switch(nState)
        {
            case TelephonyManager.CALL_STATE_IDLE:
            {
                // The state is updated before the script runs, so a second idle report for the
                // same call finds IDLE as the last state and does not repeat the script.
                int nLastState = getPreviousState();
                setPreviousState(nState);

                // Example: OFFHOOK then IDLE runs the end script, while RINGING then IDLE (a call
                // never answered) does not.
                if(nLastState == TelephonyManager.CALL_STATE_OFFHOOK)
                {
                    try
                    {
                        IXoneObject oCompany = getCompany();
                        // The variables are set only when the company defines an oncallend node.
                        // Exceptions from the script are printed and dropped, so the listener
                        // keeps receiving state changes.
                        if ((oCompany != null) && (oCompany.GetNode(ScriptPhoneCallListener.NODE_ONCALLEND) != null))
                        {
                            addLastCallDetails(oCompany);
                            oCompany.ExecuteNode(ScriptPhoneCallListener.NODE_ONCALLEND);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                }

                break;
            }

            case TelephonyManager.CALL_STATE_RINGING:
            {
                //No implementado
                setPreviousState(nState);
                break;
            }

            case TelephonyManager.CALL_STATE_OFFHOOK:
            {
                try
                {
                    setPreviousState(nState);
                    // Start of the active call; an incoming call going RINGING then OFFHOOK also
                    // starts its timing here.
                    nStartTime = System.currentTimeMillis();
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                break;
            }
        }
    }

    private IXoneObject getCompany()
    {
        IXoneApp oApp = xoneApp.getAppData();
        if (oApp == null)
        {
            return null;
        }

        return oApp.getCompany();
    }

    private void addLastCallDetails(IXoneObject oCompany)
    {
        oCompany.setVariables("##NUMERO##", sPhoneNumber);
        long nTotalCallTime=System.currentTimeMillis() - nStartTime;
        // Integer division truncates, so a call of 65,900 ms is stored as 65 seconds.
        long nSeconds = (nTotalCallTime / 1000);
        Utils.DebugLog("XOnePerformanceTests", "duracion: "+nSeconds);
        oCompany.setVariables("##DURACION##", nSeconds);
    }

}
