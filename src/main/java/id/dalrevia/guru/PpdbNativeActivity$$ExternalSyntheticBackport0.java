/*
 * Declares a public final class with no fields or methods of its own.
 */
package id.dalrevia.guru;

public final class PpdbNativeActivity$$ExternalSyntheticBackport0
{
}
