/*
 * Hook run by both full-page overlays' finish, receiving its update flag.
 */
package com.i3.utils;

public interface FullPageViewCallback {
    void finish(boolean update);
}
