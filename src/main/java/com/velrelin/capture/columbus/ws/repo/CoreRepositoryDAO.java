/*
 * MyBatis mapper that stores a project and reads one back by id.
 */
package com.velrelin.capture.columbus.ws.repo;

import com.velrelin.capture.columbus.ws.model.ProjectData;

public interface CoreRepositoryDAO {

    void insertProject(ProjectData data);

    ProjectData getProject(String id);


}
