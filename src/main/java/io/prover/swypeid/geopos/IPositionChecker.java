/*
 * Declares an empty public class with no fields or methods.
 */
package io.prover.swypeid.geopos;

public class IPositionChecker {
}
