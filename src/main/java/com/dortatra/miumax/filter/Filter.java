/*
 * Describes an analog filter as numerator and denominator polynomials in s and turns them into a
 * magnitude response in dB. The static factories build Butterworth or Bessel subclasses, which
 * fill the coefficients through setCoefficients before compute is used.
 */
package com.dortatra.miumax.filter;

import com.dortatra.miumax.math.Complex;

public abstract class Filter 
{
	public static Filter butter(int order, double freq) 
	{
		return new ButterworthFilter(order, freq);
	}
	
	public static Filter butter(int order, double freq, ButterworthFilter.Type type) 
	{
		return new ButterworthFilter(order, freq, type);
	}
	
	public static Filter bessel(int order, double freq) 
	{
		return new BesselFilter(order, freq);
	}
	
	public static Filter bessel(int order, double freq, BesselFilter.Type type) 
	{
		return new BesselFilter(order, freq, type);
	}
	
	/**
	 * Coefficients run from the highest power of s down to the constant, with order + 1 entries
	 * each, as compute's Horner loop expects.
	 */
	protected double[] num;
	protected double[] den;
	protected int order;
	
	/**
	 * Fills num and den from the normalised polynomial a (a[k] for (s/ωc)^k), with ωc = 2π·freq:
	 * low-pass H(s) = a0 / Σ a_k (s/ωc)^k, high-pass the same with ωc/s in place of s/ωc.
	 */
	protected void setCoefficients(int order, double freq, double[] a, boolean high) 
	{
		double wc = 2 * Math.PI * freq;
		this.order = order;
		this.num = new double[order + 1];
		this.den = new double[order + 1];
		for ( int i = 0; i <= order; ++i ) 
		{
			den[i] = high ? a[i] * Math.pow(wc, i) : a[order - i] / Math.pow(wc, order - i);
		}
		num[high ? 0 : order] = a[0];
	}
	
	public Double[] compute(Double[] arrFreq) 
	{
		if ( arrFreq == null ) 
		{
			return null;
		}
		
		Double[] arrMagnitude = new Double[arrFreq.length];
		final Complex j = new Complex(0, 1);
		
		for ( int i = 0; i < arrFreq.length; ++i ) 
		{
			// Evaluates H at s = j·2πf with Horner's rule; for a first-order low-pass with a = {1,
			// 1}, den = {1/ωc, 1} and num = {0, 1}, so at f = freq H = 1/(1 + j) and the result is
			// about −3.01 dB.
			Complex s = j.mul(2 * Math.PI * arrFreq[i]);
			Complex top = new Complex(0,0);
			Complex bottom = new Complex(0,0);
			for ( int idx = 0; idx < order + 1; ++idx ) 
			{
				top = top.mul(s).add(num[idx]);
				bottom = bottom.mul(s).add(den[idx]);
			}
			
			arrMagnitude[i] = 20 * Math.log10(top.div(bottom).abs());
		}
		
		return arrMagnitude;
		
	}
}
