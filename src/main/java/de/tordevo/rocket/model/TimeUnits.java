package de.tordevo.rocket.model;

import java.util.concurrent.TimeUnit;

/**
 * Holds the one time unit that timing values in the model use.
 */
public class TimeUnits {
    
    // time units in milliseconds:
    public static final TimeUnit UNIT = TimeUnit.MILLISECONDS;
}
