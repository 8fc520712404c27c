/*
 * Merges activity reports from a watch and a phone into one chronological list of blocks, each at
 * most 66 seconds long. calculateEntries walks the input from newest to oldest. For each non-empty
 * report, getConstructedReport fills the gap between the current watch and phone states and that
 * report, and the report then becomes the state for its source. A state is a DisectedReport of
 * per-second rates that decreaseTime consumes in place, so seconds not used in one gap carry into
 * the next unless a newer report from the same source replaces them. Blocks are prepended at every
 * stage, so the result runs oldest first.
 */
package com.prinolix.watch.api.user_activity;

import java.util.ArrayList;
import java.util.ListIterator;

/**
 * Activity calculation -> since we have two sources of data, it
 * is required to perform some calculation to merge them together
 */
public class ActivityCalculations {
		
	/**
	 * @param entries input entries from both data sources
	 * @return an array of merged activity reports
	 */
	public static ArrayList<CDUserActivityData> calculateEntries(ArrayList<CDUserActivityData> entries)
	{
		ArrayList<CDUserActivityData> res = new ArrayList<CDUserActivityData>();
		DisectedReport watchReport = null, phoneReport = null;
		ArrayList<CDUserActivityData> constructedReports = null;
		CDUserActivityData report = null;
		
		// Starting the iterator at size walks from the last entry back to the first. The gap
		// computed in getConstructedReport is positive only when entries are in ascending
		// timestamp order.
		ListIterator<CDUserActivityData> li = entries.listIterator(entries.size());

		// Iterate in reverse.
		while(li.hasPrevious()) {
			report = li.previous();
			
			// ignore empty reports (duration == 0) 
			if(getDurationForReport(report) != 0)
			{
				// The gap must be filled from the states built out of later reports before this
				// report replaces the state for its source.
				constructedReports = getConstructedReport(watchReport, phoneReport, report);
				
				if(constructedReports != null)
					res.addAll(0, constructedReports);
				
				if(report.getMeasurementSource() == CDUserActivityData.MEASUREMENT_SOURCE_WATCH)
					watchReport = disectReport(report);
				else
					phoneReport = disectReport(report);
			}
		}
		
		// After the oldest report there is no earlier timestamp to stop at, so the remaining
		// durations themselves are emitted.
		constructedReports = getConstructedReport(watchReport, phoneReport, null);
		
		if(constructedReports != null)
			res.addAll(0, constructedReports);
		
		return res;
	}
	
	/**
	 * Total seconds a report covers, as the sum of its rest, medium and high seconds; steps do not
	 * count.
	 */
	public static int getDurationForReport(CDUserActivityData report)
	{
		return (report.getSecRest() + report.getSecMediumActivity() + report.getSecHighActivity());
	}
	
	/**
	 * Callers pass only reports with non-zero duration, so the divisions are defined; 120 steps
	 * over 60 s gives a rate of 2.0.
	 */
	private static DisectedReport disectReport(CDUserActivityData report)
	{
		int duration = getDurationForReport(report);
		return new DisectedReport(
			(double)(report.getSteps()) / (double)duration,
			(double)(report.getSecRest()) / (double)duration,
			(double)(report.getSecMediumActivity()) / (double)duration,
			(double)(report.getSecHighActivity()) / (double)duration,
			duration,
			report.getTimestamp(),
			report.getWatchAddress());
	}
	
	/**
	 * Returns null when no source has seconds left or the gap is zero. Otherwise it returns the
	 * blocks for the gap, oldest first, which is an empty list when the gap is negative.
	 */
	private static ArrayList<CDUserActivityData> getConstructedReport(DisectedReport watchReport, DisectedReport phoneReport, CDUserActivityData nextReport)
	{
		ArrayList<CDUserActivityData> constructedReports = new ArrayList<CDUserActivityData>();
		int repDur;
		int timeToNextReport;
		
		// Calculate time to next report or to the final point (0)
		
		if(nextReport != null)
		{
			// A source counts only while its duration is positive. The gap runs from the later
			// live end timestamp down to the next report's timestamp.
			if((watchReport != null && watchReport.getDuration() > 0) && (phoneReport != null && phoneReport.getDuration() > 0))
				timeToNextReport = Math.max(watchReport.getTimestamp(), phoneReport.getTimestamp()) - nextReport.getTimestamp();
			else if(watchReport != null && watchReport.getDuration() > 0)
				timeToNextReport = watchReport.getTimestamp() - nextReport.getTimestamp();
			else if(phoneReport != null && phoneReport.getDuration() > 0)
				timeToNextReport = phoneReport.getTimestamp() - nextReport.getTimestamp();
			else
				return null;
		}
		else
		{
			if((watchReport != null && watchReport.getDuration() > 0) && (phoneReport != null && phoneReport.getDuration() > 0))
				timeToNextReport = Math.max(watchReport.getDuration(), phoneReport.getDuration());
			else if(watchReport != null && watchReport.getDuration() > 0)
				timeToNextReport = watchReport.getDuration();
			else if(phoneReport != null && phoneReport.getDuration() > 0)
				timeToNextReport = phoneReport.getDuration();
			else
				return null;
		}
		
		if(timeToNextReport == 0)
			return null;
		
		// Each pass emits one block and shrinks the gap and the live states by its length. A block
		// is the longest live duration, clipped to the gap, and anything over 66 s becomes 60. For
		// example, a watch state of 120 s ending at 1000 with the next report at 900 gives a gap
		// of 100. That gap yields blocks of 60 and 40, and the watch keeps 20 s ending at 900.
		while(timeToNextReport > 0)
		{
			if(watchReport != null && watchReport.getDuration() > 0 && phoneReport != null && phoneReport.getDuration() > 0)
			{
				repDur = Math.max(watchReport.getDuration(), phoneReport.getDuration());
				
				if(repDur > 0)
				{
					if(timeToNextReport < repDur)
						repDur = timeToNextReport;
					
					if(repDur > 66)
						repDur = 60; // we don't allow time blocks higher than 1 minute
					
					constructedReports.add(0, getConstructedReportForDuration(watchReport, phoneReport, repDur));
					// Because repDur is the longer duration, the shorter state can reach zero or
					// below, which drops it from later passes.
					watchReport.decreaseTime(repDur);
					phoneReport.decreaseTime(repDur);
					timeToNextReport -= repDur;
				}
				else
					break;
			}
			else if(watchReport != null && watchReport.getDuration() > 0)
			{
				repDur = watchReport.getDuration();
				
				if(repDur > 0)
				{
					if(timeToNextReport < repDur)
						repDur = timeToNextReport;
					
					if(repDur > 66)
						repDur = 60; // we don't allow time blocks higher than 1 minute
					
					constructedReports.add(0, getConstructedReportForDuration(watchReport, repDur));
					watchReport.decreaseTime(repDur);
					timeToNextReport -= repDur;
				}
				else
					break;
			}
			else if(phoneReport != null && phoneReport.getDuration() > 0)
			{
				repDur = phoneReport.getDuration();
				
				if(repDur > 0)
				{
					if(timeToNextReport < repDur)
						repDur = timeToNextReport;
					
					if(repDur > 66)
						repDur = 60; // we don't allow time blocks higher than 1 minute
					
					constructedReports.add(0, getConstructedReportForDuration(phoneReport, repDur));
					phoneReport.decreaseTime(repDur);
					timeToNextReport -= repDur;
				}
				else
					break;
			}
			else
				break;
		}
		
		return constructedReports;
	}
	
	/**
	 * The step rate is the higher of the two sources. Rest, medium and high rates come from the
	 * source with the higher high rate, then the higher medium rate, and full ties go to the
	 * phone. The block takes the watch state's timestamp and address, and 0 for both source and
	 * extended info.
	 */
	private static CDUserActivityData getConstructedReportForDuration(DisectedReport watchReport, DisectedReport phoneReport, int duration)
	{
		int wDur = 0;
		
		double stepsPerSec1 = Math.max(watchReport.getStepsPerSec(), phoneReport.getStepsPerSec()); 
		double restPerSec1, mediumPerSec1, highPerSec1;
		
		if(watchReport.getHighPerSec() > phoneReport.getHighPerSec())
		{
			restPerSec1 = watchReport.getRestPerSec();
			mediumPerSec1 = watchReport.getMediumPerSec();
			highPerSec1 = watchReport.getHighPerSec();
		}
		else if(phoneReport.getHighPerSec() > watchReport.getHighPerSec())
		{
			restPerSec1 = phoneReport.getRestPerSec();
			mediumPerSec1 = phoneReport.getMediumPerSec();
			highPerSec1 = phoneReport.getHighPerSec();
		}
		else if(watchReport.getMediumPerSec() > phoneReport.getMediumPerSec())
		{
			restPerSec1 = watchReport.getRestPerSec();
			mediumPerSec1 = watchReport.getMediumPerSec();
			highPerSec1 = watchReport.getHighPerSec();
		}
		else if(phoneReport.getMediumPerSec() > watchReport.getMediumPerSec())
		{
			restPerSec1 = phoneReport.getRestPerSec();
			mediumPerSec1 = phoneReport.getMediumPerSec();
			highPerSec1 = phoneReport.getHighPerSec();
		}
		else
		{
			restPerSec1 = phoneReport.getRestPerSec();
			mediumPerSec1 = phoneReport.getMediumPerSec();
			highPerSec1 = phoneReport.getHighPerSec();
		}
		
		double stepsPerSec2 = Math.max(watchReport.getStepsPerSec(), phoneReport.getStepsPerSec()); 
		double restPerSec2 = 0, mediumPerSec2 = 0, highPerSec2 = 0;
		
		// When one source has fewer seconds left than the block, the excess wDur uses only the
		// other source's rates. For a 60 s block with 20 s of watch left, wDur is 40, so steps are
		// round(20 times the higher rate plus 40 times the phone rate).
		if(watchReport.getDuration() < duration)
		{
			wDur = duration - watchReport.getDuration();
			stepsPerSec2 = phoneReport.getStepsPerSec();
			restPerSec2 = phoneReport.getRestPerSec();
			mediumPerSec2 = phoneReport.getMediumPerSec();
			highPerSec2 = phoneReport.getHighPerSec();
		}
		else if(phoneReport.getDuration() < duration)
		{
			wDur = duration - phoneReport.getDuration();
			stepsPerSec2 = watchReport.getStepsPerSec();
			restPerSec2 = watchReport.getRestPerSec();
			mediumPerSec2 = watchReport.getMediumPerSec();
			highPerSec2 = watchReport.getHighPerSec();
		}
		
		int duration1 = duration - wDur;
		CDUserActivityData res = new CDUserActivityData(
				(int)Math.round(duration1 * stepsPerSec1 + wDur * stepsPerSec2),
				watchReport.getTimestamp(),
				(int)Math.round(duration1 * restPerSec1 + wDur * restPerSec2),
				(int)Math.round(duration1 * mediumPerSec1 + wDur * mediumPerSec2),
				(int)Math.round(duration1 * highPerSec1 + wDur * highPerSec2),
				0,
				watchReport.getWatchAddress(),
				0);
		
		return res;
	}
	
	/**
	 * Scales one source's rates by the duration and rounds; the address is left empty.
	 */
	private static CDUserActivityData getConstructedReportForDuration(DisectedReport report, int duration)
	{
		CDUserActivityData res = new CDUserActivityData(
				(int)Math.round(report.getStepsPerSec() * duration),
				report.getTimestamp(),
				(int)Math.round(report.getRestPerSec() * duration),
				(int)Math.round(report.getMediumPerSec() * duration),
				(int)Math.round(report.getHighPerSec() * duration),
				0,
				"",
				0);
		
		return res;
	}
	
	/**
	 * Per-second form of one report, plus its remaining seconds and a timestamp that moves back as
	 * those seconds are used.
	 */
	private static class DisectedReport
	{
		double stepsPerSec;
		double restPerSec;
		double mediumPerSec;
		double highPerSec;
		int duration;
		int timestamp;
		String watchAddress;
		
		public DisectedReport(double stepsPerSec, double restPerSec, double mediumPerSec, double highPerSec,
				int duration, int timestamp, String watchAddress) {
			super();
			this.stepsPerSec = stepsPerSec;
			this.restPerSec = restPerSec;
			this.mediumPerSec = mediumPerSec;
			this.highPerSec = highPerSec;
			this.duration = duration;
			this.timestamp = timestamp;
			this.watchAddress = watchAddress;
		}

		public double getStepsPerSec() {
			return stepsPerSec;
		}
		public double getRestPerSec() {
			return restPerSec;
		}
		public double getMediumPerSec() {
			return mediumPerSec;
		}
		public double getHighPerSec() {
			return highPerSec;
		}
		public int getDuration() {
			return duration;
		}
		public int getTimestamp() {
			return timestamp;
		}
		public String getWatchAddress() {
			return watchAddress;
		}

		/**
		 * After removing seconds, each rate is reset so that rate times the remaining seconds
		 * equals the old total minus the rounded amount those seconds produced. For 0.5 steps/s
		 * over 3 s, taking 1 s removes round(0.5) = 1 step, which leaves 0.5 over 2 s, or 0.25/s.
		 * When nothing is left, the rates stay unchanged.
		 */
		public void decreaseTime(int seconds) {
			int oldDuration = duration;
			
			duration -= seconds;
			timestamp -= seconds;
			// Then recalculate all the rest
			if(duration > 0)
			{
				stepsPerSec = (stepsPerSec * oldDuration - Math.round(stepsPerSec * seconds)) / duration;
				restPerSec = (restPerSec * oldDuration - Math.round(restPerSec * seconds)) / duration;
				mediumPerSec = (mediumPerSec * oldDuration - Math.round(mediumPerSec * seconds)) / duration;
				highPerSec = (highPerSec * oldDuration - Math.round(highPerSec * seconds)) / duration;
			}
		}
	}
}
