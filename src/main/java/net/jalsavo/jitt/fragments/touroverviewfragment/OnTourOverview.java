/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package net.jalsavo.jitt.fragments.touroverviewfragment;

public class OnTourOverview {
}
