package com.borland.security.shared;

/**
 * Marks a private credential that caches an encoding of a subject's attributes.
 */
public interface EncoderCache {
}
