/*
 * Queues commands for the board and sends them one at a time. Other components send NEW_COMMAND
 * and EMPTY_QUEUE intents through LocalBroadcastManager. NEW_COMMAND appends a command to an
 * in-memory list, and EMPTY_QUEUE drops every queued command except led_management_off. Handling
 * the start intent registers both receivers and starts a runnable on handler. Every 500 ms that
 * runnable takes the head of the list and passes it to
 * NetworkCommunicationUtils.sendCommandOnThread, but it skips the send while
 * NetworkCommunicationUtils.waitingForMessageAnswer is true. The worker thread then loops until
 * onDestroy unregisters the receivers and sets stopRequested.
 */
package com.calrerio.smart_analysis.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calrerio.smart_analysis.utils.NetworkCommunicationUtils;
import com.calrerio.smart_analysis.utils.SmartLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MessageDispatcherService extends IntentService {

    /**
     * Created in the constructor with no looper argument, so it is bound to the looper of the
     * thread that constructs the service. The dispatch runnable therefore runs on that thread, not
     * on the onHandleIntent worker thread.
     */
    final Handler handler;
    private final String serviceTag = "MessageDispatcherService";
    /**
     * Volatile because onDestroy writes it on one thread while the loop in onHandleIntent and the
     * dispatch runnable read it on others.
     */
    private volatile boolean stopRequested = false;
    /**
     * Raw list of Command objects used as a FIFO: receivers append at the end and the dispatcher
     * removes index 0.
     */
    private ArrayList commandQueue = new ArrayList();
    private BroadcastReceiver commandReceiver;
    private BroadcastReceiver emptyQueueReceiver;
    private long pollIntervalMillis = 500;

    public MessageDispatcherService() {
        super("MessageDispatcherService");
        handler = new Handler();

        // Builds a Command from the three extras and appends it to the queue; a missing string
        // extra arrives as null and is stored as is.
        commandReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String newCommandCommandType = intent.getStringExtra("NEW_COMMAND_TYPE");
                String newCommandRequestor = intent.getStringExtra("NEW_COMMAND_REQUESTOR");
                HashMap params = (HashMap) intent.getSerializableExtra("NEW_COMMAND_PARAMS");

                Command c = new Command(newCommandCommandType, params, newCommandRequestor);
                commandQueue.add(c);
                SmartLog.d(serviceTag, "Received a new command (" + newCommandCommandType + ") from " + newCommandRequestor);
            }
        };

        // Walks the queue with an explicit iterator so items can be removed mid-walk without a
        // ConcurrentModificationException; for example, [a, led_management_off, b] becomes
        // [led_management_off].
        emptyQueueReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String emptyQueueRequestor = intent.getStringExtra("EMPTY_QUEUE_REQUESTOR");

                // Remove all the messages in the queue (except the led_management_off message type, which must always be sent)
                Iterator<Command> iter = commandQueue.iterator();
                while (iter.hasNext()) {
                    if (!iter.next().getCommand().equals("led_management_off"))
                        iter.remove();
                }
                SmartLog.d(serviceTag, "Received a request to empty the queue from " + emptyQueueRequestor);
            }
        };
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(commandReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(emptyQueueReceiver);
        // Ends the wait loop in onHandleIntent and stops the dispatch runnable from rescheduling
        // itself on its normal path.
        stopRequested = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by start intents and broadcasts.
        return null;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Receivers are registered here rather than in onCreate, so broadcasts sent before the
        // first start intent is handled are not queued.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(commandReceiver, new IntentFilter("NEW_COMMAND"));
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(emptyQueueReceiver, new IntentFilter("EMPTY_QUEUE"));

        Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends at most one command per tick, so three queued commands with the flag
                    // clear go out at about 0, 500 and 1000 ms.
                    if ((commandQueue.size() > 0) && (!NetworkCommunicationUtils.waitingForMessageAnswer)) {
                        Command c = ((Command) commandQueue.remove(0));
                        String cmd = c.getCommand();
                        HashMap params = c.getParams();
                        String requestor = c.getRequestor();
                        // The logged size is read after the removal, so it counts only the
                        // commands still waiting.
                        SmartLog.d(serviceTag, "Popping a message from the list and sending it to the board : " + c.getCommand() + " . Requestor is " + requestor + ". (queue size = " + commandQueue.size() + ")");

                        // Send the command to the board
                        NetworkCommunicationUtils.sendCommandOnThread(getApplicationContext(), cmd, params, null, requestor);
                    } else if (NetworkCommunicationUtils.waitingForMessageAnswer)
                        SmartLog.d(serviceTag, "waiting for an answer before sending the new message");
                    
                    if (!stopRequested) handler.postDelayed(this, pollIntervalMillis);
                } catch (Exception e) {
                    // Any exception is swallowed and polling resumes after the same interval,
                    // whatever stopRequested holds.
                    handler.postDelayed(this, pollIntervalMillis);
                }
            }
        };

        // A zero delay makes the first check run as soon as the handler's looper reaches it.
        handler.postDelayed(dispatch, 0);
        // IntentService stops itself once onHandleIntent returns with no more intents pending, so
        // this loop keeps the service and its receivers alive until stopRequested is set.
        while (!stopRequested) {
        }
    }

    /**
     * Plain holder for one queued request: the command type, its parameter map and the requestor
     * name that is logged and passed along when the command is sent.
     */
    class Command {
        private String command;
        private HashMap params;
        private String requestor;

        public Command(String cmd, HashMap<String, String> prms, String rqst) {
            command = cmd;
            params = prms;
            requestor = rqst;
        }

        public String getCommand() {
            return command;
        }

        public HashMap<String, String> getParams() {
            return params;
        }

        public String getRequestor() {
            return requestor;
        }

        public void setCommand(String cmd) {
            command = cmd;
        }

        public void setParams(HashMap<String, String> prms) {
            params = prms;
        }

        public void setRequestor(String rqst) {
            requestor = rqst;
        }
    }

}
