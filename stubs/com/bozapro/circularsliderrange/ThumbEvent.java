/*
 * Stand-in for the ring slider library's ThumbEvent, which these machines cannot fetch: the
 * events that CircularSliderRange reports for a thumb.
 */
package com.bozapro.circularsliderrange;

public enum ThumbEvent {
    THUMB_PRESSED,
    THUMB_RELEASED
}
