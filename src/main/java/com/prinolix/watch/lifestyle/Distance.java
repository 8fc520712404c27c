package com.prinolix.watch.lifestyle;

import android.util.Log;

/**
 * Stride length from height-based steps-per-metre tables.
 */
public final class Distance {
	
	/**
	 * Height charts of steps per meter for walking and running, per gender.
	 * The entry whose height is closest to the person's height is used.
	 * 
	 * MALE
	 * CM	Walk	Run
	 * 162.56	1.299597849	0.939823928
	 * 167.64	1.282199455	0.923046906
	 * 172.72	1.264490376	0.906269884
	 * 177.80	1.246781297	0.889492862
	 * 182.88	1.229382904	0.872715839
	 * 187.96	1.21198451	0.855938817
	 * 193.04	1.194586117	0.839161795
	 * 
	 * FEMALE
	 * CM	Walk	Run
	 * 152.4	1.354899885	0.973377973
	 * 157.48	1.337501491	0.95660095
	 * 162.56	1.320103098	0.939823928
	 * 167.64	1.302704705	0.923046906
	 * 172.72	1.284995626	0.906269884
	 * 177.8	1.267286547	0.889492862
	 * 182.88	1.249888153	0.872715839	
	 * 
	 * Heights outside the chart use the first or last entry.
	 */
	
	private static final HeightVsSteps[] mMaleValues = {
		
		new HeightVsSteps(162.56, 1.299597849, 0.939823928),
		new HeightVsSteps(167.64, 1.282199455, 0.923046906),
		new HeightVsSteps(172.72, 1.264490376, 0.906269884),
		new HeightVsSteps(177.80, 1.246781297, 0.889492862),
		new HeightVsSteps(182.88, 1.229382904, 0.872715839),
		new HeightVsSteps(187.96, 1.211984510, 0.855938817),
		new HeightVsSteps(193.04, 1.194586117, 0.839161795),		
	};
	
	/**
	 * Both tables must be sorted by ascending height; the range checks and the search rely on it.
	 */
	private static final HeightVsSteps[] mFemaleValues = {

		new HeightVsSteps(152.40, 1.354899885, 0.973377973),
		new HeightVsSteps(157.48, 1.337501491, 0.956600950),
		new HeightVsSteps(162.56, 1.320103098, 0.939823928),
		new HeightVsSteps(167.64, 1.302704705, 0.923046906),
		new HeightVsSteps(172.72, 1.284995626, 0.906269884),
		new HeightVsSteps(177.80, 1.267286547, 0.889492862),
		new HeightVsSteps(182.88, 1.249888153, 0.872715839),
		
	};
	
	/**
	 * Calculates the stride length in meters based on the gender and height of a person.
	 *  
	 * @param height in centimeters.
	 * @param isRunning either true if running effect is needed, or false if walking.
	 * @param isMale true for male, false for female.
	 * @return stride length in meters.
	 */
	public static double getStrideLengthInMeter(int height, boolean isRunning, boolean isMale) {
		
		double stepsPerMeter = 0;		
		
		double baseHeight = height;
		
		HeightVsSteps[] mSteps = (isMale) ? mMaleValues : mFemaleValues;
		
		int mSnapshots = mSteps.length;
		
		// check if height is below the chart - if so, use the lowest value in the list.
		if (baseHeight <= mSteps[0].getHeightCm()) {
			stepsPerMeter = mSteps[0].getStepsPerMeter(isRunning);
		
		// check if height is above the chart - if so, use the highest value in the list.
		} else if (baseHeight >= mSteps[mSnapshots - 1].getHeightCm()) {
			stepsPerMeter = mSteps[mSnapshots - 1].getStepsPerMeter(isRunning);
		
		// the height is somewhere in between the lowest and highest values in the list.
		} else {
									
			// Iterate through all values in list and check for location.
			for (int i = 0; i < mSnapshots; i++) {
				
				// if found, it's either the current entry or the previous one, choose the closer one. 
				if (baseHeight < mSteps[i].getHeightCm()) {
					
					double distanceFromThisBar = mSteps[i].getHeightCm() - baseHeight;
					double distanceFromPrevBar = baseHeight - mSteps[i - 1].getHeightCm();
					
					// previous entry is closer
					if (distanceFromThisBar > distanceFromPrevBar) { 							
										
						stepsPerMeter = mSteps[i - 1].getStepsPerMeter(isRunning);
												
					// current entry is closer (or equally close)
					} else { 
											
						stepsPerMeter = mSteps[i].getStepsPerMeter(isRunning);
					}
				
					// Stop looping - we found a good value
					break;
				}
			}
		}
		
		double result;
		// With these tables every branch sets a nonzero value. The 0.9 m fallback only keeps 1 / 0
		// from happening.
		if (stepsPerMeter == 0) {
			
			// set default value
			Log.e("Distance", "Error in stride length calculation, using default value 0.9 meters");
			result = 0.9;
			
		} else {
			
			// calculate stride length according to discovered step number
			result = 1 / stepsPerMeter;
		}
		
		return result;
	}
	
	/**
	 * One table row: a height in centimetres with its walking and running steps per metre.
	 */
	private static class HeightVsSteps {
		
		private double mHeightCm;
		private double mStepsPerMeterWalking;
		private double mStepsPerMeterRunning;
		
		/***
		 * Constructs a single height vs steps entry.
		 * 
		 * @param heightCm total height in unit of centimeters 
		 * @param mStepsPerMeterWalking number of walking steps per meter
		 * @param mStepsPerMeterRunning number of running steps per meter
		 */
		public HeightVsSteps(double heightCm, double mStepsPerMeterWalking, double mStepsPerMeterRunning) {
			mHeightCm = heightCm;
			this.mStepsPerMeterWalking = mStepsPerMeterWalking;
			this.mStepsPerMeterRunning = mStepsPerMeterRunning;
		}
		
		public double getHeightCm() {
			return mHeightCm;
		}
		public double getStepsPerMeter(boolean isRunning) {
			return isRunning ? mStepsPerMeterRunning : mStepsPerMeterWalking;
		}
	}
}
