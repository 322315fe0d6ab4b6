package com.velrelin.capture.columbus.stdstream;

/** This is a base interface of the input/output streams system. */
public interface StdStream {}
