/*
 * Runs one pass of learning. It fetches all projects from the learn-set manager and has it learn
 * each one that has never been learned or was modified since its last learning, and that the
 * manager reports as learnable. A new instance is built for each scheduled run.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

import com.velrelin.capture.columbus.ws.lsm.Project;
import com.velrelin.capture.columbus.ws.lsm.impl.LearnSetManagerServiceImpl;

import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.util.HtmlUtils;

public class LearnsetSchedulerTask {
	private static final Logger log = LogManager.getLogger(LearnsetSchedulerTask.class);

	LearnSetManagerServiceImpl learnSetManagerService = null;
	public LearnsetSchedulerTask(LearnSetManagerServiceImpl learnSetManagerService) {
		this.learnSetManagerService = learnSetManagerService;
	}

	public void executableTask(int interval) {
		log.info("The global scheduler has started to learn all the relevant projects in the application at: " + new Date());

		List<Project> projects = learnSetManagerService.getProjects();
		for(Project project : projects) {
			// Projects that are skipped are logged with their name and id HTML-escaped.
			if(!requiresLearning(project)){
				log.info("Project does not require learning: "+HtmlUtils.htmlEscape(project.getName()) +", id:"+ HtmlUtils.htmlEscape(project.getId()));

				continue;
			}

			// The manager's own learnable check runs only after the timestamp check passes.
			if(!learnSetManagerService.isLearnable(project.getId())) {
				log.info("Project is not able to be learned for: "+HtmlUtils.htmlEscape(project.getName()) +", id:"+ HtmlUtils.htmlEscape(project.getId()));

				continue;
			}

			log.info("The global scheduler picks the relevant project: "+HtmlUtils.htmlEscape(project.getName())+" for learning.");
			learnSetManagerService.learn(project.getId());
		}
		log.info("The global scheduler has ended to learning for relevant projects in the application at: " + new Date());
	}

	/**
	 * Example: learned at 10:00 and modified at 11:00 needs learning. Modified at 09:00 does not,
	 * and neither does an equal time, because after is strict.
	 */
	private boolean requiresLearning(Project project) {
		if (project == null) {
			return false;
		}

		// Never learned before
		if (project.getLastLearnedAt() == null) {
			return true;
		}

		if (project.getLastModifiedAt().after(project.getLastLearnedAt()) ) {
			return true;
		}

		return false;

	}

}
