// Stand-in for the platform's navigation view of an object (com.lanvebex.platform.model.itf.nav.INavBusObject).
package com.lanvebex.platform.model.itf.nav;

public interface INavBusObject extends INavBus {
}
