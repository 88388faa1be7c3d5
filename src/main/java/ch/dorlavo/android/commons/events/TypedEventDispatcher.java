package ch.dorlavo.android.commons.events;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Basic event dispatcher for simple events.
 * Events are not communicated by strings, but by different classes implementing the EventListener.
 * The (optional) use of string tags in addition is also possible.
 */
public class TypedEventDispatcher {

    /**
     * Created lazily on the first getInstance call and shared by every later caller.
     */
    private static TypedEventDispatcher instance = null;

    /**
     * Untagged listeners get every dispatch, whatever its name. Adding one twice means it receives
     * each event twice.
     */
    private List<EventListener<?>> listeners = new ArrayList<>();
    /**
     * Tagged listeners get only dispatches whose name matches. A listener registered both here and
     * untagged receives a matching event twice.
     */
    private Map<String, List<EventListener<?>>> listenersByName = new HashMap<>();

    public static TypedEventDispatcher getInstance() {
        if(instance == null) {
            instance = new TypedEventDispatcher();
        }
        return instance;
    }

    private TypedEventDispatcher() {
    }

    public void addListener(EventListener<?> listener) {
        listeners.add(listener);
    }

    /**
     * Null or empty names fall back to untagged registration. Per name, a listener is stored at
     * most once.
     */
    public void addListener(EventListener<?> listener, String... names) {
        if(names == null || names.length == 0) {
            addListener(listener);
        }
        else {
            for(String name : names) {
                List<EventListener<?>> list = listenersByName.get(name);
                if(list == null) {
                    list = new ArrayList<>();
                }
                if(!list.contains(listener)) {
                    list.add(listener);
                    // Putting the list back only matters when it was just created; existing lists
                    // are modified in place.
                    listenersByName.put(name, list);
                }
            }
        }
    }

    public void removeListener(EventListener<?> listener) {
        listeners.remove(listener);
    }

    /**
     * Without names this removes only the untagged registration, and tagged ones stay. Emptied
     * name lists stay in the map.
     */
    public void removeListener(EventListener<?> listener, String... names) {
        if(names == null || names.length == 0) {
            removeListener(listener);
        }
        else {
            for(String name : names) {
                List<EventListener<?>> list = listenersByName.get(name);
                if(list != null) {
                    list.remove(listener);
                    listenersByName.put(name, list);
                }
            }
        }
    }

    /**
     * Dispatch
     * @param name any optional name that event listeners may apply to
     * @param content any content that is relevant to the event. This will be cast to the
     *                event class, so make sure class extends object, not only an interface.
     */
    public void dispatch(String name, Object content) {
        // dispatch to all
        for(EventListener<?> listener : listeners) {
            // Null content reaches every listener. Otherwise only listeners whose type argument is
            // the content's class or a supertype of it receive the event.
            if(content == null || listener.getEventClass().isAssignableFrom(content.getClass())) {
                listener.dispatch(name, content);
            }
        }

        // dispatch by name to specific listeners, if given
        List<EventListener<?>> list = listenersByName.get(name);
        // An unregistered name yields no list, so only untagged listeners are reached.
        if(list != null) {
            for(EventListener<?> listener : list) {
                if(content == null || listener.getEventClass().isAssignableFrom(content.getClass())) {
                    listener.dispatch(name, content);
                }
            }
        }

    }

    /**
     * Subclasses must directly extend this class with a concrete class argument, e.g. new
     * EventListener<String>() {}. Otherwise the casts in getEventClass throw ClassCastException.
     */
    public abstract static class EventListener<T> {

        protected Class<?> getEventClass() {
            ParameterizedType superclass = (ParameterizedType) getClass().getGenericSuperclass();
            // For a subclass of EventListener<String>, this returns String.class.
            return (Class<?>) superclass.getActualTypeArguments()[0]; // sets real type of T
        }

        private Event<T> createEvent(String name, Object content) {
            return new Event<>(name, (T) getEventClass().cast(content));
        }

        protected void dispatch(String name, Object content) {
            // The dispatcher already filters by type, so this only throws when called with
            // unchecked content.
            if(content != null && !getEventClass().isAssignableFrom(content.getClass())) {
                throw new IllegalArgumentException();
            }
            onEvent(createEvent(name, content));
        }

        public abstract void onEvent(Event<T> evt);
    }

    /**
     * Carries the name the event was dispatched with, which may be null, together with its
     * content.
     */
    public static class Event<T> {

        protected String name;
        protected T content;

        protected Event(String name, T content) {
            this.name = name;
            this.content = content;
        }

        public String getName() {
            return name;
        }

        public T getContent() {
            return content;
        }
    }
}
