/*
 * Records a tap on a view: its frame rectangle, selector name, activity and instance class names,
 * time, and an id from FileStorage.randomToken(10). SessionData shifts t by the recording start
 * and rescales view_frame in place, so these fields stay public and mutable.
 */
package com.cyvazo.sdk.smartlook.analytics.events;

import com.cyvazo.sdk.smartlook.analytics.capture.FileStorage;

public final class GestureEvent {
    public long t;
    public String id;
    public String instance_class_name;
    public String selector_name;
    /**
     * Every instance starts as a click, because no constructor parameter sets another type.
     */
    public String type = "click";
    public ScreenRect view_frame;
    public String vc_class_name;

    public GestureEvent(ScreenRect view_frame, String selector_name, String vc_class_name, String instance_class_name, long t) {
        this.view_frame = view_frame;
        this.selector_name = selector_name;
        this.vc_class_name = vc_class_name;
        this.instance_class_name = instance_class_name;
        this.t = t;
        this.id = FileStorage.randomToken(10);
    }

    @Override
    public final String toString() {
        return "Selector{view_frame=" + this.view_frame + ", selector_name='" + this.selector_name + '\'' + ", vc_class_name='" + this.vc_class_name + '\'' + ", instance_class_name='" + this.instance_class_name + '\'' + ", createdAt=" + this.t + '}';
    }
}
