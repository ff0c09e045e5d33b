// Stand-in for Paper's API (not the real server): base of all events.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() { return getClass().getSimpleName(); }
}
