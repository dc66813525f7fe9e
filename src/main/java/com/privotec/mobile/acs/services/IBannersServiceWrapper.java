package com.privotec.mobile.acs.services;

/**
 * The game's banners, as the game services use them (bound to PSDKBannersServiceWrapper).
 */
public interface IBannersServiceWrapper {
    /**
     * Callers depend on this; DI.RootModule chooses the implementation.
     */
    void hide();
}
