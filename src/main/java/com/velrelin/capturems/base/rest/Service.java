/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.velrelin.capturems.base.rest;

public interface Service {

}
