/*
 * An Application base class that owns a model and a broadcast handler, and sets both up in
 * attachBaseContext, before onCreate runs. Subclasses supply the model through constructModel and
 * may override the hooks for the debug proxy, action bar overflow and initialiseApplication. Each
 * background model load carries a numbered id, and its listener's onLoadModelInto is true only
 * while that id equals mPermittedBackgroundModelLoadId. This lets registerActivityCreation cancel
 * a load by setting the field to -1, or supersede it with a new id. Broadcasts reaching the
 * handler are passed to receivers registered per action, and created activities are held weakly so
 * hasActivity can tell whether one of a class is still alive.
 */
package nz.co.meldavia.android.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.model.JSAModelBaseSerialize;
import nz.co.meldavia.android.util.JSAActionBarUtil;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSALogUtil;

// --------------------------------------------------------------------------------------------------------------------

public abstract class JSAApplication extends Application implements JSABroadcastReceiver {

// --------------------------------------------------------------------------------------------------------------------

	private static final boolean DEBUG = false;

// --------------------------------------------------------------------------------------------------------------------

	private JSABroadcastHandler mBroadcastHandler;

	/**
	 * Holds the receivers for each broadcast action in registration order. addBroadcastReceiver
	 * fills it and onReceiveBroadcast reads it.
	 */
	private final Map<String, List<JSABroadcastReceiver>> mBroadcastReceiverMap = new HashMap<String, List<JSABroadcastReceiver>>();

	private JSAModel mModel;
	/**
	 * Registered with the model in attachBaseContext. Its collected dispatched events are handed
	 * to resetPersistentData when a launch activity is created.
	 */
	private final JSAModel.SimpleEventDispatchListener mLaunchActivityEventDispatchListener = new JSAModel.SimpleEventDispatchListener();
	/**
	 * Holds the id of the only background load still allowed to apply; -1 permits none. It is
	 * volatile because the load listeners read it, possibly off the main thread.
	 */
	private volatile int mPermittedBackgroundModelLoadId = -1;
	/**
	 * Grows by one for each load, so every load gets a fresh id. The first load gets 0.
	 */
	private int mNextPermittedBackgroundModelLoadId = 0;

	/**
	 * Caches the debug-build flag. It stays null until isDebug first computes it.
	 */
	private Boolean mIsDebug;

	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the application.
	 */
	private final Handler mUiThreadHandler = new Handler();

	/**
	 * The activities reported through registerActivityCreation, weakly held.
	 */
	private final List<WeakReference<Activity>> mCreatedActivities = new ArrayList<WeakReference<Activity>>();

// --------------------------------------------------------------------------------------------------------------------

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// The handler is created before the model and the subclass hooks. This lets
		// initialiseApplication call addBroadcastReceiver and the other handler methods, which
		// throw while the handler is null.
		mBroadcastHandler = new JSABroadcastHandler(this, this);

		mModel = constructModel();
		// Everything below relies on a non-null model, including the blocks that synchronize on
		// mModel.
		if (mModel == null) {
			throw new IllegalStateException("model must not be null");
		}

		// The listener is registered before the first load starts, so events dispatched from then
		// on reach it.
		JSAModel.Trojan.registerEventDispatchListener(mModel, mLaunchActivityEventDispatchListener);

		if (isForceActionBarOverflow()) {
			JSAActionBarUtil.forceActionBarOverflow(base);
		}

		// Subclass setup in initialiseApplication runs only after the proxy properties are set and
		// the first load has started.
		initialiseDebugProxy();

		initialiseModel();
		initialiseApplication();

	}

// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void onTerminate() {
		// The handler is null only if attachBaseContext never ran.
		if (mBroadcastHandler != null) {
			mBroadcastHandler.stopHandling();
		}
		super.onTerminate();
	}

// --------------------------------------------------------------------------------------------------------------------

	@Override
	public Context getApplicationContext() {
		// This method never returns null; when the framework gives null, it falls back to this
		// application object.
		Context context = super.getApplicationContext();
		if (context == null) {
			context = this;
		}
		return context;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected abstract JSAModel constructModel();
	protected JSAModel getModel() {
		return mModel;
	}

// --------------------------------------------------------------------------------------------------------------------

	private void initialiseModel() {
		if (mModel == null) {
			throw new IllegalArgumentException();
		}

		// Each load takes a fresh id and becomes the only permitted one; the first call here uses
		// id 0.
		mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;

		JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void initialiseApplication() {

	}

// --------------------------------------------------------------------------------------------------------------------

	void registerActivityCreation(Activity activity, Intent intent) {
		// The intent is required because its action decides which branch runs below.
		if (intent == null) {
			throw new IllegalArgumentException();
		}
		mCreatedActivities.add(new WeakReference<Activity>(activity));

		// A launch activity is one whose intent action is ACTION_MAIN. Any other action, or no
		// action, falls through to the debug reload check.
		final boolean isLaunchActivity = intent.getAction() != null && intent.getAction().equals(Intent.ACTION_MAIN);
		// Because && short-circuits, the reload hook is consulted only in debug builds.
		final boolean reloadModel = isDebug()
									&&
			                        onDebugRegisterActivityCreationReloadModel(activity);

		// DO NOT dispatch model events within this block - ensure that no thread can interfere by acquiring the intrinsic lock
		if (isLaunchActivity) {
			synchronized (mModel) {
				// Ids start at 0, so -1 matches no listener, and every pending load's
				// onLoadModelInto now returns false before the data is reset.
				mPermittedBackgroundModelLoadId = -1;
				JSAModel.Trojan.resetPersistentData(mModel, mLaunchActivityEventDispatchListener.getDispatchedEvents());
			}
		} else if (reloadModel) {
			synchronized (mModel) {
				// Resets the data, then starts a new load under a fresh id, which also turns any
				// earlier listener's onLoadModelInto false. initialiseApplication then runs again
				// while the model lock is still held.
				JSAModel.Trojan.resetPersistentData(mModel);
				mPermittedBackgroundModelLoadId = mNextPermittedBackgroundModelLoadId++;
				JSAModel.Trojan.loadModelIntoBackground(mModel, new OnLoadModelIntoListener(mPermittedBackgroundModelLoadId));
				initialiseApplication();
			}
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	/**
	 * @return true while an activity of the class has been created and not yet destroyed
	 */
	public boolean hasActivity(Class<? extends Activity> cls) {
		// Entries whose activity was collected or destroyed are pruned during the scan, so dead
		// references do not pile up. Classes must match exactly, so a subclass of cls does not
		// count.
		for (Iterator<WeakReference<Activity>> iterator = mCreatedActivities.iterator(); iterator.hasNext();) {
			Activity activity = iterator.next().get();
			if (activity == null || activity.isDestroyed()) {
				iterator.remove();
			} else if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected boolean onDebugRegisterActivityCreationReloadModel(Activity activity) {
		// Consulted only in debug builds. Returning true reloads the model when a non-launch
		// activity is created.
		return false;
	}

// --------------------------------------------------------------------------------------------------------------------

	public boolean isDebug() {
		try {
			// Unboxing the null cache throws NullPointerException, which starts the lazy
			// computation below. Without a base context it answers false and leaves the cache
			// null, so a later call can try again.
			return mIsDebug;
		} catch (NullPointerException e) {
			if (getBaseContext() == null) {
				return false;
			}
			mIsDebug = JSAApplicationUtil.isDebugBuild(getBaseContext());
			return mIsDebug;
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	protected boolean isDebugProxy() {
		return false;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected String getDebugProxyHost() {
		return null;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected int getDebugProxyHostPort() {
		return 0;
	}

// --------------------------------------------------------------------------------------------------------------------

	private void initialiseDebugProxy() {
		// This writes process-wide system properties, but only in debug builds where a subclass
		// enables the proxy and names a host. The port is 0 unless overridden.
		if (isDebug() && isDebugProxy() && getDebugProxyHost() != null) {
			System.getProperties().put("proxySet", "true");
			System.getProperties().put("proxyHost", getDebugProxyHost());
			System.getProperties().put("proxyPort", Integer.toString(getDebugProxyHostPort()));
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	public Handler getUiThreadHandler() {
		return mUiThreadHandler;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected boolean isForceActionBarOverflow() {
		return false;
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void addBroadcastReceiver(String broadcastAction, Class<? extends JSABackgroundJobIntentService> cls) {
		// Wraps the service class in a receiver that starts that service whenever the action is
		// broadcast.
		addBroadcastReceiver(broadcastAction, new StartServiceBroadcastReceiver(cls));
	}

// --------------------------------------------------------------------------------------------------------------------

	protected synchronized void addBroadcastReceiver(String broadcastAction, JSABroadcastReceiver receiver) {
		// Synchronized on the application. It must run after attachBaseContext has created the
		// handler.
		if (mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}

		// Duplicates are kept: a receiver added twice for an action gets each broadcast twice. The
		// handler is given the action and started on every call.
		List<JSABroadcastReceiver> receiverList = mBroadcastReceiverMap.get(broadcastAction);
		if (receiverList == null) {
			receiverList = new ArrayList<JSABroadcastReceiver>();
		}
		receiverList.add(receiver);
		mBroadcastReceiverMap.put(broadcastAction, receiverList);

		mBroadcastHandler.addAction(broadcastAction);

		mBroadcastHandler.startHandling();
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void addBroadcastHandlerAction(String broadcastAction) {
		if (mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		mBroadcastHandler.addAction(broadcastAction);
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void removeBroadcastHandlerAction(String broadcastAction) {
		if (mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		mBroadcastHandler.removeAction(broadcastAction);
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void startHandlingBroadcastHandler() {
		if (mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		mBroadcastHandler.startHandling();
	}

// --------------------------------------------------------------------------------------------------------------------

	protected void stopHandlingBroadcastHandler() {
		if (mBroadcastHandler == null) {
			throw new IllegalStateException("broadcast handler not yet initialised in attachBaseContext");
		}
		mBroadcastHandler.stopHandling();
	}

// --------------------------------------------------------------------------------------------------------------------

	@Override
	public void onReceiveBroadcast(String broadcastAction, Intent intent) {
		// Actions added only through addBroadcastHandlerAction have no list here, so they are
		// ignored.
		final List<JSABroadcastReceiver> receiverList = mBroadcastReceiverMap.get(broadcastAction);
		if (receiverList == null || receiverList.size() == 0) {
			return;
		}
		for (JSABroadcastReceiver receiver : receiverList) {
			receiver.onReceiveBroadcast(broadcastAction, intent);
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	public static class Trojan {
		/**
		 * A static bridge that lets code outside this package reach the package-private
		 * registerActivityCreation.
		 */
		public static void registerActivityCreation(JSAApplication application, Activity activity, Intent intent) {
			application.registerActivityCreation(activity, intent);
		}
	}

// --------------------------------------------------------------------------------------------------------------------

	class OnLoadModelIntoListener implements JSAModelBaseSerialize.OnLoadModelIntoListener {

		/**
		 * The id this listener was created with, compared against the currently permitted id.
		 */
		private final int mLoadId;
		/**
		 * Property names reported through addDispatchedEvent. This listener only collects them.
		 */
		private final Set<String> mDispatchedEvents = new HashSet<String>();

		public OnLoadModelIntoListener(int loadId) {
			mLoadId = loadId;
		}

		@Override
		public void onLoadModelIntoComplete() {

		}

		@Override
		public void onLoadModelIntoException(Exception e, boolean fileExists) {
			// A missing model file counts as normal and is not logged. Only failures on an
			// existing file are reported.
			if (fileExists) {
				JSALogUtil.e("error loading model", e, JSAApplication.class, getClass());
			}
		}

		@Override
		public boolean onLoadModelInto() {
			// For example, once a second load takes id 1, the listener with id 0 returns false. A
			// reset to -1 turns every listener false.
			return mPermittedBackgroundModelLoadId == mLoadId;
		}

		@Override
		public void addDispatchedEvent(String propertyName) {
			mDispatchedEvents.add(propertyName);
		}

		@Override
		public Set<String> getDispatchedEvents() {
			return mDispatchedEvents;
		}

	}

// --------------------------------------------------------------------------------------------------------------------

	/**
	 * Simple {@link JSABroadcastReceiver} that starts a background job intent service upon receiving a broadcast.
	 */
	protected class StartServiceBroadcastReceiver implements JSABroadcastReceiver {

		private final Class<? extends JSABackgroundJobIntentService> mCls;

		public StartServiceBroadcastReceiver(Class<? extends JSABackgroundJobIntentService> cls) {
			mCls = cls;
		}

		@Override
		public void onReceiveBroadcast(String broadcast, Intent intent) {
			// Starts the service with the application context and the UI handler. The broadcast
			// action and intent are not used.
			JSABackgroundJobIntentService.startService(getApplicationContext(), mCls, getUiThreadHandler());
		}

	}

// --------------------------------------------------------------------------------------------------------------------

}

// --------------------------------------------------------------------------------------------------------------------
