package com.lormetix.common;

/**
 * Generic file provider of the app.
 */
public class GenericFileProvider extends androidx.core.content.FileProvider {
}
