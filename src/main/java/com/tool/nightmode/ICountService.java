/*
 * Declares one method that reports a light value as an int.
 */
package com.tool.nightmode;

public interface ICountService {
    public int getLightValue();
}
