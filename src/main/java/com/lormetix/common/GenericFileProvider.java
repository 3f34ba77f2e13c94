package com.lormetix.common;

/**
 * Generic file provider of the app.
 */
public class GenericFileProvider extends a.f.d.b_2 {
}
