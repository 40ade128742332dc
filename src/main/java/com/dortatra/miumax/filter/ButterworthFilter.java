package com.dortatra.miumax.filter;

/**
 * Butterworth low- or high-pass of order n, -3 dB at its frequency. The normalised polynomial has
 * a0 = 1 and a_k = a_(k-1)·cos((k-1)π/2n)/sin(kπ/2n).
 */
public class ButterworthFilter extends Filter 
{
	public enum Type { low, high }
	
	public ButterworthFilter(int order, double freq) 
	{
		this(order, freq, Type.low);
	}
	
	public ButterworthFilter(int order, double freq, Type type) 
	{
		double[] a = new double[order + 1];
		a[0] = 1;
		for ( int k = 1; k <= order; ++k ) 
		{
			a[k] = a[k - 1] * Math.cos((k - 1) * Math.PI / (2 * order)) / Math.sin(k * Math.PI / (2 * order));
		}
		setCoefficients(order, freq, a, type == Type.high);
	}
}
