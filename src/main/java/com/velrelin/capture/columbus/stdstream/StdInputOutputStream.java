package com.velrelin.capture.columbus.stdstream;

/** This interface provides common input/output stream functionality. */
public interface StdInputOutputStream extends StdInputStream, StdOutputStream {}
