// Stand-in for the platform's navigation view of a connection (com.lanvebex.platform.model.itf.nav.INavBusConnection).
package com.lanvebex.platform.model.itf.nav;

public interface INavBusConnection extends INavBus {
    INavBusObject getFrom();

    INavBusObject getTo();
}
