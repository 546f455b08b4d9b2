package com.branevel.core.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.branevel.core.Exceptions.CaughtExceptionManager;
import com.branevel.core.async.ICallback;
import com.branevel.core.log.ILogger;
import com.branevel.core.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/* 
 * Declare our superclass abstract, so it must be used as a super class
 * 
 * This is useful for keeping code which is common to all kinds of receivers
 * in a centralized place
 */
public abstract class GenericEventsReceiver extends BroadcastReceiver {
    private static final ILogger logger = new Logger();

    // Determines if callback should return on the default thread or not.
    // Setting 'true' means the callback will come from the default Broadcast Receiver thread.
    // Setting 'false' means the callback will come from a separated HandlerThread.
    private boolean callbackReturnOnDefaultThread = false;

    private volatile Handler receiveEventsHandler;
    private Handler.Callback receiveEventsHandlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.obj != null) {
                try {
                    IntentMessage intentMessage = (IntentMessage) msg.obj;
                    onReceiveEvent(intentMessage.context, intentMessage.intent);
                    return true;
                } catch (Throwable e) {
                    CaughtExceptionManager.handleException(e);
                }
            }
            return false;
        }
    };
    private HandlerThread handlerThread;
    private Intent lastIntent;

    /**
     * Composite map in which the key is the subtype, and the value is a map of
     * Key (for callback identification), Value is the callback itself
     */
    private Map<GenericEventType, Map<String, WeakReference<ICallback<Intent>>>> callbacksMap = new ConcurrentHashMap<GenericEventType, Map<String, WeakReference<ICallback<Intent>>>>();

    Intent getLastIntent() {
        return lastIntent;
    }

    public void setReturnCallbackOnDefaultThread(boolean callbackReturnOnDefaultThread) {
        this.callbackReturnOnDefaultThread = callbackReturnOnDefaultThread;
    }

    /**
     * Check if any callbacks have been registered on the given subtype, or on any subtype if type is null
     */
    public boolean hasCallbacks(GenericEventType type) {
        logger.d("hasCallbacks()");
        if (type == null) {
            for (Map<String, WeakReference<ICallback<Intent>>> callbacksMap : callbacksMap.values()) {
                if (!callbacksMap.isEmpty()) {
                    return true;
                }
            }
            return false;
        } else {
            Map<String, WeakReference<ICallback<Intent>>> subEventCallbacksMap = callbacksMap.get(type);
            return subEventCallbacksMap != null && !subEventCallbacksMap.isEmpty();
        }
    }

    public boolean isRegistered(GenericEventType type, String aRegistrationTag) {
        logger.d("isRegistered()");
        Map<String, WeakReference<ICallback<Intent>>> callbackEntry = callbacksMap.get(type);

        if (callbackEntry != null && callbackEntry.containsKey(aRegistrationTag) && callbackEntry.get(aRegistrationTag).get() != null) {
            return true;
        }

        return false;
    }

    /**
     * Constructor for initializing handler thread for events receiver
     */
    public GenericEventsReceiver() {
        String handlerThreadName = "GR_" + Math.abs((new Random().nextInt())) % 100;
        handlerThread = new HandlerThread(handlerThreadName) {
            @Override
            protected void onLooperPrepared() {
                super.onLooperPrepared();
                receiveEventsHandler = new Handler(handlerThread.getLooper(), receiveEventsHandlerCallback);
            }
        };
        handlerThread.start();
        receiveEventsHandler = new Handler(handlerThread.getLooper(), receiveEventsHandlerCallback);
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (null == intent || null == context) {
            return;
        }

        logger.d("onReceive() - %s", intent.getAction());
        lastIntent = intent;
        if (callbackReturnOnDefaultThread) {
            onReceiveEvent(context, intent);
        } else {
            if (null != receiveEventsHandler) {
                Message msg = Message.obtain();
                msg.obj = new IntentMessage(context, intent);
                receiveEventsHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Handles a received event.
     *
     *  IMPORTANT: Please remember to call 'notifyRegisteredCallbacks' with the right subEventType at the end of your implementation
     *  in order to notify the registered callbacks (if any) with the current event.
     */
    abstract void onReceiveEvent(final Context context, final Intent intent);

    /**
     *  This should be called when the broadcast receiver for the specific event registers or unregisters (!!!)
     *  to set free any things used
     */
    public abstract void registerReceiver(final Context context);

    public abstract void unregisterReceiver(final Context context);

    /**
     *  This should be called when callbacks are being registered
     */
    abstract void notifyInitialState(final GenericEventType type, final ICallback<Intent> callback);

    abstract boolean isCorrectSubtype(final GenericEventType type);

    /**
     * subEventType needs to be a subtype of the event type that's handled by the implementing class.
     * lastEvent - If not null, the registered callbacks are notified with this event.
     */
    void notifyRegisteredCallbacks(final GenericEventType subEventType, final Intent lastEvent) {
        if (null == lastEvent) {
            return;
        }

        logger.d("notifyRegisteredCallbacks() - %s %s", subEventType.toString(), lastEvent.getAction());

        try {
            Map<String, WeakReference<ICallback<Intent>>> subEventCallbacksMap = callbacksMap.get(subEventType);

            if (subEventCallbacksMap == null) {
                logger.d("notifyRegisteredCallbacks() - no registered callbacks");
                return;
            }

            // Call each callback
            for (WeakReference<ICallback<Intent>> callbackWeak : subEventCallbacksMap.values()) {
                logger.d("notifyRegisteredCallbacks() - callback weak");
                ICallback<Intent> callback = callbackWeak.get();
                if (null != callback) {
                    logger.d("notifyRegisteredCallbacks() - callback");
                    callback.onFinished(lastEvent);
                }
            }

        } catch (Exception e) {
            logger.e(e, "notifyRegisteredCallbacks() - error");
            CaughtExceptionManager.handleException(e);
        }
    }

    /**
     * Registers a callback
     *
     * @param eventSubType        The subtype of the event in which the specific callback (with the specific aRegistrationTag) will be registered upon.
     * @param aRegistrationTag    Will address the callback in later operations (like unregister) - must be unique per callback.
     * @param aCallback           The callback to registered to the event given.
     * @return true if and only if the given event type succeeded. false if the event type was an invalid sub type of this event.
     */
    public final boolean registerCallback(final GenericEventType eventSubType, final String aRegistrationTag, final ICallback<Intent> aCallback) {
        logger.d("registerCallback()");
        if (!isCorrectSubtype(eventSubType))
            return false;

        Map<String, WeakReference<ICallback<Intent>>> subEventCallbacksMap;
        synchronized (callbacksMap) {
            subEventCallbacksMap = callbacksMap.get(eventSubType);
            if (null == subEventCallbacksMap) {
                subEventCallbacksMap = new ConcurrentHashMap<String, WeakReference<ICallback<Intent>>>();
                callbacksMap.put(eventSubType, subEventCallbacksMap);
            }
        }
        // call the callback first so they will handle the entire state of the event
        notifyInitialState(eventSubType, aCallback);
        subEventCallbacksMap.put(aRegistrationTag, new WeakReference<ICallback<Intent>>(aCallback));

        return true;
    }

    /**
     * Unregisters an already registered callback for the given event subtype.
     *
     * @param eventSubType        The subtype of the event in which the specific registration tag will be removed from.
     * @param aRegistrationTag    The registration tag to remove from the event subtype.
     * @return true if and only if the given event type succeeded. false if the event type was an invalid sub type of this event or if the given tag was not found within the given event.
     */
    public final boolean unregisterCallback(final GenericEventType eventSubType, final String aRegistrationTag) {
        logger.d("unregisterCallback()");
        if (!isCorrectSubtype(eventSubType))
            return false;

        Map<String, WeakReference<ICallback<Intent>>> subEventCallbacksMap = callbacksMap.get(eventSubType);
        if (null == subEventCallbacksMap)
            return false;

        if (subEventCallbacksMap.containsKey(aRegistrationTag)) {
            subEventCallbacksMap.remove(aRegistrationTag);
            return true;
        }

        return false;
    }

    private class IntentMessage {
        private Context context;
        private Intent intent;

        private IntentMessage(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
        }
    }
}
