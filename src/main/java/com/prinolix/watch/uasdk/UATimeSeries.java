package com.prinolix.watch.uasdk;

/**
 * One activity sample for the fitness platform: steps, distance in meters and calories at an
 * epoch in seconds, for the platform user userId.
 */
public class UATimeSeries {

	private long epoch;
	private int steps;
	private double distance;
	private double calorie;
	private String userId;

	public UATimeSeries(long epoch, int steps, double distance, double calorie, String userId) {
		this.epoch = epoch;
		this.steps = steps;
		this.distance = distance;
		this.calorie = calorie;
		this.userId = userId;
	}

	public long getEpoch() {
		return epoch;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public double getDistance() {
		return distance;
	}

	public double getCalorie() {
		return calorie;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	public String toString() {
		return "UATimeSeries [epoch=" + epoch + ", steps=" + steps + ", distance=" + distance
				+ ", calorie=" + calorie + ", userId=" + userId + "]";
	}
}
