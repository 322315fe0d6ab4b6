package com.velrelin.capturems.base.rest.filter;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CacheControlFilter implements Filter {
	private static final Logger log = LogManager.getLogger(CacheControlFilter.class);

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// One timestamp feeds both Expires and Last-Modified, so the two stay six hours apart
		// apart from the dropped milliseconds.
		Date date = new Date();
		String dateString = calculateExpirationCache(date);

		((HttpServletResponse) response).setHeader("Expires", dateString);
		((HttpServletResponse) response).setDateHeader("Last-Modified", date.getTime());
		((HttpServletResponse) response).setHeader("Cache-Control", 
				"no-store, no-cache, must-revalidate, max-age=" + 6 * 60 * 60);
		((HttpServletResponse) response).setHeader("Pragma", "no-cache");

		// Headers are set before the chain runs, so they are in place before later code writes the
		// body and commits the response; max-age is 6 * 60 * 60 = 21600 seconds.
		chain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

	private static String calculateExpirationCache(Date date) {
		// A new formatter is made per call because SimpleDateFormat keeps mutable state; day and
		// month names follow the JVM default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		// expiration is six hours after the given date, formatted as a GMT header date
		String dateStr = sdf.format(date);
		try {
			// Formatting and then parsing drops the milliseconds, so for 10:15:30.250 GMT the
			// result is 16:15:30 GMT.
			Date parsed = sdf.parse(dateStr);
			Calendar c = Calendar.getInstance();
			c.setTime(parsed);
			c.add(Calendar.HOUR_OF_DAY, 6);
			date = c.getTime();
		} catch (ParseException e) {
		    log.error("Date parsing problem is in Cache Control Filter.");
		    // On this path doFilter passes null as the Expires value.
		    return null;
		}
		return sdf.format(date);
	}

}
