package com.quamera.host.engine;

import com.quamera.stickit.core.StickitInitializer;

import org.robolectric.annotation.Implements;

/**
 * Stand-in for loading libsticker-creator: this empty shadow only makes Robolectric instrument
 * StickitInitializer, which turns its System.loadLibrary("sticker-creator") into a no-op (the
 * other shadows of this package do the library's work).
 */
@Implements(value = StickitInitializer.class, callNativeMethodsByDefault = true)
public class ShadowStickitInitializer {
}
