/*
 * Holds one analytics event: when it was created, how far into the current session it happened,
 * its name, user properties copied from a JSON object into a map, and internal properties such as
 * the session's background flag. Subclasses call this constructor first and then set the protected
 * type, page, element, value and id fields to their own kind. toString reports the core fields.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEvent {
    /**
     * Marks the duration as not measured. Only the three-argument constructor replaces it.
     */
    private final static int UNSET_DURATION = -1;
    static final String CUSTOM_EVENT_TYPE = "custom";
    static final String SCREEN_EVENT_TYPE = "url";
    static final String ERROR_EVENT_TYPE = "error";
    static final String SELECTOR_EVENT_TYPE = "click";
    static final String INTERNAL_ERROR_EVENT_TYPE = "internal";
    static final String MOBILE_SOURCE_TYPE = "mobile";

    public long createdAt;
    public long time; // time represents the millis since the start of the session

    private String name;

    /**
     * Stays null when the constructor gets null props. Otherwise it holds a copy of each key whose
     * value JSONObject.get returned.
     */
    protected Map<String, Object> props;

    private Map<String, Object> internalProps;

    protected String type = CUSTOM_EVENT_TYPE;
    private long duration = UNSET_DURATION;
    private String sourceType = MOBILE_SOURCE_TYPE;
    protected String pageUrl = null;
    protected ArrayList<String> elements = new ArrayList<>();
    protected String value = null;
    protected String id;

    public AnalyticsEvent(String name, JSONObject props) {
        this.createdAt = System.currentTimeMillis();

        long sessionStart = SessionManager.getStart();
        // A start of zero means no session start is known, so the offset is pinned to 0 instead of
        // becoming the full epoch time.
        if (sessionStart == 0) {
            this.time = 0;
        } else {
            this.time = System.currentTimeMillis() - sessionStart;
        }

        this.name = name;


        // Ten random alphanumeric characters by default. Subclasses may overwrite it, as
        // SelectorEvent does when the input carries an id.
        this.id = FileStorage.randomAlphanumeric(10);


        if (props != null) {
            Iterator<String> keysIterator = props.keys();
            Map<String, Object> propsMap = new HashMap<>();
            String key;

            while(keysIterator.hasNext())
            {
                key = keysIterator.next();

                // A key whose value get rejects is skipped, so the map can hold fewer entries than
                // the JSON object.
                try {
                    propsMap.put(key, props.get(key));
                } catch (JSONException ignore) { }
            }

            this.props = propsMap;
        }

        Map<String, Object> internalProps = new HashMap<>();

        // The background flag is read once here, so it reflects the session state at the moment
        // the event was built.
        internalProps.put("isBackground", SessionManager.getSession("").isBackgroundSessionFlag());

        this.internalProps = internalProps;
    }

    public AnalyticsEvent(String name, JSONObject props, long sessionStart) {
        this(name, props);

        // Duration runs from the given session start to this event's creation. For example, a
        // start of 1000 and a createdAt of 4500 give 3500 ms.
        this.duration = this.createdAt - sessionStart;
    }

    public boolean isCustomEvent() {
        return this.type.equals(CUSTOM_EVENT_TYPE);
    }

    @Override
    public String toString() {
        return "Event{" +
                "createdAt=" + createdAt +
                ", time=" + time +
                ", name='" + name + '\'' +
                ", props=" + props +
                ", internalProps=" + internalProps +
                ", type='" + type + '\'' +
                ", duration=" + duration +
                '}';
    }
}
