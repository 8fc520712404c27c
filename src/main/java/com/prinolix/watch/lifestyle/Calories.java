package com.prinolix.watch.lifestyle;

import com.prinolix.watch.api.user.CDUser;
import com.prinolix.watch.utilities.Util;

/**
 * Calorie calculations based on the basic metabolic rate per second (BMRS = BMR / seconds per day)
 * and walking / running distances.
 *
 * Activity-Factor:
 * Sedentary (little or no exercise)	1.2
 * Moderately Active - Exercise 4-5 days per week	1.55
 * Extremely Active - Moderately Active + Heavy Labor	1.9
 */
public final class Calories {
	
	private static final double SEDENTARY = 1.2;
	private static final double MODERATELY_ACTIVE = 1.55;
	private static final double EXTREMELY_ACTIVE = 1.9;

	// the number of seconds in a day.
	private static final int SECONDS_IN_DAY  = 86400;
	
	// factors per pound and kilometer, used for active calories.
	private static final double WALKING_FACTOR_METRIC_EVE  = 0.35625;
	private static final double RUNNING_FACTOR_METRIC_EVE = 0.60000;	
		
	// factors per kilogram and kilometer, used for total calories.
	private static final double WALKING_FACTOR_METRIC = 0.410966696091;
	private static final double RUNNING_FACTOR_METRIC = 0.863030061792;
	
	/**
	 * Returns the number of calories that are burned with provided user's properties and distances.
	 * @param user the user
	 * @param totalDuration duration in seconds
	 * @param distanceWalkingMeters walked distance in meters
	 * @param distanceRunningMeters run distance in meters
	 * @return the burned calories
	 */
	protected static double getCalories(CDUser user, int totalDuration, double distanceWalkingMeters, double distanceRunningMeters) {
				
		// check to see if user is a he or a she and use default value 'Male' if not available.
		boolean male  = true;
		if (user.getGender() != null) {
			// Any non-null gender other than exactly "Male" (case-sensitive) is treated as female.
			male = (user.getGender().equals("Male")) ? true : false;
		}		
		
		// get the basic metabolic rate per second.
		double metabolicRateSecond = getBMRS(male, user.getWeight(), user.getHeight(), Util.getAge(user));
		
		// calculate the amount of calories spent for the given distances.
		double caloriesWalking = WALKING_FACTOR_METRIC * user.getWeight() / 1000 * (distanceWalkingMeters / 1000);
		double caloriesRunning = RUNNING_FACTOR_METRIC * user.getWeight() / 1000 * (distanceRunningMeters / 1000);
	
		// Resting calories over the duration plus the distance-based calories. Neither the
		// lifestyle factor nor the activity factor is applied here.
		double caloriesTotal  = totalDuration * metabolicRateSecond + caloriesWalking + caloriesRunning;

		return caloriesTotal;
	}
		
	/**
	 * Calculates the general basic metabolic rate per second.
	 * 
	 * BMR for Male:  88.362 + (13.397 x weight in kg) + (4.799 x height in cm) - (5.677 x age in years).
	 * BMR for Female: 447.593 + (9.247 x weight in kg) + (3.098 x height in cm) - (4.33 x age in years).
	 * 
	 * Height should be in centimeters and weight should be in grams.			   
	 * 
	 * @param male true for male, false for female
	 * @param weight weight in grams
	 * @param height height in centimeters
	 * @param age age in years
	 * @return the basic metabolic rate per second
	 */
	protected static double getBMRS(boolean male, int weight, int height, int age) {
		
		double BMR;
		
		if (male) {
			// For example, a male of 70000 g, 175 cm and 30 years: 88.362 + 937.79 + 839.825 -
			// 170.31 = 1695.667 per day -> ~0.01963 per second.
			BMR = 88.362 + (13.397 * weight / 1000.0) + (4.799 * height) - (5.677 * age);
		} else {
			BMR = 447.593 + (9.247 * weight / 1000.0) + (3.098 * height) - (4.33 * age);
		}
		
		return BMR / SECONDS_IN_DAY;
	}
	
	protected static double getAdjustedBMRS(boolean male, int weight, int height, int age, CDUser.CDLifestyle lifestyle) {
		double metabolicRateSecond = getBMRS(male, weight, height, age);
		
		// Adjust BMR according to activity level
		switch (lifestyle) {
			case SPORTY:
				metabolicRateSecond *= EXTREMELY_ACTIVE;
				break;

			case ACTIVE:
				metabolicRateSecond *= MODERATELY_ACTIVE;
				break;
				
			case RELAXED:
				metabolicRateSecond *= SEDENTARY;
				break;
				
			default:
				break;
		}
		
		return metabolicRateSecond;
	}
	
	/**
	 * Get the number of active calories burned, given user weight and distances
	 * @param user the user
	 * @param distanceWalkingMeters walked distance in meters
	 * @param distanceRunningMeters run distance in meters
	 * @return the active calories
	 */
	public static double getActiveCalories(CDUser user, double distanceWalkingMeters, double distanceRunningMeters) {
		// The cast applies before the division, so the result is truncated to whole pounds: 70000
		// g -> 154324 / 1000 -> 154 lb. Walking 2 km then gives 0.35625 * 154 * 2 ~ 109.7.
		int weightInLBS = (int) Math.round(user.getWeight() * 2.204622) / 1000;
		double caloriesWalking = WALKING_FACTOR_METRIC_EVE * weightInLBS * (distanceWalkingMeters / 1000);
		double caloriesRunning = RUNNING_FACTOR_METRIC_EVE * weightInLBS * (distanceRunningMeters / 1000);
		return caloriesWalking + caloriesRunning;
	}
}
