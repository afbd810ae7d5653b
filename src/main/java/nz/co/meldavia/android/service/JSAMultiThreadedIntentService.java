package nz.co.meldavia.android.service;

/**
 * Intent-service variant: every constructor ends up with handler threads, and the service stops
 * itself once idle.
 */
public abstract class JSAMultiThreadedIntentService extends JSAMultiThreadedService {

    public JSAMultiThreadedIntentService(final String name) {
        this(name, 1);
    }

    public JSAMultiThreadedIntentService(final String name, final int maxThreadCount) {
        super(name, maxThreadCount);
    }

    public JSAMultiThreadedIntentService(final String name, final int maxThreadCount,
                                          final long handlerThreadTimeout) {
        super(name, maxThreadCount, ThreadType.HANDLER_THREAD, handlerThreadTimeout);
    }

    @Override
    protected String getThreadName() {
        return JSAMultiThreadedIntentService.class.getSimpleName() + " [" + getName() + "]";
    }

    /**
     * @return {@code true} once no intents are queued or running and no handler threads are parked, so the service
     * stops itself
     */
    @Override
    protected boolean onThreadEndStopSelf() {
        // Parked threads count as activity, so the service outlives its last intent until every
        // idle handler thread has timed out.
        return getQueuedIntentCount() == 0 && getRunningIntentCount() == 0 && getParkedHandlerThreadCount() == 0;
    }

}
