/*
 * Progress callbacks for a task: file name, increments, cancellation polling, closing.
 */
package com.cyrario.jnetstart.console.panels;

public interface IProgressDialog
{
	boolean isCancelled();
	void setFileName(String fileName);
	void increment(int value);
	void dispose();
}
