package ch.dorlavo.speedtest2.ui.utils;

/**
 * Interface which has to be implemented in order to be able to handle Event dispatched over {@link EventHandler}.
 * Using {@see EventHandler} as a mediator, it is possible to react to various events decoupled between sender and
 * receiver.
 */
public interface EventHandlerListener {

    /**
     * Process event dispatched either by UI or from 'backend'.
     *
     * @param event
     */
    public void onEvent( EventHandler.Event event );

}
