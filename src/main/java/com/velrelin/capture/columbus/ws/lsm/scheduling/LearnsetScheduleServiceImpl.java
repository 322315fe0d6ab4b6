/*
 * Exposes admin REST operations that store learn schedules and run them on a Spring thread pool.
 * At startup configureTasks builds the pool, keeps it in learnTaskScheduler and schedules each
 * stored schedule of type Learn that is active. activateLearnScheduler sends each request to
 * createLearnScheduler or updateLearnScheduler, which persist through LearnSetRepository and call
 * scheduleLearnJob. Running jobs are tracked by scheduler id in learnScheduledJobs, so update and
 * delete can cancel them. Start times and each next run come from ScheduleTaskUtility using the
 * database clock, and each run builds a LearnsetSchedulerTask that learns the projects needing it.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

import com.velrelin.capture.columbus.ws.lsm.impl.LearnSetManagerServiceImpl;
import com.velrelin.capture.columbus.ws.lsm.repository.LearnSetRepository;
import com.velrelin.capturems.base.rest.jaxrs.ExceptionMapper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service("learnsetSchedularService")
public class LearnsetScheduleServiceImpl implements LearnsetSchedulerService, SchedulingConfigurer {
	private static final Logger log = LogManager.getLogger(LearnsetScheduleServiceImpl.class);
	final static String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Type written onto every created schedule; configureTasks restarts only stored schedules
	 * whose type matches it, ignoring case.
	 */
	final static String SCHEDULER_TYPE_LEARN = "Learn";
	final static String SCHEDULER_NAME_LEARN = "LearnProjectScheduler";
	/**
	 * Fallback interval, used with DAY when a start time of day comes without a usable interval or
	 * unit, so such a schedule runs once a day.
	 */
	final static int DEFAULT_SCHEDULER_INTERVAL_IN_DAY = 1;

	@Autowired
	LearnSetManagerServiceImpl learnSetManagerService;

	@Autowired
	LearnSetRepository learnSetRepository;

	@Bean
	public LearnsetSchedulerTask createLearnsetLearnScheduler() {
		return new LearnsetSchedulerTask(learnSetManagerService);
	}

	/**
	 * To activate the learn scheduler feature
	 */
	@Override
	public boolean activateLearnScheduler(LearnsetSchedulerProperties learnsetSchedulerProperties) {
		try {
			// Like every exception thrown inside this try, this is caught below and rewrapped.
			if (ObjectUtils.isEmpty(learnsetSchedulerProperties)) {
				throw new WebApplicationException(ExceptionMapper.toResponse(Response.Status.INTERNAL_SERVER_ERROR,
						"Failed to read Scheduler Properties for configuration."));
			}

			// With a start time of day, the first run is the next occurrence of that time on the
			// database clock. A parse failure throws BadRequestException, which the catch turns
			// into 400.
			if (!ObjectUtils.isEmpty(learnsetSchedulerProperties.getStartTimeOfDay())) {
				learnsetSchedulerProperties.setStartActualDateTime(ScheduleTaskUtility
						.getStartDateTime(learnSetRepository.getDatabaseTime(), learnsetSchedulerProperties.getStartTimeOfDay()));

				// isValid skips the unit and interval checks when a start time is set, so this
				// default to 1 DAY is what gives such a schedule a usable step.
				if (ObjectUtils.isEmpty(learnsetSchedulerProperties.getTimeInterval()) || 0 == learnsetSchedulerProperties.getTimeInterval() || ObjectUtils.isEmpty(learnsetSchedulerProperties.getTimeUnit())) {
					learnsetSchedulerProperties.setTimeInterval(DEFAULT_SCHEDULER_INTERVAL_IN_DAY);
					learnsetSchedulerProperties.setTimeUnit(LearnsetSchedulerProperties.TIME_UNIT_DAY);
				}
			} else {
				// Without a start time of day, the first run is the current database time.
				learnsetSchedulerProperties.setStartActualDateTime(ScheduleTaskUtility
						.getCurrentDateTime(learnSetRepository.getDatabaseTime()));
			}

			// The id selects the path: no id creates a new schedule with a generated id, while a
			// given id updates the stored one.
			if (ObjectUtils.isEmpty(learnsetSchedulerProperties.getId())) {
				String id = createLearnScheduler(learnsetSchedulerProperties);
				if (ObjectUtils.isEmpty(id)) {
					throw new WebApplicationException(
							ExceptionMapper.toResponse(Response.Status.INTERNAL_SERVER_ERROR,
									"Failed to get a valid Id when creating scheduler."));
				}
			} else {
				if (!updateLearnScheduler(learnsetSchedulerProperties)) {
					throw new WebApplicationException(ExceptionMapper.toResponse(Response.Status.INTERNAL_SERVER_ERROR,
							"Failed to update scheduler."));
				}
			}

			return true;
		} catch (Exception e) {
			log.error("Failed to scheduling or re-scheduling operations." + e.getMessage());
			throw new WebApplicationException(ExceptionMapper.toResponse(e instanceof BadRequestException
					? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR,
					"Failed to scheduling or re-scheduling operations." + e.getMessage()));
		}
	}

	@Override
	public boolean deleteLearnScheduler(String schedulerId) {

		// Returns false instead of throwing when the id is missing or no stored schedule has it.
		if (schedulerId == null || schedulerId == "") {
			log.info("Id must be provided to delete the scheduler.");
			return false;
		}

		LearnsetSchedulerProperties learnSchedulerProperties = learnSetRepository
				.getLearnSchedulerProperties(schedulerId);
		if (learnSchedulerProperties == null) {
			log.error("Could not find scheduler with the Id : " + schedulerId);
			return false;
		}

		// The stored row is removed first, then any running job for the id is cancelled; a
		// schedule that was never running only loses its row.
		learnSetRepository.deleteLearnSchedulerById(learnSchedulerProperties.getId());
		deactivateLearnScheduler(learnSchedulerProperties.getId());
		return true;

	}

	@Override
	public List<LearnsetSchedulerProperties> getAllSchedulers() {
		return learnSetRepository.getAllSchedulers();
	}

	@Override
	public LearnsetSchedulerProperties getLearnSchedulerByName(String learnsetSchedulerName) {
		// An empty name yields null rather than an error.
		if (ObjectUtils.isEmpty(learnsetSchedulerName)) {
			log.info("Name must be provided to get the scheduler properties.");
			return null;
		}

		return learnSetRepository.getLearnSchedulerPropertiesByName(learnsetSchedulerName);
	}
	/*
	 * Configures the task scheduler and schedules the active learn schedulers
	 */
	private TaskScheduler learnTaskScheduler;
	private ScheduledTaskRegistrar scheduledTaskRegistrar;
	@Override
	public void configureTasks(ScheduledTaskRegistrar registrar) {

		// Spring calls this once while setting up scheduling. Later create and update requests
		// schedule on the pool built here, so they depend on this having run first.
		List<LearnsetSchedulerProperties> schedulerPropertiesList = learnSetRepository.getAllSchedulers();
		ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();
		taskScheduler.setThreadNamePrefix("ThreadPoolTaskScheduler");
		// Five threads are shared by all learn jobs.
		taskScheduler.setPoolSize(5);
		taskScheduler.initialize();

		// Kept for createLearnScheduler and updateLearnScheduler, which schedule outside this
		// method.
		learnTaskScheduler = taskScheduler;

		registrar.setScheduler(taskScheduler);

		if (null == schedulerPropertiesList || schedulerPropertiesList.isEmpty()) {
			return;
		}

		for (LearnsetSchedulerProperties schedulerProps : schedulerPropertiesList) {
			if (SCHEDULER_TYPE_LEARN.equalsIgnoreCase(schedulerProps.getSchedulerType())) {
				if (schedulerProps.isScheduleActive()) {
					// Start times are recomputed from the current database time. After a restart,
					// a schedule with a start time of day resumes at the next occurrence of that
					// time, and one without starts at once.
					if (!ObjectUtils.isEmpty(schedulerProps.getStartTimeOfDay())) {
						schedulerProps.setStartActualDateTime(ScheduleTaskUtility
								.getStartDateTime(learnSetRepository.getDatabaseTime(), schedulerProps.getStartTimeOfDay()));
					} else {
						schedulerProps.setStartActualDateTime(ScheduleTaskUtility
								.getCurrentDateTime(learnSetRepository.getDatabaseTime()));
					}
					scheduleLearnJob(learnTaskScheduler, schedulerProps);
				}
			}
		}
	}

	/**
	 * Maps a scheduler id to the future of its job. scheduleLearnJob adds entries and only
	 * deactivateLearnScheduler removes them; it is a concurrent map because request threads add
	 * and remove entries.
	 */
	private final Map<String, ScheduledFuture> learnScheduledJobs = new ConcurrentHashMap<>();

	private boolean deactivateLearnScheduler(String schedulerId) {
		// cancel(true) interrupts a run in progress. Returns false when no job was registered for
		// the id.
		ScheduledFuture learnScheduledJob = learnScheduledJobs.remove(schedulerId);
		if (null != learnScheduledJob) {
			log.info("Deactivating scheduled job : " + learnScheduledJob);
			learnScheduledJob.cancel(true);
			return true;
		}
		return false;
	}

	private String createLearnScheduler(LearnsetSchedulerProperties learnsetSchedulerProperties) {
		if (learnsetSchedulerProperties == null) {
			throw new BadRequestException("Failed to read Scheduler Properties for configuration.");
		}

		if (learnsetSchedulerProperties.getId() != null && learnsetSchedulerProperties.getId() != "") {
			log.info("Id will be created. Ignoring value sent in with the request.");
		}

		// A random UUID replaces any id sent in, so the id check in isValid passes here.
		learnsetSchedulerProperties.setId(UUID.randomUUID().toString());
		learnsetSchedulerProperties.setSchedulerType(SCHEDULER_TYPE_LEARN);

		LearnsetSchedulerPropertiesResult validationResult = learnsetSchedulerProperties.isValid();
		if (!validationResult.getIsValid()) {
			throw new BadRequestException("Properties are invalid." + validationResult.getReason());
		}

		// Names must be unique: an existing schedule with the same name rejects the request with
		// 400 before anything is stored.
		if (null != learnSetRepository
				.getLearnSchedulerPropertiesByName(learnsetSchedulerProperties.getName())) {
			throw new BadRequestException(String.format("Scheduler name - '%s' can't be same as existing one.",
					learnsetSchedulerProperties.getName()));
		}

		learnSetRepository.createScheduler(learnsetSchedulerProperties);

		// Only activation 'Y', in any case, starts a job; an 'N' schedule is stored but stays idle
		// until updated.
		if (LearnsetSchedulerProperties.ACTV_SCHEDULE_YES
				.equalsIgnoreCase(learnsetSchedulerProperties.getActivateScheduling())) {

			log.info("Scheduling the job with activation first time.");
			scheduleLearnJob(learnTaskScheduler, learnsetSchedulerProperties);
		}

		return learnsetSchedulerProperties.getId();
	}

	private boolean updateLearnScheduler(LearnsetSchedulerProperties learnsetSchedulerProperties) {
		if (learnsetSchedulerProperties == null) {
			throw new BadRequestException("Failed to read Scheduler Properties for configuration.");
		}

		LearnsetSchedulerPropertiesResult validationResult = learnsetSchedulerProperties.isValid();
		if (!validationResult.getIsValid()) {
			throw new BadRequestException("Properties are invalid." + validationResult.getReason());
		}

		// The stored copy is read before the update so that its old activation flag can decide
		// whether a running job must be stopped.
		LearnsetSchedulerProperties learnsetSchedulerProps = learnSetRepository
				.getLearnSchedulerProperties(learnsetSchedulerProperties.getId());
		if (learnsetSchedulerProps == null) {
			throw new BadRequestException(
					"Scheduler with the given Id cannot be found : " + learnsetSchedulerProperties.getId());
		}

		learnSetRepository.updateScheduler(learnsetSchedulerProperties);

		// A job is stopped only when one is tracked for the id and the stored flag was 'Y'; it is
		// then restarted with the new settings if the new flag is 'Y'. Example: stored 'Y' and
		// running, new 'N' cancels the job and schedules nothing.
		if (learnScheduledJobs.containsKey(learnsetSchedulerProperties.getId()) && LearnsetSchedulerProperties.ACTV_SCHEDULE_YES
				.equalsIgnoreCase(learnsetSchedulerProps.getActivateScheduling())) {

			if (!deactivateLearnScheduler(learnsetSchedulerProperties.getId())) {
				throw new InternalServerErrorException("Could not stop a scheduler that was already running.");
			}

			if (LearnsetSchedulerProperties.ACTV_SCHEDULE_YES
					.equalsIgnoreCase(learnsetSchedulerProperties.getActivateScheduling())) {

				log.info("Rescheduling the job with activation.");
				scheduleLearnJob(learnTaskScheduler, learnsetSchedulerProperties);
			}
		} else if (LearnsetSchedulerProperties.ACTV_SCHEDULE_YES
				.equalsIgnoreCase(learnsetSchedulerProperties.getActivateScheduling())) {
			// Reached when no job was stopped, e.g. a schedule stored as 'N' now switched to 'Y'.
			log.info("Request for rescheduling the job with activation.");
			scheduleLearnJob(learnTaskScheduler, learnsetSchedulerProperties);
		}

		return true;
	}

	/**
	 * Registers one job whose trigger computes every run time, and stores its future under the
	 * schedule id. Carriage returns and line feeds in the unit are logged as spaces.
	 */
	private void scheduleLearnJob(TaskScheduler taskScheduler, LearnsetSchedulerProperties learnsetSchedulerProps) {
		if (!ObjectUtils.isEmpty(learnsetSchedulerProps.getTimeUnit())) {
			log.info("The first start Date time :" + learnsetSchedulerProps.getStartActualDateTime() + " the time interval : "
					+ learnsetSchedulerProps.getTimeInterval() + " and "
					+ "the time unit : " + learnsetSchedulerProps.getTimeUnit().replaceAll("[\\r\\n]", " "));
		}

		learnScheduledJobs.put(learnsetSchedulerProps.getId(), taskScheduler.schedule(new Runnable(){

			@Override
			public void run() {
				// The schedule's interval is handed to a task built afresh by
				// createLearnsetLearnScheduler.
				createLearnsetLearnScheduler().executableTask(learnsetSchedulerProps.getTimeInterval());
			}

		}, new Trigger() {
			@Override
			public Date nextExecutionTime(TriggerContext triggerContext) {
				final Calendar calendar = new GregorianCalendar();
				// lastActualExecutionTime is null before the first run, so the first call returns
				// the start time and later calls return the last actual start plus the interval.
				// The props used are the ones captured when the job was scheduled.
				Date lastScheduledExecution = triggerContext.lastActualExecutionTime();
				Calendar nextExecution = ScheduleTaskUtility.getNextExecutionTime(learnSetRepository.getDatabaseTime(),lastScheduledExecution, learnsetSchedulerProps);
				if (!ObjectUtils.isEmpty(nextExecution.getTime().toString())) {
					log.info("Next execution time : " + nextExecution.getTime().toString().replaceAll("[\\r\\n]", " "));
				}

				return nextExecution.getTime();
			}

		}));
	}

}
