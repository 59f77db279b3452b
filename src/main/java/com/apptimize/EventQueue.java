/*
 * Buffers outgoing JSON messages and sends them over a socket session, and routes each message the
 * server pushes back to the session store, a message handler or the resource loader by its type
 * string. The connection is opened only while the queue is not stopped, not disabled and not
 * paused; paused starts true, so nothing connects until setPaused(false) is called. Messages built
 * through submit wait in a ten-slot buffer until the server sends the message type that sets the
 * uploading flag, which flushes the buffer. Other senders skip the buffer and go straight to the
 * transport. The constructor hands listener objects bound to this queue to the transport and the
 * session store, so calls come back in from those listeners.
 */
package com.apptimize;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventQueue
{
    static final String TAG;
    /**
     * Each early return after a handled case in this class is taken only while this is zero. A
     * nonzero value lets control fall through to later checks and ends the send loops after their
     * first element.
     */
    public static int guard;
    /**
     * Shared table, filled once by the static block, whose fixed indexes supply the JSON keys,
     * message type names and log texts used below.
     */
    private static final String[] strings;
    
    // Decodes the obfuscated string table.
    static {
        final String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        final String[] decoded = new String[encoded.length];
        // Each character is XORed with a key picked by its position modulo 5. For example,
        // positions 0 and 5 use 127, and positions 1 and 6 use 46.
        for (int index = 0; index < encoded.length; index++) {
            final char[] charArray = encoded[index].toCharArray();
            for (int position = 0; position < charArray.length; position++) {
                final int c;
                switch (position % 5) {
                    case 0: {
                        c = 127;
                        break;
                    }
                    case 1: {
                        c = 46;
                        break;
                    }
                    case 2: {
                        c = 74;
                        break;
                    }
                    case 3: {
                        c = 45;
                        break;
                    }
                    default: {
                        c = 23;
                        break;
                    }
                }
                charArray[position] = (char)(charArray[position] ^ c);
            }
            // Interning lets equal table entries share one String instance.
            decoded[index] = new String(charArray).intern();
        }
        strings = decoded;
        // Set after the table is built; holds the simple class name, "EventQueue", used as the log
        // tag.
        TAG = EventQueue.class.getSimpleName();
    }
    
    final String sdkKey;
    final String userId;
    final String environment;
    final SocketSession transport;
    private final SessionStore session;
    private final ResourceLoader dispatcher;
    SettingsProvider callback;
    /**
     * Holds up to 10 messages queued by submit before uploading starts; drainQueue empties it once
     * the server signals the start.
     */
    private final BoundedQueue<JSONObject> pendingEvents;
    MessageHandler handler;
    /**
     * False until the server's upload-start message arrives. Once true, submit sends messages
     * directly instead of buffering them.
     */
    private boolean uploading;
    private boolean paused;
    private boolean disabled;
    /**
     * Set only by stop and never cleared here, so a stopped queue never reconnects.
     */
    private boolean stopped;
    
    /**
     * The transport listener is created before session, dispatcher, callback and disabled are
     * assigned, while the session listener is added only after every field is set.
     */
    public EventQueue(final String sdkKey, final String userId, final String environment, final String address, final StatusListener statusListener, final SessionStore session, final ResourceLoader dispatcher, final SettingsProvider callback, final boolean disabled) {
        this.pendingEvents = new BoundedQueue<>(10);
        this.uploading = false;
        this.paused = true;
        this.stopped = false;
        this.sdkKey = sdkKey;
        this.userId = userId;
        this.environment = environment;
        this.transport = new SocketSession(address, statusListener, new TransportListener(this), callback);
        this.session = session;
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.disabled = disabled;
        this.session.addListener(new SessionListener(this));
        if (EventQueue.guard != 0) {
            AbstractTask.active = !AbstractTask.active;
        }
    }
    
    /**
     * Public entry that opens the connection under the same three-flag check as flushLocked; when
     * any flag blocks it, it does nothing.
     */
    public synchronized void tryFlush() {
        if (this.stopped) {
            return;
        }
        if (this.disabled) {
            return;
        }
        if (this.paused) {
            return;
        }
        this.transport.connect();
    }
    
    /**
     * Synchronized so a write made during message handling is seen by submit, which may run on
     * another thread.
     */
    private synchronized void setUploading(final boolean uploading) {
        this.uploading = uploading;
    }
    
    private synchronized boolean getUploading() {
        return this.uploading;
    }
    
    /**
     * Gives the registrar a listener bound to this queue, which lets outside lifecycle events
     * reach it.
     */
    public void register(final Registrar registrar) {
        registrar.addListener(new LifecycleListener(this));
    }
    
    public void setHandler(final MessageHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Pausing closes the transport at once. Unpausing tries to connect through flushLocked, which
     * still respects stopped and disabled, so setPaused(false) while disabled leaves the socket
     * closed.
     */
    synchronized void setPaused(final boolean paused) {
        this.paused = paused;
        if (paused) {
            this.dispatch();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        this.flushLocked();
    }
    
    /**
     * Returns early when the value is unchanged, so repeated calls neither close nor reconnect the
     * transport.
     */
    public synchronized void setDisabled(final boolean disabled) {
        if (this.disabled == disabled) {
            return;
        }
        this.disabled = disabled;
        if (disabled) {
            this.dispatch();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        this.flushLocked();
    }
    
    /**
     * Marks the queue stopped before closing, so no later tryFlush, setPaused or setDisabled can
     * reopen the connection.
     */
    public synchronized void stop() {
        this.stopped = true;
        this.dispatch();
    }
    
    private void dispatch() {
        this.transport.close();
    }
    
    private synchronized void flushLocked() {
        if (this.stopped) {
            return;
        }
        if (this.disabled) {
            return;
        }
        if (this.paused) {
            return;
        }
        this.transport.connect();
    }
    
    // Routes a message from the server by its type.
    public void handleMessage(final JSONObject jsonObject, final SettingsProvider tracker) {
        // The type string picks which branch below handles the message. While guard is zero, only
        // the first matching branch runs.
        final String optString = jsonObject.optString(EventQueue.strings[52]);
        if (optString == null) {
            Logger.error(EventQueue.TAG, EventQueue.strings[38]);
            this.transport.reset();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        // Reloads the session, then calls handleFinish only when a handler is set; a missing
        // handler skips the finish without a warning.
        if (optString.equals(EventQueue.strings[66])) {
            this.session.reload();
            if (this.handler == null) {
                return;
            }
            this.handler.handleFinish();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[58])) {
            this.logEvent(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[64])) {
            // notImplemented always throws UnsupportedOperationException, so this type propagates
            // out of handleMessage to its caller.
            this.notImplemented(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[47])) {
            this.refresh();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        // This type is accepted and ignored; it does not reach the reset at the end.
        if (optString.equals(EventQueue.strings[65])) {
            return;
        }
        if (optString.equals(EventQueue.strings[46])) {
            this.dispatcher.requestUpdate();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[63])) {
            // With no handler, this and each similar branch below log a warning and, while guard
            // is zero, return before the handler is called.
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[44]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            this.handler.handleClear(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[36])) {
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[43]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            this.handler.handleAdd(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[61])) {
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[62]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            this.handler.handleSync(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[49])) {
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[68]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            this.handler.handleUpdate(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[67])) {
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[39]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            // A reset is always followed by handleFinish, as in the reload branch above.
            this.handler.handleReset(jsonObject);
            this.handler.handleFinish();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[56])) {
            // The flag is set before the buffer drains, so any submit that runs after it sends
            // directly instead of buffering.
            this.setUploading(true);
            UploadMonitor.started();
            this.drainQueue();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[59])) {
            if (this.handler == null) {
                Logger.warn(EventQueue.TAG, EventQueue.strings[35]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            this.handler.handleRemove(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        if (optString.equals(EventQueue.strings[40])) {
            try {
                // Parses the nested results object using the tracker, stores it in the session,
                // then reports its entries with a context built from the session's current values
                // and marked as coming from the socket. A parse failure logs and returns; a JSON
                // failure logs and, while guard is zero, returns.
                final EvalResult b = EvalResult.fromJson(jsonObject.getJSONObject(EventQueue.strings[55]), tracker);
                this.session.setResults(b);
                this.sendUpdates(b.getEntries(), new EvalContext(this.session.getUserId(), this.session.getDeviceId(), this.session.getAppVersion(), this.session.getAttributes(), this.session.getEnvironment(), this.session.getTimestamp(), UpdateOrigin.SOCKET, -1));
                return;
            }
            catch (ResultParseException ex) {
                Logger.error(EventQueue.TAG, EventQueue.strings[60], ex);
                return;
            }
            catch (JSONException ex) {
                Logger.error(EventQueue.TAG, EventQueue.strings[51], ex);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
        }
        if (optString.equals(EventQueue.strings[50])) {
            this.sendKeys();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        // A code of 8 stops the queue and logs a notice, adding the transport endpoint only when
        // it differs from the table entry at index 53. Any other code is logged at debug level and
        // the transport is reset.
        if (optString.equals(EventQueue.strings[37])) {
            // A code of 8 stops the queue for good.
            if (jsonObject.optInt(EventQueue.strings[42]) == 8) {
                this.stop();
                String suffix = "";
                if (!EventQueue.strings[53].equals(this.transport.getEndpoint())) {
                    suffix = EventQueue.strings[57] + this.transport.getEndpoint();
                }
                Logger.info(EventQueue.TAG, EventQueue.strings[45] + suffix + EventQueue.strings[48]);
                if (EventQueue.guard == 0) {
                    return;
                }
            }
            Logger.debug(EventQueue.TAG, EventQueue.strings[54] + jsonObject);
            this.transport.reset();
            if (EventQueue.guard == 0) {
                return;
            }
        }
        // Unrecognised types are logged and the transport is reset.
        Logger.debug(EventQueue.TAG, EventQueue.strings[41] + jsonObject);
        this.transport.reset();
    }
    
    /**
     * Reflects only the socket connection, not whether uploading has started.
     */
    public boolean isReady() {
        return this.transport.isConnected();
    }
    
    /**
     * Wraps the payload in an envelope with a fixed type value and the payload under its own key.
     * A JSON failure is logged rather than thrown, so the message is dropped.
     */
    public void sendMessage(final JSONObject jsonObject) {
        final JSONObject envelope = new JSONObject();
        try {
            envelope.put(EventQueue.strings[12], EventQueue.strings[11]);
            envelope.put(EventQueue.strings[13], jsonObject);
            this.transport.send(envelope);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[10], ex);
        }
    }
    
    /**
     * Sends at once when uploading, otherwise buffers. Both paths run under this object's lock,
     * like drainQueue.
     */
    public synchronized void submit(final JSONObject jsonObject) {
        if (this.getUploading()) {
            this.sendMessage(jsonObject);
            if (EventQueue.guard == 0) {
                return;
            }
        }
        this.pendingEvents.add(jsonObject);
    }
    
    /**
     * Sends every buffered message through the envelope path, in the order drain returns them.
     */
    private synchronized void drainQueue() {
        for (final JSONObject jsonObject : this.pendingEvents.drain()) {
            this.sendMessage(jsonObject);
            if (EventQueue.guard != 0) {
                break;
            }
        }
    }
    
    /**
     * Logs one string field of the server message. If that field is missing, getString throws and
     * an error is logged instead.
     */
    public void logEvent(final JSONObject jsonObject) {
        try {
            Logger.info(EventQueue.TAG, EventQueue.strings[25] + jsonObject.getString(EventQueue.strings[26]));
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[24], ex);
        }
    }
    
    private void notImplemented(final JSONObject jsonObject) {
        throw new UnsupportedOperationException(EventQueue.strings[18]);
    }
    
    private void refresh() {
        this.session.reload();
    }
    
    /**
     * Goes straight to sendMessage without the buffer, so it is sent even before uploading starts.
     * The map's entries become a nested JSON object.
     */
    public void sendEvent(final String name, final AttributeType eventType, final Map<String, Object> map) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[9], EventQueue.strings[6]);
            jsonObject.put(EventQueue.strings[7], name);
            jsonObject.put(EventQueue.strings[5], eventType.getKey());
            jsonObject.put(EventQueue.strings[8], new JSONObject(map));
            this.sendMessage(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[4]);
        }
    }
    
    /**
     * Goes through submit, so it is buffered until the server signals the upload start.
     */
    public void sendAttribute(final String name) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[17], EventQueue.strings[15]);
            jsonObject.put(EventQueue.strings[14], name);
            this.submit(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[16]);
        }
    }
    
    /**
     * Also buffered through submit; the trace call runs only when building the message did not
     * throw.
     */
    public void sendTimestamp(final long timestamp) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[23], EventQueue.strings[21]);
            jsonObject.put(EventQueue.strings[20], timestamp);
            this.submit(jsonObject);
            Checks.trace(EventQueue.strings[19]);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[22]);
        }
    }
    
    /**
     * Builds one UpdateEntry per serializer. While guard is zero, serializers whose timestamp is
     * null are skipped, so an empty list or all-null timestamps sends an empty array.
     */
    public void sendUpdates(final List<EventSerializer> list, final EvalContext evalContext) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[30], EventQueue.strings[29]);
            final JSONArray jsonArray = new JSONArray();
            for (final EventSerializer eventSerializer : list) {
                final Long timestamp = eventSerializer.getTimestamp();
                if (timestamp == null && EventQueue.guard == 0) {
                    continue;
                }
                jsonArray.put(new UpdateEntry(this, timestamp, eventSerializer, evalContext));
                if (EventQueue.guard != 0) {
                    break;
                }
            }
            jsonObject.put(EventQueue.strings[28], jsonArray);
            this.sendMessage(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[27]);
        }
    }
    
    /**
     * Sends the keys of every experiment the session selects with the all filter. It goes straight
     * to the transport, without the envelope that sendMessage adds.
     */
    public void sendKeys() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[3], EventQueue.strings[1]);
            final JSONArray jsonArray = new JSONArray();
            for (final String s : this.session.select(ExperimentFilter.all()).keySet()) {
                jsonArray.put(s);
                if (EventQueue.guard != 0) {
                    break;
                }
            }
            jsonObject.put(EventQueue.strings[2], jsonArray);
            this.transport.send(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[0]);
        }
    }
    
    /**
     * Flattens every list of registered variables into one array, pairing each variable with its
     * type and default value. Like sendKeys, it is sent to the transport without an envelope.
     */
    public void sendVariables() {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put(EventQueue.strings[34], EventQueue.strings[31]);
            final JSONArray jsonArray = new JSONArray();
            final Iterator<List<ApptimizeVar>> iterator = VarRegistry.getVariables().values().iterator();
            while (iterator.hasNext()) {
                final Iterator<ApptimizeVar> variables = iterator.next().iterator();
                while (variables.hasNext()) {
                    final ApptimizeVar apptimizeVar = variables.next();
                    final String type = VarAccessor.getType(apptimizeVar);
                    final Object defaultValue = VarAccessor.getDefaultValue(apptimizeVar);
                    jsonArray.put(new VariableEntry(this, apptimizeVar, type, defaultValue));
                    if (EventQueue.guard != 0) {
                        break;
                    }
                }
                if (EventQueue.guard != 0) {
                    break;
                }
            }
            jsonObject.put(EventQueue.strings[33], jsonArray);
            this.transport.send(jsonObject);
        }
        catch (JSONException ex) {
            Logger.error(EventQueue.TAG, EventQueue.strings[32]);
        }
    }
    
    // Lets the listener classes change the private uploading state.
    static void setUploading(final EventQueue eventQueue, final boolean uploading) {
        eventQueue.setUploading(uploading);
    }
}
