/*
 * A contract for views that can be turned on or off with one call.
 */
package com.elvivik.Meckano.custom;

public interface Enableable
{
	void enable(boolean isEnable);
}
