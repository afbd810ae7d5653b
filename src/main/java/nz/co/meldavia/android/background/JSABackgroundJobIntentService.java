/*
 * Hosts one background job inside an awake intent service. For each intent, the bundle stored
 * under the job's bundle name is passed to the job along with the application context and a
 * handler. For ordinary jobs the superclass's handled-intent step runs as soon as onHandleIntent
 * returns. For asynchronous jobs that step is deferred until their terminator runs, whether the
 * job calls it or a failure does. The static start helpers build a throwaway instance only to
 * learn its concrete class and bundle key, then go through Context.startService.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import nz.co.meldavia.android.service.JSAAwakeIntentService;
import nz.co.meldavia.android.util.JSALogUtil;

public abstract class JSABackgroundJobIntentService extends JSAAwakeIntentService
{
	private final JSABackgroundJob<?> mJob;

	private final Handler mUIThreadHandler;

	public JSABackgroundJobIntentService(JSABackgroundJob<?> job)
	{
		super(job.getName(), job.getName());

		mUIThreadHandler = new Handler();
		mJob = job;
	}

	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis)
	{
		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis);

		mUIThreadHandler = new Handler();
		mJob = job;
	}

	public JSABackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount, long logFrequencyMillis,
			long handlerThreadTimeout)
	{
		super(job.getName(), job.getName(), maxThreadCount, logFrequencyMillis,
				handlerThreadTimeout);

		mUIThreadHandler = new Handler();
		mJob = job;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String bundleName = mJob.getBundleName();
		Bundle bundle = null;
		if(bundleName != null)
		{
			bundle = intent.getBundleExtra(bundleName);
		}

		final Context context = getApplicationContext();
		// Each intent gets a fresh terminator, created on this worker thread, so that later
		// termination is routed back to this thread.
		final JSABackgroundJob.AsynchronousBackgroundJob<?> asynchronousJob = (mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>)
				? (JSABackgroundJob.AsynchronousBackgroundJob<?>)mJob
				: null;
		try
		{
			if(asynchronousJob != null)
				asynchronousJob.setJobTerminator(new JobTerminator(intent));
	
			mJob.execute(context, bundle, mUIThreadHandler);
		}
		catch(Exception exception)
		{
			onHandleIntentException(exception);
			mJob.handleException(context, bundle, exception, mUIThreadHandler);

			// After a failure, an asynchronous job is ended here at once, because it may never
			// reach its own terminate call.
			if(asynchronousJob != null)
				asynchronousJob.getJobTerminator().terminate();
		}
	}

	protected void onHandleIntentException(Exception exception)
	{
		JSALogUtil.e(new StringBuilder("error handling background job [")
				.append(mJob.getName())
				.append("]")
				.toString(), exception, JSABackgroundJob.class, mJob.getClass());
	}

	/**
	 * Completion is deferred for asynchronous jobs and happens instead inside
	 * JobTerminator.terminate.
	 */
	@Override
	protected void onHandlerThreadIntentHandled(Looper looper, Intent intent)
	{
		if(!(mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>))
			super.onHandlerThreadIntentHandled(looper, intent);
	}

	/**
	 * Building the instance runs a constructor that creates a Handler, which needs a looper. Off a
	 * handler thread, the work is therefore posted to pendingIntentHandler. If that handler is
	 * null, the method throws IllegalStateException.
	 */
	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> cls,
			Handler pendingIntentHandler)
	{
		// the service instance is only created on a handler thread
		if(Thread.currentThread() instanceof HandlerThread)
		{
			startService(context, getServiceInstance(cls));
		}
		else
		{
			if(pendingIntentHandler != null)
			{
				pendingIntentHandler.post(new Runnable(){@Override public void run(){startService(context, getServiceInstance(cls));}});
			}
			else
			{
				throw new IllegalStateException("service must be started on a handler thread");
			}
		}
	}

	public static void startService(Context context, JSABackgroundJobIntentService handleService)
	{
		Intent intent = new Intent(context, handleService.getClass());
		context.startService(intent);
	}

	public static void startService(final Context context, final Class<? extends JSABackgroundJobIntentService> cls,
			final Bundle bundle, Handler pendingIntentHandler)
	{
		// the service instance is only created on a handler thread
		if(Thread.currentThread() instanceof HandlerThread)
		{
			startService(context, getServiceInstance(cls), bundle);
		}
		else
		{
			if(pendingIntentHandler != null)
			{
				pendingIntentHandler.post(new Runnable(){@Override public void run(){startService(context, getServiceInstance(cls), bundle);}});
			}
			else
			{
				throw new IllegalStateException("service must be started on a handler thread");
			}
		}
	}

	public static void startService(Context context, JSABackgroundJobIntentService handleService, Bundle bundle)
	{
		Intent intent = new Intent(context, handleService.getClass());
		// The extra is stored under the same key that onHandleIntent reads back, so a job whose
		// bundle name is null gets no bundle.
		intent.putExtra(handleService.mJob.getBundleName(), bundle);
		context.startService(intent);
	}

	public static boolean stopService(Context context, JSABackgroundJobIntentService handleService)
	{
		return context.stopService(new Intent(context, handleService.getClass()));
	}

	public static boolean stopService(Context context, Class<? extends JSABackgroundJobIntentService> cls)
	{
		return context.stopService(new Intent(context, cls));
	}

	/**
	 * Needs an accessible no-argument constructor on cls; reflection failures are rethrown as
	 * IllegalStateException.
	 */
	private static JSABackgroundJobIntentService getServiceInstance(Class<? extends JSABackgroundJobIntentService> cls)
	{
		try
		{
			return cls.newInstance();
		}
		catch(IllegalAccessException e)
		{
			throw new IllegalStateException("service cannot be instantiated");
		}
		catch(InstantiationException e)
		{
			throw new IllegalStateException("service cannot be instantiated");
		}
	}

	/**
	 * Completes one deferred intent exactly once, on the service thread that created it.
	 */
	protected class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator
	{
		protected final Intent mIntent;
		protected final Handler mServiceThreadHandler;
		protected final int mServiceThreadId;

		protected boolean mTerminated;

		protected JobTerminator(Intent intent)
		{
			mIntent = intent;
			mServiceThreadId = android.os.Process.myTid();
			mServiceThreadHandler = new Handler();
		}

		/**
		 * mTerminated stops a second completion. A call from any other thread is re-posted through
		 * mServiceThreadHandler, which was created on the service thread, so the completion step
		 * always runs there.
		 */
		@Override
		public synchronized void terminate()
		{
			if(mTerminated == false)
			{
				if(android.os.Process.myTid() != mServiceThreadId)
					mServiceThreadHandler.post(new Runnable(){@Override public void run(){terminate();}});
				else
				{
					// This cast holds only because the constructor and the re-post both place this
					// branch on the handler thread that handles intents.
					HandlerThread handlerThread = (HandlerThread)Thread.currentThread();
					JSABackgroundJobIntentService.super.onHandlerThreadIntentHandled(handlerThread.getLooper(), mIntent);
					mTerminated = true;
				}
			}
		}
	}
}
