/*
 * Builds a click event from a JSON description of a touched view. It copies the id, screen class
 * and instance class into the base fields. It records three elements in order: the last path
 * segment of the selector name, the instance class and the screen class.
 */
package com.cyvazo.sdk.smartlook.analytics.event;

import com.cyvazo.sdk.smartlook.analytics.SessionManager;

import org.json.JSONObject;

public final class SelectorEvent extends AnalyticsEvent {
    public SelectorEvent(String name, JSONObject props) {
        super(name, null);

        this.type = SELECTOR_EVENT_TYPE;

        new StringBuilder("SelectorEvent : properties : ").append(props.toString());

        try {
            if (props.has("id")) {
                this.id = props.getString("id");
            }
            if (props.has("vc_class_name")) {
                this.pageUrl = props.getString("vc_class_name");
            }
            if (props.has("instance_class_name")) {
                this.value = props.getString("instance_class_name");
            }

            // split always returns at least one piece, so s[s.length-1] is the final segment. For
            // example, "root/list/button" yields "button". A missing key throws, and the catch
            // below leaves the elements as far as they got.
            String selectorName = props.getString("selector_name");

            String[] s = selectorName.split("/");

            elements.add(s[s.length-1]);
            elements.add(value);
            elements.add(pageUrl);

            this.value = props.getString("instance_class_name");
        } catch (Exception e) {
            new StringBuilder("SelectorEvent : exception : ").append(e);
        }

        // Overwrites the offset set by the base constructor with the current time minus the
        // session start.
        this.time = System.currentTimeMillis() - SessionManager.getStart();
    }
}
