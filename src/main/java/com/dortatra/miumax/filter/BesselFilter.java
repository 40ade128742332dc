package com.dortatra.miumax.filter;

/**
 * Bessel low- or high-pass of order n from the reverse Bessel polynomial
 * a_k = (2n-k)!/(2^(n-k)·k!·(n-k)!). Its frequency is normalised by delay: a1 equals a0, so the
 * low-pass group delay at DC is 1/ωc, and the -3 dB point lies above the frequency for orders over
 * 1; the high-pass mirrors it about ωc.
 */
public class BesselFilter extends Filter 
{
	public enum Type { low, high }
	
	public BesselFilter(int order, double freq) 
	{
		this(order, freq, Type.low);
	}
	
	public BesselFilter(int order, double freq, Type type) 
	{
		double[] a = new double[order + 1];
		for ( int k = 0; k <= order; ++k ) 
		{
			a[k] = factorial(2 * order - k) / (Math.pow(2, order - k) * factorial(k) * factorial(order - k));
		}
		setCoefficients(order, freq, a, type == Type.high);
	}
	
	private static double factorial(int n) 
	{
		double f = 1;
		for ( int i = 2; i <= n; ++i ) 
		{
			f *= i;
		}
		return f;
	}
}
