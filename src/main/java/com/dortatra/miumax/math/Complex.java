/*
 * Holds a complex value as a real and an imaginary part and combines it with scaling, products,
 * real offsets and quotients, ending in a magnitude.
 */
package com.dortatra.miumax.math;

/**
 * Immutable complex number; every operation returns a new value.
 */
public class Complex 
{
	private final double re;
	private final double im;
	
	public Complex(double re, double im) 
	{
		this.re = re;
		this.im = im;
	}
	
	public Complex mul(double factor) 
	{
		return new Complex(re * factor, im * factor);
	}
	
	public Complex mul(Complex other) 
	{
		return new Complex(re * other.re - im * other.im, re * other.im + im * other.re);
	}
	
	public Complex add(double value) 
	{
		return new Complex(re + value, im);
	}
	
	public Complex div(Complex other) 
	{
		// d is the squared size of the divisor, e.g. (1+2i)/(1+i): d=2, re=(1+2)/2=1.5,
		// im=(2-1)/2=0.5; a zero divisor gives NaN parts, not an exception.
		double d = other.re * other.re + other.im * other.im;
		return new Complex((re * other.re + im * other.im) / d, (im * other.re - re * other.im) / d);
	}
	
	public double abs() 
	{
		// hypot avoids the overflow or underflow that squaring the parts directly could cause.
		return Math.hypot(re, im);
	}
}
