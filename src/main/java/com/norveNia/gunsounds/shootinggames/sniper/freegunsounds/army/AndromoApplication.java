/*
 * Application subclass that installs MultiDex before anything else runs. In onCreate it stores the
 * resources and application context in static fields, which getAppContext reads. It then creates
 * the InfoHelper and AdManager singletons, starts Flurry analytics with a new FlurryExecutor, and
 * calls AppInitializer.init. The static fields stay null until onCreate has run, so helpers must
 * not read them earlier.
 */
package com.norveNia.gunsounds.shootinggames.sniper.freegunsounds.army;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.flurry.android.FlurryAgent;

public class AndromoApplication extends AirBopApplication
{
	private static Context appContext;
	private static Resources resources;
	private com.squareup.a.a squareupHelper;

	/**
	 * The application context for helpers that have none of their own; null before onCreate.
	 */
	static Context getAppContext()
	{
		return appContext;
	}
	
	@Override
	protected void attachBaseContext(Context context)
	{
		super.attachBaseContext(context);
		// MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
		// loaded by the time startup code needs them.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		squareupHelper = com.squareup.a.a.a;
		
		AndromoApplication.resources = getResources();
		AndromoApplication.appContext = getApplicationContext();
		
		// Make sure the singletons are created at startup
		InfoHelper infoHelper = InfoHelper.Holder.INSTANCE;

		String flurryKey = "YOUR_FLURRY_API_KEY";
		FlurryAgent.setVersionName("5.0.10");
		FlurryAgent.Builder conf = new FlurryAgent.Builder();
		conf.b = false;
		conf.c = 2;
		FlurryExecutor pulseExe = new FlurryExecutor();
		FlurryAgent.Builder.a = pulseExe;
		FlurryAgent.init(FlurryAgent.Builder.a, conf.b, conf.c, conf.d, conf.e, conf.f, conf.g, conf.h,
				this, flurryKey);

		AppInitializer.init();

		AdManager adManager = AdManager.Holder.INSTANCE;
	}		
}
