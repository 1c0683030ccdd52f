// Stand-in for the platform's navigation element (com.lanvebex.platform.model.itf.nav.INavBus).
package com.lanvebex.platform.model.itf.nav;

public interface INavBus {
}
