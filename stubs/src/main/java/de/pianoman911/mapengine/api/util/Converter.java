// Stand-in for MapEngine's API (not the real library): only what the plug-in calls.
package de.pianoman911.mapengine.api.util;

/** The stand-in draws the same with either. */
public enum Converter { DIRECT, FLOYD_STEINBERG }
