/*
 * The payload posted on the event bus: a type, an int value, a time and an optional dashboard
 * item. The fields are final, so an event cannot change once built.
 */
package api.messages;

import app.model.DashboardModel;

/**
 * What the app posts on its event bus.
 */
public class MessageEvent {

    public enum EventType {ADMOB, UPDATE_NOTIFY, ENDED, INFOPLAY, ITEM_SELECTED, PREMIUM_VERSION, UPDATE_PLAYER}

    public final EventType type;
    public final int value;
    public final long time;
    public final DashboardModel dashboardModel;

    public MessageEvent(EventType type, int value, long time) {
        // Events built this way carry no dashboard item.
        this(type, value, time, null);
    }

    public MessageEvent(EventType type, int value, long time, DashboardModel dashboardModel) {
        this.type = type;
        this.value = value;
        this.time = time;
        this.dashboardModel = dashboardModel;
    }
}
