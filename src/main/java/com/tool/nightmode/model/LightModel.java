/*
 * Plain mutable holder for two floats; nothing checks or bounds them.
 */
package com.tool.nightmode.model;

public class LightModel {
    public float lightValue;
    public float yellowValue;
}
