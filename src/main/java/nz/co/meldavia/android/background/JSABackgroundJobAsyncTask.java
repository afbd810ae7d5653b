/*
 * Runs one background job as an async task and returns the job's result. When execute throws, the
 * exception is logged and handleException's value is returned instead.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABackgroundJobAsyncTask<T> extends JSANamedAsyncTask<Bundle, Void, T>
{
	protected final Context mContext;
	protected final JSABackgroundJob<T> mJob;
	protected final Handler mUIThreadHandler;

	protected Bundle mBundle;

	/**
	 * The handler is bound to the looper of the thread calling the constructor, so construction
	 * needs a thread with a looper, usually the UI thread.
	 */
	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context, Bundle bundle)
	{
		if(job == null)
			throw new IllegalArgumentException(new StringBuilder(getClass().toString()).append(": job cannot be null").toString());

		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();

		mBundle = bundle;
		mJob = job;
	}

	public JSABackgroundJobAsyncTask(JSABackgroundJob<T> job, Context context)
	{
		if(job == null)
			throw new IllegalArgumentException(new StringBuilder(getClass().toString()).append(": job cannot be null").toString());

		mUIThreadHandler = new Handler();
		mContext = context.getApplicationContext();
		mJob = job;
	}

	@Override
	protected T doInBackground(Bundle... params)
	{
		// try to get the bundle from the method passed in first, then use the bundle passed to the constructor
		Bundle bundle = (params.length != 0) ? params[0] : null;
		// A non-null bundle passed to execute takes priority. Otherwise the constructor's bundle
		// is used, which stays null with the two-argument constructor.
		bundle = (bundle != null) ? bundle : mBundle;

		super.doInBackground(params);
		T returnValue;
		try
		{
			returnValue = mJob.execute(mContext, bundle, mUIThreadHandler);
		}
		catch(Exception exception)
		{
			onDoInBackgroundException(exception);
			returnValue = mJob.handleException(mContext, bundle, exception, mUIThreadHandler);
		}

		return returnValue;
	}

	/**
	 * Overridable hook that runs before handleException; by default it logs under the job's name.
	 */
	protected void onDoInBackgroundException(Exception exception)
	{
		JSALogUtil.e(new StringBuilder("error handling background job [").append(mJob.getName()).append("]").toString(),
				exception, JSABackgroundJob.class, mJob.getClass());
	}
}
