/*
 * JAX-RS resource contract under no-touch-mode/learnset: two POST endpoints that take and return
 * JSON, open only to the admin role, with CORS not allowing all origins.
 */
package com.velrelin.capture.columbus.ws.lsm.notouch;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.rs.security.cors.CrossOriginResourceSharing;

@CrossOriginResourceSharing(allowAllOrigins = false)
@Path("no-touch-mode/learnset")
public interface LearnsetNoTouchModeService {

    /**
     * Served at no-touch-mode/learnset/add-staging-data with a StagingDataAddRequest body.
     */
    @POST
    @Path("/add-staging-data")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin"})
    Response addTrainingDocumentsToStaging(StagingDataAddRequest request);

    /**
     * Served at no-touch-mode/learnset/project/doc with a LearnsetDocumentAddRequest body.
     */
    @POST
    @Path("/project/doc")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @RolesAllowed({"admin"})
    Response addTrainingDocumentsFromStagingToLearnset(LearnsetDocumentAddRequest request);
}
