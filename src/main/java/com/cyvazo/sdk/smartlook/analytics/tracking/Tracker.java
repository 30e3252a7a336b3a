package com.cyvazo.sdk.smartlook.analytics.tracking;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.event.AnalyticsEvent;
import com.cyvazo.sdk.smartlook.analytics.event.CustomEvent;
import com.cyvazo.sdk.smartlook.analytics.event.ErrorEvent;
import com.cyvazo.sdk.smartlook.analytics.event.ScreenEvent;
import com.cyvazo.sdk.smartlook.analytics.event.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;
import com.cyvazo.sdk.smartlook.core.Identity;
import com.cyvazo.sdk.smartlook.recording.DataUploader;
import com.cyvazo.sdk.smartlook.session.model.DeviceMetadata;
import com.cyvazo.sdk.smartlook.session.model.EventBatch;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    // events will be cached once per this long
    private final static long flushIntervalMillis = TimeUnit.SECONDS.toMillis(20);

    private static JSONObject sessionProperties, userProperties;

    private static final List<AnalyticsEvent> pendingEvents = Collections.synchronizedList(new ArrayList<AnalyticsEvent>());

    private static HashMap<String, Long> eventTimestamps = new HashMap<>();

    private static ScheduledThreadPoolExecutor flushExecutor = null;

    private static boolean isWriteClosed = false;

    public static void trackTimestamp(@NonNull String eventName) {
        eventTimestamps.put(eventName, System.currentTimeMillis());
    }

    /**
     * Tracks put an event into the list without any additional parameters.
     *
     * @param eventName String holding the custom event name.
     */
    public static void trackEvent(@NonNull String eventName) {
        trackEventWithJson(eventName, null);
    }

    /**
     * Tracks put an event into the list with Bundle transformed as a JSONObject.
     *
     * @param eventName String holding the custom event name.
     * @param params    Bundle that will get converted to the JSONObject.
     */
    public static void trackEventWithBundle(@NonNull String eventName, Bundle params) {
        JSONObject eventProperties = Tracker.bundleToJson(params);
        trackEventWithJson(eventName, eventProperties);
    }

    public static void trackEventWithJson(@NonNull String eventName, JSONObject eventProperties) {

        new StringBuilder(" : Tracker : track : SessionHandler.isEventTrackingEnabled() : ").append(SessionManager.isAnalyticsAllowed());
        new StringBuilder(" : Tracker : track : isWriteClosed : ").append(isWriteClosed);

        // only proceed with record tracking as long as this is allowed
        if (!SessionManager.isAnalyticsAllowed() || isWriteClosed) {
            return;
        }

        Tracker.loadSessionProperties();
        Tracker.loadUserProperties();

        eventProperties = mergeJson(eventProperties, Tracker.sessionProperties, false);

        eventProperties = mergeJson(eventProperties, Tracker.userProperties, false);

        if (eventProperties != null) {
            eventProperties = Tracker.sanitizeJson(eventProperties);
        }

        // track the timestamp of the event
        Long timestamp = eventTimestamps.get(eventName);

        if (timestamp == null) {
            pendingEvents.add(new AnalyticsEvent(eventName, eventProperties));
        } else {
            pendingEvents.add(new AnalyticsEvent(eventName, eventProperties, timestamp));
        }

        // ensure the flushing will be performed anyway
        Tracker.scheduleFlush();
        // flush imminently if too many
        Tracker.flushIfFull();
    }

    /**
     * [Bundle] Updates the list of session properties with the values from bundle.
     */
    public static void updateSessionBundle(Bundle params) {
        if (params != null) {
            Tracker.updateSessionProperties(Tracker.bundleToJson(params));
        }
    }

    /**
     * Updates the list of session properties with the values from the JSONObject.
     */
    public static void updateSessionProperties(JSONObject properties) {
        if (properties != null) {
            properties = Tracker.sanitizeJson(properties);

            Tracker.loadSessionProperties();

            Tracker.sessionProperties = Tracker.mergeJson(Tracker.sessionProperties, properties, false);

            Tracker.saveSessionProperties();
        }
    }

    /**
     * [Bundle] Updates the list of user properties with the values from bundle.
     *
     * @param params Bundle that will get converted to the JSONObject.
     */
    public static void updateUserBundle(Bundle params) {
        if (params != null) {
            Tracker.updateUserProperties(Tracker.bundleToJson(params));
        }
    }

    /**
     * Updates the list of user properties with the values from JSONObject.
     * Values of already existing keys are preserved.
     *
     * @param properties The user properties.
     */
    public static void updateUserProperties(JSONObject properties) {
        if (properties != null) {
            properties = Tracker.sanitizeJson(properties);

            Tracker.loadUserProperties();

            Tracker.userProperties = Tracker.mergeJson(userProperties, properties, true);

            Tracker.saveUserProperties();
        }
    }

    public static void removeProperty(String propertyName) {
        Tracker.loadSessionProperties();
        Tracker.loadUserProperties();

        if (Tracker.sessionProperties != null) {
            Tracker.sessionProperties.remove(propertyName);
            Tracker.saveSessionProperties();
        }

        if (Tracker.userProperties != null) {
            Tracker.userProperties.remove(propertyName);
            Tracker.saveUserProperties();
        }
    }

    public static void clearTracking() {
        Tracker.sessionProperties = null;
        Tracker.userProperties = null;

        Identity.clearProperties();
    }

    public static void trackCustomEvent(@NonNull String eventName, JSONObject eventProperties) {
        // only proceed with tracking, if it is enabled
        if (!SessionManager.isAnalyticsAllowed() || isWriteClosed) {
            return;
        }

        if (eventProperties != null) {
            eventProperties = Tracker.sanitizeJson(eventProperties);
        }

        pendingEvents.add(new CustomEvent(eventName, eventProperties));
    }

    public static void trackErrorEvent(@NonNull String errorType, String errorMsg) {
        // only proceed with error tracking, if it is enabled
        if (!SessionManager.isAnalyticsAllowed() || isWriteClosed)
            return;

        DeviceMetadata metadata = new DeviceMetadata();
        JSONObject deviceMetadata = null;

        try {
            deviceMetadata = new JSONObject(new Gson().toJson(metadata));
            deviceMetadata.put("ErrorMessage", errorMsg);
        } catch (Exception ignored) {
        }

        if (deviceMetadata != null) {
            deviceMetadata = Tracker.sanitizeJson(deviceMetadata);
        }

        pendingEvents.add(new ErrorEvent(errorType, deviceMetadata));
    }

    public static void trackSelectorEvent(@NonNull String name, JSONObject params) {
        if (!SessionManager.isAnalyticsAllowed() || isWriteClosed) {
            return;
        }
        pendingEvents.add(new SelectorEvent(name, params));
    }

    public static void trackScreenEvent(String name, String activityId, String activityName) {
        if (!SessionManager.isAnalyticsAllowed() || isWriteClosed) {
            return;
        }
        pendingEvents.add(new ScreenEvent(name, activityId, activityName));
    }


    /**
     * Saves the pending events, merges them with the cached session events of the given frame
     * and returns the custom events among them.
     */
    public static ArrayList<AnalyticsEvent> collectAnalyticsFiles(String sessionId, int frameIndex) {
        // define the cached file and the analytics files subfolder
        String base_append_analytics = "/session/analytics/" + frameIndex + "/";

        ArrayList<AnalyticsEvent> customEvents = new ArrayList<>();

        synchronized (pendingEvents) {
            // take snapshot of the not yet recorded events from the memory
            ArrayList<AnalyticsEvent> events_to_clone = new ArrayList<>(pendingEvents);
            // clear the memory stack of not yet recored events
            pendingEvents.clear();

            // save the not yet recorded events to file
            Tracker.saveEventsFile("/analytics/", events_to_clone, sessionId);

            // extract all of the cached event files for this analytics directory
            ArrayList<AnalyticsEvent> cached_event_list = FileStorage.loadCachedAnalyticsEvents(sessionId, base_append_analytics);

            // delete the parent dir
            FileStorage.deleteRecursively(new File(FileStorage.getSessionPath(base_append_analytics, sessionId)));

            // add the not yet recorded events to the cached ones
            cached_event_list.addAll(events_to_clone);

            // look only for custom analytics to be recorded
            for (AnalyticsEvent event : cached_event_list) {
                if (event.isCustomEvent()) {
                    customEvents.add(event);
                }
            }
        }

        return customEvents;
    }

    /**
     * Flush events that have accumulated in the `pendingEvents` buffer.
     */
    public final static void flushPendingEvents() {

        // abort if no events
        if (pendingEvents.isEmpty()) {
            return;
        }

        ArrayList<AnalyticsEvent> eventsToFlush = null;
        // take a snapshot of the pending events
        synchronized (pendingEvents) {
            eventsToFlush = new ArrayList<>(pendingEvents);

            // clear the memory stack of not yet recored events
            pendingEvents.clear();
        }

        if (SessionManager.isRecordingAllowed()) {
            // save the content to files, needs to be recorded with the session
            String recordSessionSessionId = SessionManager.getSession("").getSessionName();
            saveEventsFile("/session/analytics/", eventsToFlush, recordSessionSessionId);
        }

        // save the content to files in the upload queue and return one of the internal files for the upload identification
        String internalSessionId = SessionManager.getSession("").getSessionName();
        String internal_storage_file = Tracker.saveEventsFile("/analytics/", eventsToFlush, internalSessionId);

        // upload right away if the session is active and event tracking is enabled
        if (SessionManager.hasCurrentRecording() && SessionManager.isAnalyticsAllowed()) {
            EventBatch eventBatch = new EventBatch(eventsToFlush);
            DataUploader.
                    uploadEventsBatch(internal_storage_file, null,
                            eventBatch, false, String.valueOf(SessionManager.getRecordCounter()));
        }
    }

    public final static void resetWriteClosed() {
        isWriteClosed = false;
    }

    public static void flushAndSend(boolean isClosing, boolean onBackground, String sessionId) {

        // abort any more writes from happening
        if (isClosing) {
            isWriteClosed = true;

            // stop the event storage flushing
            if (flushExecutor != null) {
                flushExecutor.shutdown();
                flushExecutor = null;
            }
        }

        ArrayList<AnalyticsEvent> eventsToFlush = null;
        synchronized (pendingEvents) {
            eventsToFlush = new ArrayList<>(pendingEvents);

            // clear the memory stack of not yet recorded events
            pendingEvents.clear();
        }

        if (!eventsToFlush.isEmpty()) {
            if (SessionManager.isRecordingAllowed()) {
                // save the content to files, needs to be recorded with the session
                saveEventsFile("/session/analytics/", eventsToFlush, sessionId);
            }

            // always save the content to files in the upload queue
            saveEventsFile("/analytics/", eventsToFlush, sessionId);
        }

        // extract the list of all the session files that are cached and upload them
        File[] dirs_frames = new File(FileStorage.getSessionPath("/analytics/",
                SessionManager.getSessionName())).listFiles();

        int dirs_frames_count = dirs_frames == null ? 0 : dirs_frames.length;
        for (int i = 0; i < dirs_frames_count; i++) {
            String frameDirName = "/analytics/" + dirs_frames[i].getName() + "/";

            ArrayList<AnalyticsEvent> cachedEventList = FileStorage.loadCachedAnalyticsEvents(SessionManager.getSessionName(), frameDirName);

            ArrayList<File> cachedEventsFiles = new ArrayList<>();
            Collections.addAll(cachedEventsFiles, dirs_frames[i].listFiles());

            // only when not in background and there are some cached events
            if ((!onBackground) && !cachedEventList.isEmpty()) {
                // parent directory of the cached files, passed on only when closing
                String parentFrameFilePath = FileStorage.getSessionPath(frameDirName, SessionManager.getSessionName());

                // log the cached events files
                for (File cachedFile : cachedEventsFiles) {
                    " : Tracker : cachedEventsFiles : ".concat(String.valueOf(cachedFile.getPath()));
                }

                // perform the analytics upload
                String frameId = dirs_frames[i].getName();
                if (SessionManager.hasRecordingFor(frameId) && SessionManager.isAnalyticsAllowed()) {
                    EventBatch eventBatch = new EventBatch(cachedEventList);

                    DataUploader.
                            uploadEventsBatch(isClosing ? parentFrameFilePath : null, cachedEventsFiles.toArray(new File[cachedEventsFiles.size()]),
                                    eventBatch, false, frameId);
                }
            }
        }
    }

    public final static void clearCachedEvents(String sessionId) {
        // clear the cached files for this sessionhandler from storage
        FileStorage.deletePath(FileStorage.getSessionPath("/analytics/", sessionId));
        FileStorage.deletePath(FileStorage.getSessionPath("/session/analytics/", sessionId));

        // clear the current buffer
        pendingEvents.clear();
    }

    // MARK: Helper methods

    private static void scheduleFlush() {
        if (flushExecutor != null) {
            return;
        }
        Runnable flushRunnable = new Runnable() {
            @Override
            public void run() {
                Tracker.flushPendingEvents();
            }
        };
        Tracker.flushExecutor = new ScheduledThreadPoolExecutor(2);
        Tracker.flushExecutor.scheduleAtFixedRate(flushRunnable, flushIntervalMillis, flushIntervalMillis, TimeUnit.MILLISECONDS);

    }

    private static void flushIfFull() {
        if (pendingEvents.size() > 100) {
            Tracker.flushPendingEvents();
        }
    }

    /**
     * Saves the events to a new file in the record counter directory and returns its path.
     */
    private static String saveEventsFile(@NonNull String baseAppend, ArrayList<AnalyticsEvent> eventList, String sessionId) {

        String session_dir_name = SessionManager.getSession(sessionId).getRecordCounter() + "/";

        String concat = baseAppend + session_dir_name;
        File parent = new File(FileStorage.getSessionPath(concat, SessionManager.getSession(sessionId).getSessionName()));
        " : saving analytics to : ".concat(String.valueOf(parent.getPath()));
        File[] files = parent.listFiles();

        // prepare the filename for the current storage file index
        int file_count = files == null ? 0 : files.length;

        // write the JSON data
        String current_file = FileStorage.getSessionPath(concat, SessionManager.getSession(sessionId).getSessionName()) + file_count + "_analytics_data";
        FileStorage.writeFile(new Gson().toJson(eventList), current_file);

        return current_file;
    }

    private static void loadSessionProperties() {
        if (Tracker.sessionProperties == null) {
            try {
                Tracker.sessionProperties = new JSONObject(Identity.getSessionProperties());
            } catch (Exception e) {
                " : JSONException : ".concat(String.valueOf(e.getMessage()));
            }
        }
    }

    private static void loadUserProperties() {
        if (Tracker.userProperties == null) {
            try {
                Tracker.userProperties = new JSONObject(Identity.getUserProperties());
            } catch (Exception e) {
                " : JSONException : ".concat(String.valueOf(e.getMessage()));
            }
        }
    }

    private static JSONObject bundleToJson(Bundle bundle) {
        JSONObject json;
        if (bundle != null) {
            json = new JSONObject();

            for (String key : bundle.keySet()) {
                try {
                    json.put(key,
                            Tracker.toJsonValue(bundle.get(key)));
                } catch (JSONException e) {
                }
            }
        } else {
            json = null;
        }
        return json;
    }

    /**
     * Returns a new JSONObject with values from the passed objects
     *
     * @param jsonA                   the main object
     * @param jsonB                   the object merged into the main one
     * @param preserveMainProperties  flag to preserve the values of the existing keys
     */
    private static JSONObject mergeJson(JSONObject jsonA, JSONObject jsonB, boolean preserveMainProperties) {
        JSONObject result;
        if (jsonA == null) {
            result = jsonB;
        } else if (jsonB == null) {
            result = jsonA;
        } else {
            result = new JSONObject();

            JSONObject[] sources = new JSONObject[]{jsonA, jsonB};
            int sourceCount = sources.length;
            for (int i = 0; i < sourceCount; i++) {
                JSONObject item = sources[i];
                Iterator<String> keys = item.keys();

                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        if (preserveMainProperties && result.has(key)) {
                            continue;
                        }
                        result.put(key, item.get(key));
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Method to filter out the JSONArray and JSONObject from the JSONObject.
     */
    private static JSONObject sanitizeJson(JSONObject json) {
        // iterate over a copy of the keys, as keys get removed on the way
        ArrayList<String> keyList = new ArrayList<>();
        Iterator<String> jsonKeys = json.keys();
        while (jsonKeys.hasNext()) {
            keyList.add(jsonKeys.next());
        }
        Iterator<String> keys = keyList.iterator();

        while (keys.hasNext()) {
            String key = keys.next();
            try {
                " : validateJsonObject : class : ".concat(String.valueOf(json.get(key).getClass().getName()));
                if (json.get(key).getClass().getName().equals(JSONObject.class.getName())
                        || json.get(key).getClass().getName().equals(JSONArray.class.getName())) {
                    json.remove(key);
                }
            } catch (JSONException e) {
            }
        }

        return json;
    }

    /**
     * Save the session properties to preferences.
     */
    private static void saveSessionProperties() {
        Identity.setSessionProperties(Tracker.sessionProperties.toString());
    }

    /**
     * Save the user properties to preferences.
     */
    private static void saveUserProperties() {
        Identity.setUserProperties(Tracker.userProperties.toString());
    }

    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        } else if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        } else if (value.equals(JSONObject.NULL)) {
            return value;
        }
        try {
            if (value instanceof Collection) {
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                return toJsonArray(value);
            } else if (value instanceof Map) {
                return new JSONObject((Map) value);
            } else if (value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Character
                    || value instanceof Double
                    || value instanceof Float
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Short
                    || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static JSONArray toJsonArray(Object array) throws JSONException {
        JSONArray result = new JSONArray();
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        }
        final int length = Array.getLength(array);
        for (int i = 0; i < length; ++i) {
            result.put(toJsonValue(Array.get(array, i)));
        }
        return result;
    }

}
