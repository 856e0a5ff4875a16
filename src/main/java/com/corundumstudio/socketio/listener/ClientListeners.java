/*
 * Registration contract for client handlers: event listeners with one or several payload classes,
 * connect and disconnect listeners, and bulk registration from a listener object, optionally
 * through a given class.
 */
package com.corundumstudio.socketio.listener;

public interface ClientListeners {


    <T> void addEventListener(String eventName, Class<T> eventClass,
                              DataListener<T> listener);

    void addMultiTypeEventListener(String eventName, MultiTypeEventListener listener,
                                   Class<?>... eventClass);

    void addDisconnectListener(DisconnectListener listener);

    void addConnectListener(ConnectListener listener);

    void addListeners(Object listeners);

    void addListeners(Object listeners, Class listenersClass);


}
