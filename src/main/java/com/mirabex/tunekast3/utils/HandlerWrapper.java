package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.axhive.utils.HandlerWithDelayInterface;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

/**
 * Runs Runnables on the handler's thread (the main looper when injected) for one owner. After
 * dispoce() nothing posted runs any more, so late callbacks can't reach a disposed owner. A closed
 * owner alone does not drop posts: sync callers (MirabexHttpUtils.getDataSync) wait for the posted
 * callback.
 */
public class HandlerWrapper implements HandlerWithDelayInterface {

	private final Handler handler;
	/**
	 * Volatile so a dispoce on another thread is seen by later posts and by runnables already
	 * queued.
	 */
	private volatile boolean disposed = false;

	/**
	 * Per-activity instance on the main looper.
	 */
	@Inject
	public HandlerWrapper(Context context) {
		this(context, new Handler(Looper.getMainLooper()), null);
	}

	public HandlerWrapper(Context context, Handler handler, ClosableEntity owner) {
		this.handler = handler;
	}

	@Override
	public void post(Runnable r) {
		if (!disposed) {
			// Checked again in wrap(): a post that races dispoce may reach the queue after it was
			// cleared.
			handler.post(wrap(r));
		}
	}

	@Override
	public void postDelayed(Runnable r, long delayMillis) {
		if (!disposed) {
			handler.postDelayed(wrap(r), delayMillis);
		}
	}

	public <T> void postWithParam(RunnableWithParams<T> r, T param) {
		r.setParam(param);
		post(r);
	}

	/**
	 * Posts made straight on this handler bypass the disposed checks.
	 */
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Drops everything still queued and every later post.
	 */
	public void dispoce() {
		disposed = true;
		// A null token removes every callback and message of this handler.
		handler.removeCallbacksAndMessages(null);
	}

	private Runnable wrap(final Runnable r) {
		return new Runnable() {
			@Override
			public void run() {
				if (!disposed) {
					r.run();
				}
			}
		};
	}
}
