/*
 * Defines a contract for background work and a helper that runs it. execute does the work with a
 * context, an optional bundle and a UI-thread handler, and handleException supplies the result
 * when execute throws. Helper runs a job directly with that fallback. AsynchronousBackgroundJob
 * holds a terminator that a runner installs before execution, so the job can signal its own end.
 * The two Simple bases take the class's simple name as the job name, use "bundle" as the bundle
 * key and return null on failure.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import nz.co.meldavia.android.util.JSALogUtil;

public interface JSABackgroundJob<T>
{
	static class Helper
	{
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler)
		{
			return Helper.execute(job, context, bundle, uiThreadHandler, true);
		}

		/**
		 * A null job is rejected at once. Any exception from execute is logged only when
		 * logException is true, and is then replaced by whatever handleException returns, so the
		 * caller gets a value and never the exception.
		 */
		public static <T> T execute(JSABackgroundJob<T> job, Context context, Bundle bundle, Handler uiThreadHandler, boolean logException)
		{
			if(job == null)
				throw new IllegalArgumentException("job cannot be null");

			T returnValue;
			try
			{
				returnValue = job.execute(context, bundle, uiThreadHandler);
			}
			catch(Exception exception)
			{
				if(logException)
				{
					JSALogUtil.e(new StringBuilder("error handling background job [").append(job.getName()).append("]").toString(),
							exception, JSABackgroundJob.class, job.getClass());
				}
				returnValue = job.handleException(context, bundle, exception, uiThreadHandler);
			}

			return returnValue;
		}
	}

	public String getName();

	public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception;

	/**
	 * Key under which runners store and read the job's bundle as an intent extra; the intent
	 * service skips the lookup when this is null.
	 */
	public String getBundleName();

	public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler);

	public abstract static class AsynchronousBackgroundJob<T> implements JSABackgroundJob<T>
	{
		protected JobTerminator mJobTerminator;

		public void setJobTerminator(JobTerminator jobTerminator)
		{
			mJobTerminator = jobTerminator;
		}

		public JobTerminator getJobTerminator()
		{
			return mJobTerminator;
		}

		public static interface JobTerminator
		{
			public void terminate();
		}
	}

	public abstract static class SimpleAsynchronousBackgroundJob<T> extends AsynchronousBackgroundJob<T>
	{
		@Override
		public String getName()
		{
			return getClass().getSimpleName();
		}

		@Override
		public String getBundleName()
		{
			return "bundle";
		}

		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler)
		{
			// Relies on a runner having called setJobTerminator before execution, so that a
			// failure ends the job through that runner.
			getJobTerminator().terminate();
			return null;
		}
	}

	public abstract static class SimpleBackgroundJob<T> implements JSABackgroundJob<T>
	{
		@Override
		public String getName()
		{
			return getClass().getSimpleName();
		}

		@Override
		public String getBundleName()
		{
			return "bundle";
		}

		@Override
		public T handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler)
		{
			return null;
		}
	}
}
