/*
 * Looks up a project by its id, and the lookup may fail with DataRepositoryException.
 */
package com.velrelin.capture.columbus.ws.repo;

import com.velrelin.capture.columbus.ws.model.ProjectData;
import com.velrelin.capturems.base.data.DataRepositoryException;

public interface CoreRepository {

    ProjectData getProject( String id ) throws DataRepositoryException;

}
