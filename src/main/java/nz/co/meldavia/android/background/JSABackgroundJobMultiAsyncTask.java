/*
 * Runs several background jobs at the same time from one async task, starting a new thread for
 * each job, and returns their results in job order. Each job gets a TaskInfo holding its bundle,
 * its index and the shared result list. Its thread writes execute's result, or handleException's
 * result on failure, into that index. doInBackground joins every thread before returning. A
 * handler thread ends only when its looper quits, which for an asynchronous job waits until its
 * terminator runs.
 */
package nz.co.meldavia.android.background;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.service.JSANamedAsyncTask;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class JSABackgroundJobMultiAsyncTask extends JSANamedAsyncTask<Void, Void, List<Object>>
{
	private final Context mContext;
	private final List<JSABackgroundJob<?>> mJobs;
	private final List<Bundle> mBundles;
	private final ThreadType mThreadType;
	private final Handler mUIThreadHandler;

	public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?> method, Context context)
	{
		// Single methods and arrays of methods both go through the list constructor below.
		this(new BackgroundJobMethod<?>[]{method}, context);
	}

	public JSABackgroundJobMultiAsyncTask(BackgroundJobMethod<?>[] methods, Context context)
	{
		this(JSAArrayUtil.toArrayList(methods), context);
	}

	public JSABackgroundJobMultiAsyncTask(List<BackgroundJobMethod<?>> methods, Context context)
	{
		// Each method is wrapped in a MethodBackgroundJob and given its own empty bundle, so the
		// jobs and bundles lists always have the same size.
		this(JSAArrayUtil.map(methods, new JSAArrayUtil.MapFunction<BackgroundJobMethod<?>, JSABackgroundJob<?>>()
			{
				@Override
				public JSABackgroundJob<?> map(BackgroundJobMethod<?> input)
				{
					return new MethodBackgroundJob(input);
				}
			}), context, JSAArrayUtil.generate(methods.size(), new JSAArrayUtil.GenerationFunction<Bundle>()
				{
					@Override
					public Bundle generate(int index)
					{
						return new Bundle();
					}
				}));
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle)
	{
		this(job, context, bundle, ThreadType.THREAD);
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?> job, Context context, Bundle bundle, ThreadType threadType)
	{
		this(JSAArrayUtil.toArrayList(new JSABackgroundJob[]{job}), context, JSAArrayUtil.toArrayList(new Bundle[]{bundle}), threadType);
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] backgroundJobBundles)
	{
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(backgroundJobBundles));
	}

	public JSABackgroundJobMultiAsyncTask(JSABackgroundJob<?>[] jobs, Context context, Bundle[] backgroundJobBundles, ThreadType threadType)
	{
		this(JSAArrayUtil.toArrayList(jobs), context, JSAArrayUtil.toArrayList(backgroundJobBundles), threadType);
	}

	public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles)
	{
		this(jobs, context, bundles, ThreadType.THREAD);
	}

	/**
	 * Jobs must be non-empty, bundles must match jobs one for one, and threadType must be given.
	 * For example, 3 jobs with 2 bundles throws IllegalArgumentException.
	 */
	public JSABackgroundJobMultiAsyncTask(List<JSABackgroundJob<?>> jobs, Context context, List<Bundle> bundles, ThreadType threadType)
	{
		if((jobs == null) || (jobs.size() == 0))
			throw new IllegalArgumentException(new StringBuilder(getClass().toString()).append(": jobs cannot be null or empty").toString());

		if((bundles == null) || (bundles.size() != jobs.size()))
			throw new IllegalArgumentException(new StringBuilder(getClass().toString())
					.append(": bundles cannot be null or different size to jobs").toString());

		if(threadType == null)
			throw new IllegalArgumentException("thread type cannot be null");

		mContext = context.getApplicationContext();
		mUIThreadHandler = new Handler();
		mThreadType = threadType;
		mBundles = bundles;
		mJobs = jobs;
	}

	@Override
	protected List<Object> doInBackground(Void... params)
	{
		// The list must already hold one slot per job before any thread starts, because each
		// thread calls set on its own index instead of adding.
		List<Object> resultList = JSAArrayUtil.add(new ArrayList<Object>(), null, 0, mJobs.size());
		List<Thread> threadList = new ArrayList<Thread>(mJobs.size());
		super.doInBackground(params);
		Thread thread;
		try
		{
			for(int index = 0; index < mJobs.size(); index++)
			{
				TaskInfo info = new TaskInfo();
				info.mContext = mContext;
				info.mUIThreadHandler = mUIThreadHandler;
				info.mResultList = resultList;
				info.mJob = mJobs.get(index);
				info.mJobBundle = mBundles.get(index);
				info.mJobIndex = index;

				thread = runThread(info);
				threadList.add(thread);
			}

			// For a handler thread, join returns only after its looper has quit. An interrupted
			// join is ignored, and the loop moves on to the next thread.
			for(Thread startedThread : threadList)
			{
				try
				{
					startedThread.join();
				}
				catch(InterruptedException exception)
				{
				}
			}
		}
		catch(Exception exception)
		{
			onDoInBackgroundException(exception);
		}

		return resultList;
	}

	protected void onDoInBackgroundException(Exception exception)
	{
		JSALogUtil.e("error handling background job", exception, JSABackgroundJob.class);
	}

	protected Thread runThread(TaskInfo info)
	{
		return (mThreadType == ThreadType.HANDLER_THREAD) ? runHandlerThread(info) : runPlainThread(info);
	}

	protected HandlerThread runHandlerThread(TaskInfo info)
	{
		HandlerThread thread = new HandlerThread(getThreadName(info.mJob));
		thread.start();

		// The TaskInfo goes as a message to the new thread's looper, so the job runs on that
		// thread and not on the task's thread.
		Handler handler = new ServiceHandler(thread.getLooper());
		Message msg = handler.obtainMessage(0, info);
		handler.sendMessage(msg);

		return thread;
	}

	protected Thread runPlainThread(final TaskInfo info)
	{
		Thread thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						executeTask(info);
					}
					catch(Exception exception)
					{
						// executeTask has already stored the handleException result before
						// rethrowing, so the exception is only logged here.
						JSALogUtil.e("error running plain thread", exception);
					}
				}
			});

		thread.start();

		return thread;
	}

	/**
	 * Shared by both thread types. The fallback result is recorded before the rethrow, so the slot
	 * is filled even when the caller treats the exception as fatal.
	 */
	protected static void executeTask(TaskInfo info) throws Exception
	{
		Object returnValue;
		try
		{
			returnValue = info.mJob.execute(info.mContext, info.mJobBundle, info.mUIThreadHandler);
			info.mResultList.set(info.mJobIndex, returnValue);
		}
		catch(Exception exception)
		{
			returnValue = info.mJob.handleException(info.mContext, info.mJobBundle, exception, info.mUIThreadHandler);
			info.mResultList.set(info.mJobIndex, returnValue);
			throw exception;
		}
	}

	protected static void onHandleHandlerThreadTask(TaskInfo info) throws Exception
	{
		final JSABackgroundJob.AsynchronousBackgroundJob<?> asynchronousJob = (info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>)
				? (JSABackgroundJob.AsynchronousBackgroundJob<?>)info.mJob
				: null;

		if(asynchronousJob != null)
			asynchronousJob.setJobTerminator(new JobTerminator(info));

		executeTask(info);
	}

	/**
	 * Ordinary jobs quit their looper straight away; asynchronous jobs keep it running until their
	 * terminator calls killHandlerThread.
	 */
	protected static void onHandlerThreadTaskHandled(Looper looper, TaskInfo info)
	{
		if(!(info.mJob instanceof JSABackgroundJob.AsynchronousBackgroundJob<?>))
			killHandlerThread(looper, info);
	}

	/**
	 * dispatchMessage runs the UI handler's handling synchronously on the current thread rather
	 * than queueing it. Quitting the looper then lets the thread end, which releases the join in
	 * doInBackground.
	 */
	protected static void killHandlerThread(Looper looper, TaskInfo info)
	{
		Message message = info.mUIThreadHandler.obtainMessage(0, info);
		info.mUIThreadHandler.dispatchMessage(message);

		looper.quit();
	}

	protected Context getContext()
	{
		return mContext;
	}

	protected String getThreadName(JSABackgroundJob<?> job)
	{
		return new StringBuilder("JSABackgroundJobMultiAsyncTask")
				.append(" [")
				.append(job.getName())
				.append("]")
				.toString();
	}

	protected static final class ServiceHandler extends Handler
	{
		public ServiceHandler(Looper looper)
		{
			super(looper);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Any exception, including one rethrown after handleException, quits the looper, for
			// asynchronous jobs as well.
			TaskInfo info = (TaskInfo)msg.obj;
			try
			{
				onHandleHandlerThreadTask(info);
				JSABackgroundJobMultiAsyncTask.onHandlerThreadTaskHandled(getLooper(), info);
			}
			catch(Exception exception)
			{
				killHandlerThread(getLooper(), info);
			}
		}
	}

	/**
	 * Created on the job's handler thread, so a terminate call from another thread is posted back
	 * to that thread's looper, where killHandlerThread can quit it.
	 */
	protected static final class JobTerminator implements JSABackgroundJob.AsynchronousBackgroundJob.JobTerminator
	{
		protected final Handler mServiceThreadHandler;
		protected final int mServiceThreadId;
		protected final TaskInfo mInfo;

		protected boolean mTerminated;

		protected JobTerminator(TaskInfo info)
		{
			mInfo = info;
			mServiceThreadId = android.os.Process.myTid();
			mServiceThreadHandler = new Handler();
		}

		@Override
		public void terminate()
		{
			if(mTerminated == false)
			{
				if(android.os.Process.myTid() != mServiceThreadId)
					mServiceThreadHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								terminate();
							}
						});
				else
				{
					HandlerThread handlerThread = (HandlerThread)Thread.currentThread();
					killHandlerThread(handlerThread.getLooper(), mInfo);
					mTerminated = true;
				}
			}
		}
	}

	/**
	 * Everything one job's thread needs; each job gets its own instance, but all of them share
	 * mResultList.
	 */
	protected static class TaskInfo
	{
		protected List<Object> mResultList;
		protected JSABackgroundJob<?> mJob;
		protected Handler mUIThreadHandler;
		protected Context mContext;
		protected Bundle mJobBundle;
		protected int mJobIndex;
	}

	/**
	 * Adapts a BackgroundJobMethod into a job; the context, bundle and handler are not passed to
	 * the method.
	 */
	public static class MethodBackgroundJob<T> extends JSABackgroundJob.SimpleBackgroundJob<T>
	{
		private final BackgroundJobMethod<T> mMethod;

		public MethodBackgroundJob(BackgroundJobMethod<T> method)
		{
			mMethod = method;
		}

		@Override
		public T execute(Context context, Bundle bundle, Handler uiThreadHandler) throws Exception
		{
			return mMethod.execute();
		}
	}

	public static interface BackgroundJobMethod<T>
	{
		/**
		 * Executes the job's logic<br>
		 * <br>
		 * @return
		 * 		T
		 * 		the job's result
		 */
		public T execute();
	}

	/**
	 * Constructors without a thread type use THREAD.
	 */
	public static enum ThreadType
	{
		/**
		 * Each job will run on a thread created using {@link android.os.HandlerThread}
		 */
		HANDLER_THREAD,

		/**
		 * Each job will run on a thread created using {@link java.lang.Thread}
		 */
		THREAD;
	}
}
