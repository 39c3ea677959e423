/*
 * Holds multi-touch state: per-finger touch flags plus finger, touch and zone counts.
 */
package com.brirolio.maplib;

public class MultiTouch {
    boolean[] touching;
    boolean waitend;
    int nbfingers;
    int nbtouch;
    int numzone;
}
