package com.mitetia;

/**
 * Posts work to the thread the handler was created on.
 */
public interface IHandler {
	void post(Runnable runnable);
}
