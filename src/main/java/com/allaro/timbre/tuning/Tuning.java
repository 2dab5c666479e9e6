/*
 * Declares an empty final class with no fields or methods.
 */
package com.allaro.timbre.tuning;

public final class Tuning
{
}
