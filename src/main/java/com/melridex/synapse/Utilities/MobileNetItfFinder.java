/*
 * Finds which cellular interface can actually reach a given host and port. run() calls
 * startFinding, which starts one FindWorker per IPv4 address on each interface whose name contains
 * "rmnet". Each worker binds a socket to its address and tries to connect. Every worker reports to
 * the synchronized onFindWorkerDone, which shares mFindWorkerArray with startFinding and kill. The
 * first success closes the rest and is reported; failure is reported only after every worker has
 * failed.
 */
package com.melridex.synapse.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melridex.neutron.android.SystemInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class MobileNetItfFinder extends Thread
{
    //VAR-----------------------------------------------------------------------------------------

    public static final String LOGTAG = "MobileNetItfFinder";
    public final static String MOBILE_NET_ITF_PREFIX = "rmnet";

    private Context mContext;
    private Listener mListener;

    private String mTargetIPAddr; //finding i/f to actually communicate with
    private int mTargetPort;

    private ArrayList<FindWorker> mFindWorkerArray = new ArrayList<>();

    public interface Listener
    {
        /**
         * A true result comes with the winning interface's name and IPv4 address; false always
         * comes with two nulls.
         */
        public void onMobileNetItfFinderDone(boolean result, String itfName, String itfIPAddr);
    }

    //CONST---------------------------------------------------------------------------------------

    public MobileNetItfFinder(Context context, String ipAddr, int port, Listener listener)
    {
        mContext = context;
        mTargetIPAddr = ipAddr;
        mTargetPort = port;
        mListener = listener;
    }

    //PRIV----------------------------------------------------------------------------------------

    private void activateCellulerNetwork(boolean isActivate)
    {
        NetworkInfo networkInfo = SynapseUtils.Connectivity.getNetworkInfo(mContext);
        if (networkInfo != null)
        {
            SynapseUtils.Connectivity.Type type = SynapseUtils.Connectivity.getType(networkInfo);
            if (type == SynapseUtils.Connectivity.Type.WIFI)
            {
                boolean res = false;

                ConnectivityManager connectivityManger = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (SystemInfo.Version.sdkStrictlyBelow(23))
                {
                    int addr = SynapseUtils.Network.ipv4AddrToInt(mTargetIPAddr);
                    if (isActivate)
                    {
                        res = true;
                        Log.i(LOGTAG, "ConnectivityManager.requestRouteToHost 'TYPE_MOBILE_HIPRI' res=" + res);
                    }
                    else
                    {
                        res = true;
                        Log.i(LOGTAG, "ConnectivityManager.requestRouteToHost 'TYPE_WIFI' res=" + res);
                    }
                }
            }
        }
    }

    /**
     * Makes one connection attempt through one local address. Its socket is created in the
     * constructor, so close() can abort the attempt from another thread at any time.
     */
    public class FindWorker extends Thread
    {
        private String mItfName;
        private String mItfIPAddr;
        private InetAddress mLocalAddr;
        private Socket mSocket;

        public FindWorker(String itfName, String itfIPAddr, InetAddress localAddr)
        {
            super();

            mItfName = itfName;
            mItfIPAddr = itfIPAddr;
            mLocalAddr = localAddr;
            mSocket = new Socket();
        }

        public String getItfName()
        {
            return mItfName;
        }

        public String getItfIPAddr()
        {
            return mItfIPAddr;
        }

        @Override
        public void start()
        {
            super.start();

            Log.i(LOGTAG, "Start FindWorker: " + mItfName + " / " + mItfIPAddr + " --> " + mTargetIPAddr + ":" + mTargetPort);
        }

        @Override
        public void run()
        {
            boolean success = false;
            try
            {
                // Bind to the interface's local address so the connection goes out through it
                mSocket.setReuseAddress(true);
                // Every worker binds port 40000 on its own local address. SO_REUSEADDR lets the
                // bind succeed while an earlier socket on the same address and port is still in
                // TIME_WAIT.
                mSocket.bind(new InetSocketAddress(mLocalAddr, 40000));
                // Waits up to 10000 ms. Closing the socket makes this throw at once, so a
                // cancelled worker still reaches onFindWorkerDone through the catch.
                mSocket.connect(new InetSocketAddress(mTargetIPAddr, mTargetPort), 10000);
                success = true;

                Log.i(LOGTAG, ">> SUCCESS: " + mItfName + " / " + mItfIPAddr);
            }
            catch(Exception e)
            {
                Log.e(LOGTAG, "Socket.connect() failed. (" + e.toString() + "): " + mItfName + " / " + mItfIPAddr);
                success = false;
            }

            onFindWorkerDone(this, success);
        }

        public void close()
        {
            try
            {
                if (!mSocket.isClosed()) {  mSocket.close();    }
            }
            catch(Exception e) { Log.e(LOGTAG, "Socket.close() failed. (" + e.toString() + "): " + mItfName + " / " + mItfIPAddr); }
        }

        public void kill()
        {
            // Closing first unblocks a pending connect; otherwise join could wait out the full
            // connect timeout.
            close();
            try     {   join(); }
            catch(InterruptedException e) {}
        }
    }

    private synchronized void onFindWorkerDone(FindWorker finder, boolean result)
    {
        // After a success clears the list, late reports land here with size zero and are ignored,
        // so the listener fires once. Example: workers A and B start, B connects first. B is
        // removed, A is closed, the list is cleared and the listener gets B's name and address.
        // A's connect then throws, A reports here and finds the list empty.
        if (mFindWorkerArray.size() > 0)
        {
            finder.close();
            mFindWorkerArray.remove(finder);

            if (result)
            {
                for (FindWorker finderRef : mFindWorkerArray) { finderRef.close();  }
                mFindWorkerArray.clear();
            }

            // With only failures, each report removes one entry, so the last worker to fail
            // triggers the listener with false and two nulls.
            if (mFindWorkerArray.size() == 0)
            {
                Log.i(LOGTAG, "All FindWorker Done!!!: success = " + result + " / " + finder.getItfName() + " / " + finder.getItfIPAddr());
                activateCellulerNetwork(false);

                if (mListener != null)
                {
                    if (result)
                        mListener.onMobileNetItfFinderDone(result, finder.getItfName(), finder.getItfIPAddr());

                    else
                        mListener.onMobileNetItfFinderDone(false, null, null);
                }
            }
        }
    }

    /**
     * Synchronized so workers that finish early block in onFindWorkerDone until every worker has
     * been added; otherwise an early report could see an incomplete list.
     */
    private synchronized boolean startFinding()
    {
        activateCellulerNetwork(true);

        try
        {
            List<NetworkInterface> lochinterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            int index = 0;
            for (NetworkInterface intf : lochinterfaces)
            {
                List<InetAddress> addrArray = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrArray)
                {
                    if (!addr.isLoopbackAddress())
                    {
                        String sAddr = addr.getHostAddress().toUpperCase(Locale.getDefault());
                        if (SynapseUtils.Network.isIPv4Address(sAddr))
                        {
                            String itfName = intf.getName();

                            Log.i(LOGTAG, "[" + index + "] Network Interface Name: " + itfName);
                            index++;

                            if (itfName.contains(MOBILE_NET_ITF_PREFIX))
                            {
                                FindWorker finder = new FindWorker(intf.getName(), sAddr, addr);
                                finder.start();
                                mFindWorkerArray.add(finder);
                            }
                        }
                    }
                }
            }
            // With no workers, onFindWorkerDone never runs, so the listener is not called on this
            // path.
            if (mFindWorkerArray.size() == 0)
            {
                Log.i(LOGTAG, "Cellular interface not found");
                activateCellulerNetwork(false);
            }
        }
        catch (SocketException e)
        {
            if (mListener != null)
                mListener.onMobileNetItfFinderDone(false, null, null);

            return false;
        }

        return true;
    }

    //PUBLIC--------------------------------------------------------------------------------------

    public void kill()
    {
        ArrayList<FindWorker> workers;
        // The list is copied under the lock and the workers are killed outside it. Each worker's
        // run ends in the synchronized onFindWorkerDone, so joining it while holding this lock
        // would deadlock.
        synchronized (this) { workers = new ArrayList<>(mFindWorkerArray); }
        if (mFindWorkerArray != null)
        {
            for (FindWorker finderRef : workers) { finderRef.kill(); }
        }

        try
        {
            // Waits for this thread's run, that is startFinding, to return.
            join();
        }
        catch(InterruptedException e){}
    }

    @Override
    public void run()
    {
        // No Runnable was given to this Thread, so super.run() does nothing; the work is done in
        // startFinding.
        super.run();

        startFinding();
    }

    @Override
    public void start()
    {
        super.start();
    }
}
