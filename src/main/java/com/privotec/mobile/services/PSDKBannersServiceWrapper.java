/*
 * Exposes the publishing SDK's banner service to the app through IBannersServiceWrapper, and
 * reports the screen density of the game activity. Each banner method looks up
 * ServiceManager.instance() and its Banners service on every call, so it reflects what the SDK
 * holds at that moment. When either lookup returns null, the method does nothing and returns 0 or
 * false. init must be called before getDensity, which reads the static activity.
 */
package com.privotec.mobile.services;

import android.util.DisplayMetrics;

import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.services.Banners;

import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class PSDKBannersServiceWrapper implements IBannersServiceWrapper {

    /**
     * Static, so the activity set by init is shared by every instance; public, so other code can
     * read it directly.
     */
    public static Cocos2dxActivity mMainActivity = null;

    /**
     * Returns 0 when the SDK manager or its banner service is not available, otherwise whatever
     * height the banner service reports.
     */
    public float getAdHeight() {

        float retval = 0;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.getAdHeight();
            }
        }

        return retval;
    }

    /**
     * Density is the display scale relative to a 160 dpi baseline, for example 2.0 on a 320 dpi
     * screen. Multiplying a dp size by it gives pixels.
     */
    public float getDensity() {
        final DisplayMetrics metrics = new DisplayMetrics();
        mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }

    /**
     * Does nothing when no SDK manager or banner service is available.
     */
    @Override
    public void hide() {

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                bannersService.hide();

            }
        }
    }

    public void init(Cocos2dxActivity mainActivity) {
        PSDKBannersServiceWrapper.mMainActivity = mainActivity;
    }

    public boolean isActive() {

        boolean retval = false;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.isActive();
            }
        }

        return retval;
    }

    public boolean isAlignedToTop() {

        boolean retval = false;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.isAlignedToTop();
            }
        }

        return retval;
    }

    public boolean isBlockingViewNeeded() {

        boolean retval = false;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.isBlockingViewNeeded();
            }
        }

        return retval;
    }

    /**
     * Sets the language on the SDK manager as a whole, not only on the banner service.
     */
    public void setLanguage(String lang) {
        ServiceManager.instance().setLanguage(lang);
    }

    public boolean shouldScaleScene() {

        boolean retval = false;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.shouldScaleScene();
            }
        }

        return retval;
    }

    /**
     * Returns false both when the service declines to show a banner and when no banner service
     * exists, so callers cannot tell these cases apart.
     */
    public boolean show() {

        boolean retval = false;

        ServiceManager sm = ServiceManager.instance();

        if (sm != null) {

            Banners bannersService = sm.getBanners();

            if (bannersService != null) {

                retval = bannersService.show();
            }
        }

        return retval;
    }
}
