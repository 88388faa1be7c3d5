package ch.dorlavo.speedtest2.ui.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A helper singleton class which dispatches named events to registered listeners.
 */
public class EventHandler {


    /**
     * Listeners in this list receive every event, whatever its name. The list can hold the same
     * listener more than once.
     */
    private List<EventHandlerListener> listeners;

    private Map<String, List<EventHandlerListener>> listenersByName;

    /**
     * The instance is created lazily on first access and shared by all callers.
     */
    private static EventHandler instance;

    public static EventHandler getInstance() {
        if (null == instance) {
            instance = new EventHandler();
        }
        return instance;
    }
    
    private EventHandler() {
        listeners = new ArrayList<EventHandlerListener>();
        listenersByName = new HashMap<String, List<EventHandlerListener>>();
    }

    /**
     * Adds given listener into the internal list. With such added listener all events are dispatched.
     *
     * @param listener
     */
    public void addListener( EventHandlerListener listener ) {
        listeners.add(listener);
    }

    /**
     * Adds given listener to the list of listeners to given events names.
     * If givent list of event names is null or with zero length, it is treated as service call
     * {@link #addListener(EventHandlerListener)} and gets all events dispatched.
     *
     * @param listener
     * @param eventNames
     */
    public void addListener( EventHandlerListener listener, String ...eventNames ) {
        if (null == eventNames || 0 == eventNames.length) {
            addListener(listener);
            return;
        }
        List<EventHandlerListener> list;
        for (String eventName : eventNames) {
            list = listenersByName.get(eventName);
            if (null == list) {
                list = new ArrayList<EventHandlerListener>();
            }
            if (!list.contains(listener)) {
                list.add(listener);
                listenersByName.put(eventName, list);
            }
        }
    }

    /**
     * Removes given listener from the internal list {@link #listeners}.
     *
     * @param listener
     */
    public void removeListener( EventHandlerListener listener ) {
        // List.remove removes only the first matching entry, so a listener added globally twice is
        // still registered after one call.
        listeners.remove(listener);
    }

    /**
     * Removes given listener from either specified list or all the list {@link #listeners}.
     * If given list of event names is <b>null</b> or <b>zero length</b>, it is treated as service call with default
     * function {@link #removeListener(EventHandlerListener)}
     *
     * @param listener
     * @param eventNames
     */
    public void removeListener( EventHandlerListener listener, String ...eventNames ) {
        if (null == eventNames || 0 == eventNames.length) {
            removeListener(listener);
            return;
        }

        List<EventHandlerListener> list;
        for (String eventName : eventNames) {
            list = listenersByName.get(eventName);
            if (null != list) {
                // The name stays in the map even when its list becomes empty.
                list.remove(listener);
                listenersByName.put(eventName, list);
            }
        }
    }

    /**
     * Dispatch Event on the instance.
     *
     * @param caller
     * @param eventName
     */
    public void dispatch( Object caller, String eventName ) {
        for (EventHandlerListener listener : listeners) {
            listener.onEvent(new Event(eventName, caller));
        }

        List<EventHandlerListener> list = listenersByName.get(eventName);
        if (null == list) {
            return;
        }
        for (EventHandlerListener listener : list) {
            listener.onEvent(new Event(eventName, caller));
        }
    }

    public static class Event {

        public static final String NO_EVENT_NAME = Event.class.getName() + ".no-event-name";

        protected String name;

        protected Object source;

        public Event(String s, Object o) {
            name = s;
            source = o;
        }

        /**
         * @return the name
         */
        public String getName() {
            return name;
        }

        /**
         * @return the source
         */
        public Object getSource() {
            return source;
        }
    }
}
