package com.velrelin.capture.columbus.ws;

import com.velrelin.capturems.base.rest.Service;

/**
 * A marker interface for Columbus services.
 *
 */
public interface ColumbusWSService extends Service
{
}
