// Stand-in for the numberpicker library's interface (the library is served by no registry).
package com.michaelnovakjr.numberpicker;

/**
 * A stepper that keeps stepping while its button is held; the button calls these on release.
 */
public interface IAutoIncrementable {
    void cancelIncrement();
    void cancelDecrement();
}
