/*
 * Finds DLNA media renderers on the local network with a UPnP control point and sends AVTransport
 * and RenderingControl actions to the renderer chosen for playback. Discovery runs on a
 * SearchThread that starts the control point or repeats searches until the timeout. Meanwhile the
 * device listener keeps mDeviceList free of duplicate UDNs and posts each change to a main-looper
 * Handler, which forwards it to the registered listener. Each control call queues a task on a
 * single-thread executor; the task runs a synchronized *Sync method against mCurrentDevice. Most
 * tasks then post the outcome to the main thread for the IResult and the PlayerMonitor. play() has
 * to run first, because it is the only call that sets mCurrentDevice; stop() and removal of that
 * device clear it.
 */
package com.android.dlna.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.android.dlna.player.control.IController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.device.SearchResponseListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

/**
 * Process-wide controller reached through getInstance, combining renderer discovery with the
 * IController playback operations.
 */
public class DLNADeviceManager implements IController{
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * to a half-built manager.
     */
    private static volatile DLNADeviceManager instance;

    /**
     * Holds whether the last mControlPoint.start() reported success. The search thread writes it
     * and so does stopDiscovery, which is why it is volatile.
     */
    private volatile boolean started = false;

    private SearchThread mThread;
    /**
     * Renderers found so far, at most one per UDN. Every reader and writer in this class
     * synchronizes on the list itself.
     */
    private final List<Device> mDeviceList = new ArrayList<>();
    private MediaRenderDeviceChangeListener mListener;
    /**
     * Search length in seconds, replaced on each startDiscovery call. A value of 10 keeps the
     * search loop running while under 10000 ms have elapsed.
     */
    private int searchTimeOut = 10;
    private PlayerMonitor playerMonitor;

    /**
     * What codes for HANDLER messages; only this class posts them.
     */
    private static final int MSG_SEARCH_STARTED = 1;
    private static final int MSG_SEARCH_FINISHED = 2;
    private static final int MSG_DEVICE_LIST_CHANGED = 3;

    private static final String SetAVTransportURI = "SetAVTransportURI";
    private static final String Play = "Play";
    private static final String AVTransport1 = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RenderingControl = "urn:schemas-upnp-org:service:RenderingControl:1";

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread in the order the
     * messages were posted. When no listener is set, a message is dropped and handleMessage
     * returns false.
     */
    private final Handler HANDLER = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mListener == null) {
                return false;
            }

            switch (msg.what) {
                case MSG_SEARCH_STARTED: {
                    mListener.onStarted();
                    return true;
                }

                // The list lock is held for the whole callback so a deviceAdded or deviceRemoved
                // on another thread cannot change the list while the listener reads it.
                case MSG_DEVICE_LIST_CHANGED: {
                    synchronized (mDeviceList) {
                        mListener.onDeviceListChanged(mDeviceList);
                    }
                    return true;
                }

                // Sends the final state of the list before onFinished, so a listener that reacts
                // only to the end of a search still sees every device found.
                case MSG_SEARCH_FINISHED: {
                    synchronized (mDeviceList) {
                        mListener.onDeviceListChanged(mDeviceList);
                    }
                    mListener.onFinished();
                    return true;
                }

                default: {
                    return false;
                }
            }
        }
    });

    /**
     * Renderer that every *Sync method talks to. play() sets it on the executor thread; stop() and
     * deviceRemoved clear it, the latter on the control point's thread.
     */
    private Device mCurrentDevice;
    private final ControlPoint mControlPoint;
    private final ExecutorService executor;

    private DLNADeviceManager() {
        // One worker thread runs the blocking control requests in the order they were asked for,
        // so at most one request reaches the renderer at a time.
        executor = Executors.newSingleThreadExecutor();
        mControlPoint = new ControlPoint();
        // Search responses are only logged here. Devices reach mDeviceList through the
        // DeviceChangeListener below.
        mControlPoint.addSearchResponseListener(new SearchResponseListener() {

            @Override
            public void deviceSearchResponseReceived(SSDPPacket packet) {
                Log.i("===ResponseReceived :", packet.toString());
            }
        });
        mControlPoint.addDeviceChangeListener(new DeviceChangeListener() {

            @Override
            public void deviceAdded(Device dev) {
                Log.i("===deviceAdded :", dev.getFriendlyName());
                // Devices of any other type, such as media servers, are ignored and never reach
                // the list or the listener.
                if (isMediaRenderDevice(dev)) { // only handle media render
                    synchronized (mDeviceList) {
                        // Duplicates are matched by UDN, ignoring case. A device that is announced
                        // again returns here without posting a message, so the listener is not
                        // told about it twice.
                        for (Device d : mDeviceList) {
                            if (dev.getUDN().equalsIgnoreCase(d.getUDN())) {
                                return;
                            }
                        }
                        mDeviceList.add(dev);
                        HANDLER.obtainMessage(MSG_DEVICE_LIST_CHANGED).sendToTarget();
                    }
                }
            }

            @Override
            public void deviceRemoved(Device dev) {
                Log.i("===deviceRemoved :", dev.getFriendlyName());
                if (isMediaRenderDevice(dev)) { // only handle media render
                    synchronized (mDeviceList) {
                        for (Device d : mDeviceList) {
                            if (dev.getUDN().equalsIgnoreCase(d.getUDN())) {
                                // Removing from the list inside the for-each works only because
                                // the loop returns right after. Going on to the next element would
                                // throw ConcurrentModificationException.
                                mDeviceList.remove(d);
                                HANDLER.obtainMessage(MSG_DEVICE_LIST_CHANGED).sendToTarget();
                                // If the removed renderer is the one being controlled, it is
                                // dropped, so later control calls fail at the null check rather
                                // than sending actions to a device that has left.
                                if (mCurrentDevice != null) {
                                    if (mCurrentDevice.getUDN().equalsIgnoreCase(d.getUDN())) {
                                        mCurrentDevice = null;
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Double-checked locking: the unsynchronized read serves calls after creation, and the inner
     * check makes sure the constructor runs only once even when two threads race here.
     */
    public static DLNADeviceManager getInstance() {
        if (instance == null) {
            synchronized (DLNADeviceManager.class) {
                if (instance == null) {
                    instance = new DLNADeviceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Sets the timeout and listener for this discovery run, then starts a new search thread,
     * interrupting one that still runs. MSG_SEARCH_STARTED is posted here rather than from the
     * thread, so onStarted is queued before any device message.
     */
    public void startDiscovery(int searchTimeOut, MediaRenderDeviceChangeListener listener) {
        // Locks on the manager, the same lock stopDiscovery and the search thread's finally block
        // take. A new mThread is therefore never installed halfway through another thread's finish
        // check.
        synchronized (this) {
            this.searchTimeOut = searchTimeOut;
            this.mListener = listener;
            // The old thread's finally block will see that mThread is no longer itself and will
            // not post MSG_SEARCH_FINISHED. Only the newest run reports onFinished.
            if (mThread != null) {
                mThread.interrupt();
            }
            mThread = new SearchThread();
            mThread.start();
            HANDLER.obtainMessage(MSG_SEARCH_STARTED).sendToTarget();
        }
    }

    /**
     * Leaves mThread set, so the interrupted thread still matches it in its finally block and
     * posts MSG_SEARCH_FINISHED; the listener gets onFinished after a stop too.
     */
    public void stopDiscovery() {
        synchronized (this) {
            if (mThread != null) {
                mThread.interrupt();
            }

            // Stops the control point itself, not only the search loop. The next discovery then
            // starts it again.
            if (mControlPoint != null) {
                mControlPoint.stop();
                started = false;
            }
        }
    }

    /**
     * Runs one discovery pass; it finishes when the timeout passes or when it is interrupted.
     */
    private class SearchThread extends Thread {

        SearchThread() {
            super("search_thr");
        }

        @Override
        public void run() {
            try {
                final long startTime = SystemClock.elapsedRealtime();
                // The first run, and the first after stopDiscovery, starts the control point. Other
                // runs reuse it and only send a new search.
                if (!started) {
                    started = mControlPoint.start();
                } else {
                    mControlPoint.search();
                }
                // While started is false, the loop retries start() with no pause. Once the control
                // point runs, each round sends a search and then sleeps 300 ms. With a timeout of
                // 10, rounds keep starting until 10000 ms have passed since startTime.
                while ((SystemClock.elapsedRealtime() - startTime) <= searchTimeOut * 1000) {
                    if (!started){
                        started = mControlPoint.start();
                    }else {
                        mControlPoint.search();
                        Thread.sleep(300);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Only the thread still recorded in mThread clears it and reports the end. A
                // thread replaced by startDiscovery ends silently.
                synchronized (DLNADeviceManager.this) {
                    if (mThread == this) {
                        mThread = null;
                        HANDLER.obtainMessage(MSG_SEARCH_FINISHED).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Receives discovery events; HANDLER delivers every call on the main thread.
     */
    public static interface MediaRenderDeviceChangeListener {

        void onStarted();

        /**
         * The list passed is mDeviceList itself, not a copy. Its lock is held only while this call
         * runs.
         */
        void onDeviceListChanged(List<Device> devices);

        void onFinished();

    }

    /**
     * Needs the exact type string, ignoring case; a device reporting a different renderer version
     * does not match.
     */
    private static boolean isMediaRenderDevice(Device device) {
        return device != null
                && "urn:schemas-upnp-org:device:MediaRenderer:1".equalsIgnoreCase(device.getDeviceType());
    }

    /**
     * Returns the live list, not a copy. It changes as devices come and go, and this class reads
     * it only while holding its lock.
     */
    public List<Device> getDeviceList() {
        return mDeviceList;
    }

    /**
     * The monitor receives state callbacks on the main thread; null turns them off, since every
     * use checks for null first.
     */
    @Override
    public void setPlayMonitor(PlayerMonitor monitor) {
        this.playerMonitor = monitor;
    }

    /**
     * Sets the device inside the queued task, so it takes effect in queue order: tasks queued
     * earlier still act on the previous device. On success, durations and volume are requested
     * with a null result, which queues two more tasks whose outcome reaches only the monitor.
     */
    @Override
    public void play(final Device device, final String path, final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Assigned before playSync, so a failed play still leaves this device selected for
                // later calls.
                mCurrentDevice = device;
                if (playerMonitor != null) {
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            playerMonitor.onPreparing();
                        }
                    });
                }
                final boolean ret = playSync(path);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret) {
                            if (result != null) {
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onPlay();
                            }
                            getMediaDuration(null);
                            getVolume(null);
                        } else {
                            if (result != null) {
                                result.onError("执行投屏失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("执行投屏失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow as play but keeps mCurrentDevice. Before any play() has selected a device,
     * playSync returns false and the error path runs.
     */
    @Override
    public void playUrl(final String path, final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (playerMonitor != null) {
                    HANDLER.post(new Runnable() {
                        @Override
                        public void run() {
                            playerMonitor.onPreparing();
                        }
                    });
                }
                final boolean ret = playSync(path);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret) {
                            if (result != null) {
                                result.onSuccess(null);
                            }
                            if(playerMonitor != null){
                                playerMonitor.onPlay();
                            }
                            getMediaDuration(null);
                            getVolume(null);
                        } else {
                            if (result != null) {
                                result.onError("切换视频失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("切换视频失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends Play without setting a new URI, continuing whatever the renderer has loaded.
     */
    @Override
    public void resume(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = resumeSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ret) {
                            if (result != null) {
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onPlay();
                            }
                        } else {
                            if (result != null) {
                                result.onError("恢复播放失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("恢复播放失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike the other calls, the result is delivered directly on the executor thread rather than
     * posted to HANDLER, and the monitor is not notified. It always reports success, with 8 when
     * the state cannot be read.
     */
    @Override
    public void getTransportState(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int state = getTransportStateSync();
                System.out.print("current state intValue:" + state);
                if (result != null) {
                    result.onSuccess(state);
                }
            }
        });
    }

    /**
     * Seconds are turned into an H:MM:SS target first; for example, 126 becomes "00:02:06".
     */
    @Override
    public void seek(final int targetPosTimeSeconds, final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = seekToSync(format(targetPosTimeSeconds));
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ret){
                            if(result != null){
                                result.onSuccess(null);
                            }
                            if(playerMonitor != null){
                                playerMonitor.onSeekComplete();
                            }
                        }else{
                            if (result != null) {
                                result.onError("跳转进度失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("跳转进度失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A null or empty AbsTime is an error, while the literal "NOT_IMPLEMENTED" is reported as a
     * successful -1. Otherwise the text is parsed; "00:01:05.500" becomes 65 seconds.
     */
    @Override
    public void getPositionInfo(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String ret = getPositionInfoSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(TextUtils.isEmpty(ret)){
                            if(result != null){
                                result.onError("获取进度失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("获取进度失败");
                            }
                            return;
                        }
                        int pos;
                        if("NOT_IMPLEMENTED".equals(ret)){
                            pos = -1;
                        }else{
                            pos = format(ret);
                        }
                        if(result != null){
                            result.onSuccess(pos);
                        }
                        if(playerMonitor != null){
                            playerMonitor.onProgressUpdated(pos);
                        }
                    }
                });
            }
        });
    }

    /**
     * Follows the same rules as getPositionInfo, applied to MediaDuration: empty means error,
     * "NOT_IMPLEMENTED" gives -1, and "01:30:00" gives 5400.
     */
    @Override
    public void getMediaDuration(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String ret = getMediaDurationSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(TextUtils.isEmpty(ret)){
                            if(result != null){
                                result.onError("获取总时长失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("获取总时长失败");
                            }
                            return;
                        }
                        int duration;
                        if("NOT_IMPLEMENTED".equals(ret)){
                            duration = -1;
                        }else{
                            duration = format(ret);
                        }
                        if(result != null){
                            result.onSuccess(duration);
                        }
                        if(playerMonitor != null){
                            playerMonitor.onGetMediaDuration(duration);
                        }
                    }
                });
            }
        });
    }

    /**
     * On success the monitor receives the requested value, not a value read back from the
     * renderer.
     */
    @Override
    public void setMute(final boolean mute, final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = setMuteSync(mute);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ret){
                            if (result != null) {
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onMuteStatusChanged(mute);
                            }
                        }else{
                            if (result != null) {
                                result.onError("设置声音模式失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("设置声音模式失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Only the exact string "1" counts as muted; "0" and any other non-empty value give false.
     */
    @Override
    public void getMute(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final String ret = getMuteSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(TextUtils.isEmpty(ret)){
                            if(result != null){
                                result.onError("获取声音模式失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("获取声音模式失败");
                            }
                            return;
                        }
                        // An empty reply has already returned above, so only a non-empty
                        // CurrentMute string reaches this comparison.
                        boolean mute = "1".equals(ret);
                        if(result != null){
                            result.onSuccess(mute);
                        }
                        if(playerMonitor != null){
                            playerMonitor.onMuteStatusChanged(mute);
                        }
                    }
                });
            }
        });
    }

    /**
     * On success the monitor is told the requested volume, taken as given, without reading it
     * back.
     */
    @Override
    public void setVolume(final int volume, final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = setVolumeSync(volume);
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(ret){
                            if (result != null) {
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onVolumeChanged(volume);
                            }
                        }else{
                            if (result != null) {
                                result.onError("设置音量失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("设置音量失败");
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * There is no error path: every failure in getVolumeSync comes back as -1 and is passed on as
     * a successful value.
     */
    @Override
    public void getVolume(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final int ret = getVolumeSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null) {
                            result.onSuccess(ret);
                        }
                        if (playerMonitor != null) {
                            playerMonitor.onVolumeChanged(ret);
                        }
                    }
                });
            }
        });
    }

    /**
     * On success the monitor's onPause runs after the result callback, both on the main thread.
     */
    @Override
    public void pause(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = pauseSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!ret){
                            if(result != null){
                                result.onError("暂停播放失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("暂停播放失败");
                            }
                        }else{
                            if(result != null){
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onPause();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Queued like the other calls, so a stop issued after play runs only once the play task has
     * finished.
     */
    @Override
    public void stop(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = stopSync();
                // Cleared on the executor thread whether or not Stop succeeded, before any task
                // queued after this one runs. Those fail with no device until play() sets one again.
                mCurrentDevice = null;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!ret){
                            if( result!= null){
                                result.onError("停止播放失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("停止播放失败");
                            }
                        }else{
                            if(result != null){
                                result.onSuccess(null);
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onStop();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * A successful Next produces no monitor callback, only the result's onSuccess.
     */
    @Override
    public void next(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = nextSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!ret){
                            if(result != null){
                                result.onError("跳转下一个失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("跳转下一个失败");
                            }
                        }else{
                            if(result != null){
                                result.onSuccess(null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Mirrors next(): on success only the result hears of it.
     */
    @Override
    public void previous(final IResult result) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final boolean ret = previousSync();
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!ret){
                            if(result != null){
                                result.onError("跳转上一个失败");
                            }
                            if (playerMonitor != null) {
                                playerMonitor.onError("跳转上一个失败");
                            }
                        }else{
                            if(result != null){
                                result.onSuccess(null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Synchronized on the manager, the lock also taken by startDiscovery, stopDiscovery and the
     * search thread's finally block. Those wait while a control action is in flight. Every
     * precondition is checked before anything is sent to the network.
     */
    private synchronized boolean playSync(String path) {
        if (mCurrentDevice == null) {
            return false;
        }
        Service avTransportService = mCurrentDevice.getService(AVTransport1);
        if (avTransportService == null) {
            return false;
        }
        Action setAvTransportAction = avTransportService.getAction(SetAVTransportURI);
        if (setAvTransportAction == null) {
            return false;
        }
        Action playAction = avTransportService.getAction(Play);
        if (playAction == null) {
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        // SetAVTransportURI has to succeed before Play is sent; if it fails, false is returned and
        // Play is never attempted.
        setAvTransportAction.setArgumentValue("InstanceID", 0);
        setAvTransportAction.setArgumentValue("CurrentURI", path);
        setAvTransportAction.setArgumentValue("CurrentURIMetaData", 0);
        if (!setAvTransportAction.postControlAction()) {
            return false;
        }
        playAction.setArgumentValue("InstanceID", 0);
        // "1" is the UPnP AVTransport value for normal playback speed.
        playAction.setArgumentValue("Speed", "1");
        return playAction.postControlAction();
    }

    /**
     * Sends only Play, with no URI, so it works only if the renderer already has media loaded.
     */
    private synchronized boolean resumeSync() {
        if (mCurrentDevice == null) {
            return false;
        }
        Service resumeService = mCurrentDevice.getService(AVTransport1);
        if (resumeService == null) {
            return false;
        }
        Action resumeAction = resumeService.getAction(Play);
        if (resumeAction == null) {
            return false;
        }
        resumeAction.setArgumentValue("InstanceID", 0);
        resumeAction.setArgumentValue("Speed", "1");
        return resumeAction.postControlAction();
    }

    /**
     * Every failure path goes through formatTransportState(null), so a missing device, a missing
     * service or a failed request all come back as 8.
     */
    private synchronized int getTransportStateSync(){
        if (mCurrentDevice == null) {
            return formatTransportState(null);
        }
        Service currentTransportService = mCurrentDevice.getService(AVTransport1);
        if(currentTransportService == null){
            return formatTransportState(null);
        }
        final Action currentTransportAction = currentTransportService.getAction("GetTransportInfo");
        if(currentTransportAction == null){
            return formatTransportState(null);
        }
        currentTransportAction.setArgumentValue("InstanceID", "0");
        if(currentTransportAction.postControlAction()){
            String state = currentTransportAction.getArgumentValue("CurrentTransportState");
            System.out.println("current state:"+state);
            return formatTransportState(state);
        }
        return formatTransportState(null);
    }

    /**
     * Returns the output argument named by queryType from GetVolumeDBRange on the Master channel,
     * or null if any step fails.
     */
    private synchronized String getVolumeRangeSync(String queryType) {
        if (mCurrentDevice == null) {
            return null;
        }
        Service soundVolumeService = mCurrentDevice.getService(RenderingControl);
        if (soundVolumeService == null) {
            return null;
        }
        Action volumeAction = soundVolumeService.getAction("GetVolumeDBRange");
        if (volumeAction == null) {
            return null;
        }
        volumeAction.setArgumentValue("InstanceID", "0");
        volumeAction.setArgumentValue("Channel", "Master");
        if (!volumeAction.postControlAction()) {
            return null;
        }

        return volumeAction.getArgumentValue(queryType);
    }

    /**
     * The same Target string is used for both units; only the unit changes on the retry.
     */
    private synchronized boolean seekToSync(String time){
        if (mCurrentDevice == null) {
            return false;
        }
        Service timeSeekService = mCurrentDevice.getService(AVTransport1);
        if (timeSeekService == null) {
            return false;
        }
        final Action timeSeekAction = timeSeekService.getAction("Seek");
        if (timeSeekAction == null) {
            return false;
        }
        timeSeekAction.setArgumentValue("InstanceID", "0");

        timeSeekAction.setArgumentValue("Unit", "ABS_TIME");
        timeSeekAction.setArgumentValue("Target", time);
        boolean ret = timeSeekAction.postControlAction();
        // fall back to relative time for renderers that reject ABS_TIME
        if (!ret) {
            timeSeekAction.setArgumentValue("Unit", "REL_TIME");
            timeSeekAction.setArgumentValue("Target", time);
            ret = timeSeekAction.postControlAction();
        }
        return ret;
    }

    /**
     * Returns the renderer's AbsTime text as sent, before any parsing, or null if any step fails.
     */
    private synchronized String getPositionInfoSync(){
        if (mCurrentDevice == null) {
            return null;
        }
        Service positionInfoService = mCurrentDevice.getService(AVTransport1);
        if (positionInfoService == null) {
            return null;
        }
        final Action positionInfoAction = positionInfoService.getAction("GetPositionInfo");
        if (positionInfoAction == null) {
            return null;
        }
        positionInfoAction.setArgumentValue("InstanceID", "0");
        if(positionInfoAction.postControlAction()){
            return positionInfoAction.getArgumentValue("AbsTime");
        }
        return null;
    }

    /**
     * Returns MediaDuration from GetMediaInfo as text, or null if any step fails; parsing is left
     * to the caller on the main thread.
     */
    private synchronized String getMediaDurationSync(){
        if (mCurrentDevice == null) {
            return null;
        }
        Service mediaInfoService = mCurrentDevice.getService(AVTransport1);
        if (mediaInfoService == null) {
            return null;
        }
        final Action mediaInfoAction = mediaInfoService.getAction("GetMediaInfo");
        if (mediaInfoAction == null) {
            return null;
        }
        mediaInfoAction.setArgumentValue("InstanceID", "0");
        if(mediaInfoAction.postControlAction()){
            return  mediaInfoAction.getArgumentValue("MediaDuration");
        }
        return null;
    }

    /**
     * The boolean is sent as "1" or "0" for the Master channel.
     */
    private synchronized boolean setMuteSync(boolean mute) {
        if (mCurrentDevice == null) {
            return false;
        }
        Service renderingControlService = mCurrentDevice.getService(RenderingControl);
        if (renderingControlService == null) {
            return false;
        }
        final Action muteAction = renderingControlService.getAction("SetMute");
        if (muteAction == null) {
            return false;
        }
        muteAction.setArgumentValue("InstanceID", "0");
        muteAction.setArgumentValue("Channel", "Master");
        muteAction.setArgumentValue("DesiredMute", mute?"1":"0");
        return muteAction.postControlAction();
    }

    /**
     * Returns the CurrentMute text for the Master channel, or null when the device, service or
     * action is missing.
     */
    private synchronized String getMuteSync() {
        if (mCurrentDevice == null) {
            return null;
        }
        Service renderingControlService = mCurrentDevice.getService(RenderingControl);
        if (renderingControlService == null) {
            return null;
        }
        final Action muteAction = renderingControlService.getAction("GetMute");
        if (muteAction == null) {
            return null;
        }
        muteAction.setArgumentValue("InstanceID", "0");
        muteAction.setArgumentValue("Channel", "Master");
        muteAction.postControlAction();
        return muteAction.getArgumentValue("CurrentMute");
    }

    /**
     * The value is sent as given, with no clamping to the renderer's range.
     */
    private synchronized boolean setVolumeSync(int progress) {
        if (mCurrentDevice == null) {
            return false;
        }
        Service soundVolumeService = mCurrentDevice.getService(RenderingControl);
        if (soundVolumeService == null) {
            return false;
        }
        Action volumeAction = soundVolumeService.getAction("SetVolume");
        if (volumeAction == null) {
            return false;
        }
        volumeAction.setArgumentValue("InstanceID", "0");
        volumeAction.setArgumentValue("Channel", "Master");
        volumeAction.setArgumentValue("DesiredVolume", progress);

        return volumeAction.postControlAction();
    }

    /**
     * Returns -1 for every failure, so callers cannot tell a missing device from a failed request.
     */
    private synchronized int getVolumeSync() {
        if (mCurrentDevice == null) {
            return -1;
        }
        Service soundVolumeService = mCurrentDevice.getService(RenderingControl);
        if (soundVolumeService == null) {
            return -1;
        }
        Action volumeAction = soundVolumeService.getAction("GetVolume");
        if (volumeAction == null) {
            return -1;
        }
        volumeAction.setArgumentValue("InstanceID", "0");
        volumeAction.setArgumentValue("Channel", "Master");
        if (!volumeAction.postControlAction()) {
            return -1;
        }

        return volumeAction.getArgumentIntegerValue("CurrentVolume");

    }

    /**
     * Pause on instance 0; false if the device, service or action is missing, or if the request
     * fails.
     */
    private synchronized boolean pauseSync(){
        if (mCurrentDevice == null) {
            return false;
        }
        Service pauseService = mCurrentDevice.getService(AVTransport1);
        if (pauseService == null) {
            return false;
        }
        Action pauseAction = pauseService.getAction("Pause");
        if (pauseAction == null) {
            return false;
        }
        pauseAction.setArgumentValue("InstanceID", 0);
        return pauseAction.postControlAction();
    }

    /**
     * Returns false without sending anything when no device is selected. Stop then still clears
     * mCurrentDevice, which is already null.
     */
    private synchronized boolean stopSync() {
        if (mCurrentDevice == null) {
            return false;
        }
        Service stopService = mCurrentDevice.getService(AVTransport1);
        if (stopService == null) {
            return false;
        }
        Action stopAction = stopService.getAction("Stop");
        if (stopAction == null) {
            return false;
        }
        stopAction.setArgumentValue("InstanceID", 0);
        return stopAction.postControlAction();
    }

    /**
     * Next on instance 0; many renderers lack this action, and then getAction returns null and the
     * result is false.
     */
    private synchronized boolean nextSync(){
        if (mCurrentDevice == null) {
            return false;
        }
        Service nextService = mCurrentDevice.getService(AVTransport1);
        if (nextService == null) {
            return false;
        }
        Action nextAction = nextService.getAction("Next");
        if (nextAction == null) {
            return false;
        }
        nextAction.setArgumentValue("InstanceID", 0);
        return nextAction.postControlAction();
    }

    /**
     * Previous on instance 0, with the same failure rules as nextSync.
     */
    private synchronized boolean previousSync(){
        if (mCurrentDevice == null) {
            return false;
        }
        Service previousService = mCurrentDevice.getService(AVTransport1);
        if (previousService == null) {
            return false;
        }
        Action previousAction = previousService.getAction("Previous");
        if (previousAction == null) {
            return false;
        }
        previousAction.setArgumentValue("InstanceID", 0);
        return previousAction.postControlAction();
    }

    /**
     * Drops any fraction after the first '.', then reads up to three ':'-separated fields.
     * "00:02:06.250" gives 126, "1:05" gives 65 and "42" gives 42. A field that is not an integer
     * throws NumberFormatException, and fields past the third are ignored.
     */
    private int format(String timeStr) {// 00:02:06
        if(TextUtils.isEmpty(timeStr)){
            return -1;
        }
        String format = timeStr;
        if(timeStr.contains(".")){
            format = timeStr.substring(0, timeStr.indexOf("."));
        }
        String[] arr = format.split(":");
        if (arr.length < 1) {
            return -1;
        } else if (arr.length == 1) {
            return Integer.parseInt(arr[0]);
        } else if (arr.length == 2) {
            return Integer.parseInt(arr[0]) * 60 + Integer.parseInt(arr[1]);
        } else {
            return Integer.parseInt(arr[0]) * 3600 + Integer.parseInt(arr[1]) * 60 + Integer.parseInt(arr[2]);
        }
    }

    /**
     * Builds a zero-padded H:MM:SS string. For example, 45 gives "00:00:45", 126 gives "00:02:06",
     * and 3725 gives hour 1, minute 2, second 5, so "01:02:05".
     */
    private String format(int position) {
        if (position < 60) {
            return "00:00:" + unitFormat(position);
        }
        int minute = position / 60;
        if (minute < 60) {
            int second = position % 60;
            return "00:" + String.format("%s:%s", unitFormat(minute), unitFormat(second));
        }
        // Hours are capped at 99; the seconds are then computed as whatever remains after the
        // capped hours and the minutes.
        int hour = Math.min(minute / 60, 99);
        minute = minute % 60;
        int second = position - hour * 3600 - minute * 60;

        return String.format("%s:%s:%s", unitFormat(hour), unitFormat(minute), unitFormat(second));
    }

    /**
     * Pads to two digits: 5 becomes "05", while 12 and 123 stay as they are.
     */
    private String unitFormat(int count) {
        if (count < 10) {
            return String.format("0%s", count);
        }
        return String.format("%s", count);
    }

    /**
     * Maps the UPnP CurrentTransportState names to 1 through 7 in the order checked. Null or any
     * other string gives 8, which also marks every failed query.
     */
    private int formatTransportState(String state){
        if("STOPPED".equals(state)){
            return 1;
        }else if("PLAYING".equals(state)){
            return 2;
        }else if("TRANSITIONING".equals(state)){
            return 3;
        }else if("PAUSED_PLAYBACK".equals(state)){
            return 4;
        }else if("PAUSED_RECORDING".equals(state)){
            return 5;
        }else if("RECORDING".equals(state)){
            return 6;
        }else if("NO_MEDIA_PRESENT".equals(state)){
            return 7;
        }else{
            return 8;
        }
    }
}
