/*
 * Checks MPSMonitorProxy, which hands out one object per listener interface and passes each call
 * on to the listeners added for that interface, in the order they were added.
 */
package com.ralrano.listeners;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MPSMonitorProxyTest {

    @Test
    public void fansEachCallOutToTheListenersOfItsInterfaceOnly() {
        final List<String> calls = new ArrayList<String>();
        MPSMonitorProxy proxy = new MPSMonitorProxy(OnTaskRefreshListener.class, OnSingleTaskChangedListener.class);
        proxy.addListener(new OnTaskRefreshListener() {
            @Override
            public void onTaskRefresh() {
                calls.add("refresh-1");
            }
        });
        proxy.addListener(new OnTaskRefreshListener() {
            @Override
            public void onTaskRefresh() {
                calls.add("refresh-2");
            }
        });

        OnTaskRefreshListener refresh = proxy.getListener();
        refresh.onTaskRefresh();
        // No listener of this interface was added, so the call reaches nobody and adds nothing to
        // calls.
        OnSingleTaskChangedListener single = proxy.getListener();
        single.onSingleTaskChanged(null);
        assertEquals("[refresh-1, refresh-2]", calls.toString());

        // refresh was taken before the clear yet adds nothing after it, so each call reads the
        // current listener list.
        proxy.removeAllListeners();
        refresh.onTaskRefresh();
        assertEquals(2, calls.size());
    }
}
