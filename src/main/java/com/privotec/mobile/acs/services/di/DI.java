package com.privotec.mobile.acs.services.di;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Singleton;
import com.privotec.mobile.acs.services.ApplicationService;
import com.privotec.mobile.acs.services.IBannersServiceWrapper;
import com.privotec.mobile.acs.services.billing.InAppPurchaseServiceBase;
import com.privotec.mobile.acs.services.billing.amazon.AmazonInAppPurchaseService;
import com.privotec.mobile.services.PSDKBannersServiceWrapper;

/**
 * The one Guice injector of the game's services. It is built from the application context, which
 * the Application hands over at process start (before any activity or receiver runs), so a
 * receiver woken in a cold process can use it too.
 */
public class DI
{
	private static Context appContext;
	private static Injector rootInjector;

	/**
	 * Called once per process by the Application; the injector is built from this context on first
	 * use.
	 */
	public static synchronized void init(Context context)
	{
		// An application being attached has no application context yet: it is that context.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The next getRootInjector builds a new injector from this context.
		rootInjector = null;
	}

	public static synchronized Injector getRootInjector()
	{
		// Synchronized, so concurrent first callers share one injector.
		if (rootInjector == null)
		{
			if (appContext == null)
			{
				throw new IllegalStateException("DI.init(Context) has not run");
			}
			// Built here, not in init, so the application does no Guice work while attaching.
			rootInjector = Guice.createInjector(new RootModule(appContext));
		}
		return rootInjector;
	}

	/**
	 * Binds what Guice cannot build just in time; every other service is a concrete @Singleton.
	 */
	static class RootModule extends AbstractModule
	{
		private final Context context;

		RootModule(Context context)
		{
			this.context = context;
		}

		@Override
		protected void configure()
		{
			// Services get the application context only, so singletons can outlive any activity.
			bind(ApplicationService.class).toInstance(new ApplicationService(context));
			bind(IBannersServiceWrapper.class).to(PSDKBannersServiceWrapper.class);
			// One purchase service (it keeps the current store user): the Amazon store's.
			bind(AmazonInAppPurchaseService.class).in(Singleton.class);
			// Callers of either type, as MainActivity asking for AmazonInAppPurchaseService, get
			// the same instance.
			bind(InAppPurchaseServiceBase.class).to(AmazonInAppPurchaseService.class);
		}
	}
}
