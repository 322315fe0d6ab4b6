/*
 * Marker interface with no members; CommonErrorCodes extends it.
 */
package com.velrelin.capturems.base;

public interface ErrorCodes
{
}
