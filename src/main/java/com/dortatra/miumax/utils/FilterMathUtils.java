package com.dortatra.miumax.utils;

import javafx.scene.shape.Rectangle;

public class FilterMathUtils {
  /** 常用的一些数学公式 */

  /**
   * 以 2 为底的对数
   * @param x x
   * @return log2(x)
   */
  public static double log2(double x) {
    // Change of base; x of 0 gives -Infinity and negative x gives NaN.
    return Math.log(x) / Math.log(2);
  }

  /**
   * 将频率转为画面对应的坐标
   * @param rectangle 画面
   * @param max 显示范围的最大值
   * @param min 显示范围的最小值
   * @param frequency 要转换的频率
   * @return 相应频率在画面对应的x坐标
   */
  public static double transformFrequencyToX(Rectangle rectangle, double max, double min, double frequency) {
    double width = rectangle.getWidth();
    // Log scale: min maps to 0 and max to width, with each octave equally wide. With width 990 and
    // 20 to 20000 Hz, that is about 99.3 px per octave.
    return (log2(frequency) - log2(min)) * (width / (log2(max) - log2(min)));
  }

  /**
   * transformFrequencyToX 的逆运算
   */
  public static double transformXToFrequency(Rectangle rectangle, double max, double min, double x) {
    double width = rectangle.getWidth();
    return Math.pow(2, (x / (width / (log2(max) - log2(min)))) + log2(min));
  }

  /**
   * 将提升量转化成画面的y坐标
   * @param rectangle 画面
   * @param max 显示范围的最大值
   * @param min 显示范围的最小值
   * @param boost 要转换的提升量
   * @return 提升量在画面对应的y坐标
   */
  public static double transformBoostToY(Rectangle rectangle, double max, double min, double boost) {
    double height = rectangle.getHeight();
    // Boost 0 sits at mid-height; max and min only set the scale, so the range is taken as
    // symmetric. With height 300 and ±24, that is 6.25 px per dB, so +12 gives y 75.
    return (height / 2) - (boost * (height / (max - min)));
  }

  /**
   * transformBoostToY 的逆运算
   */
  public static double transformYToBoost(Rectangle rectangle, double max, double min, double y) {
    double height = rectangle.getHeight();
    return ((height / 2) - y) / (height / (max - min));
  }

  /**
   * 提升量转成倍数，公式是：倍数 = 10 ^ (绝对值(提升量 / 20))
   * @param boost 提升量
   * @return 转换的倍数
   */
  public static double transformBoostToMultiple(double boost) {
    // The absolute value makes the multiple at least 1. Both -6 and +6 give about 1.995, and the
    // inverse returns a non-negative boost.
    return Math.pow(10, Math.abs(boost / 20));
  }

  /**
   * transformBoostToMultiple 的逆运算
   */
  public static double transformMultipleToBoost(double multiple) {
    return 20 * Math.log10(multiple); // log10 是常用对数
  }

  /**
   * 计算峰值滤波器上的点，返回该点的提升量
   * @description 计算峰值滤波器上的点，返回该点的提升量
   * @param centerFrequency 中心频率
   * @param q q值
   * @param gain 增益（提升量）
   * @param frequency 要计算的频率
   * @return 计算后的提升量
   */
  public static double transformXToBoostInPeakingMode(double centerFrequency, double q, double gain, double frequency) {
    // 计算公式：20 * Math.log10 (Math.sqrt(((1 - (f / fc * (f / fc))) ^ 2 + (M / (Q * 2) * (f / fc)) ^ 2 ) / ((1 - (f / fc * (f / fc))) ^ 2 + (1 / (Q * 2) * (f / fc)) ^ 2 )))
    //  其中 M 是 Gain 的 倍数，M = 10 ^ (|Gain| / 20) ； |Gain| 是 Gain 的绝对值
    double multiple = transformBoostToMultiple(gain); // 要先将数值转成倍数
    // The multiple is built from |gain|, so a cut is the mirrored boost. When frequency equals
    // centerFrequency the ratio is the multiple, so the result equals gain.
    if (gain <= 0) {
      // 提升量小于等于 0 的时候，结果取负
      return -20 * Math.log10(Math.sqrt((
              (1 - (frequency / centerFrequency * (frequency / centerFrequency))) * // 分子
                      (1 - (frequency / centerFrequency * (frequency / centerFrequency))) + // 分子
                      (multiple / (q * 2) * frequency / centerFrequency) *
                              (multiple / (q * 2) * frequency / centerFrequency)) /
                      ((1 - (frequency / centerFrequency * (frequency / centerFrequency))) *
                              (1 - (frequency / centerFrequency * (frequency / centerFrequency))) +
                              (1 / (q * 2) * frequency / centerFrequency) *
                                      (1 / (q * 2) * frequency / centerFrequency))));
    } else {
      return 20 * Math.log10(Math.sqrt((
              (1 - (frequency / centerFrequency * (frequency / centerFrequency))) * // 分子
                      (1 - (frequency / centerFrequency * (frequency / centerFrequency))) + // 分子
                      (multiple / (q * 2) * frequency / centerFrequency) *
                              (multiple / (q * 2) * frequency / centerFrequency)) /
                      ((1 - (frequency / centerFrequency * (frequency / centerFrequency))) *
                              (1 - (frequency / centerFrequency * (frequency / centerFrequency))) +
                              (1 / (q * 2) * frequency / centerFrequency) *
                                      (1 / (q * 2) * frequency / centerFrequency))));
    }
  }

  /**
   * 高通滤波器计算提升量的公式
   * @param centerFrequency 中心频率
   * @param q q
   * @param frequency x轴的频率
   * @return 返回提升量（Gain Hp 函数）
   */
  public static double transformXToBoostInHighPassMode(double centerFrequency, double q, double frequency) {
    // When frequency equals centerFrequency this gives 20·log10(q), about -3 dB for q 0.707;
    // frequency 0 gives -Infinity.
    return 20 * Math.log10((1 * (frequency * frequency)) /
            Math.sqrt(
                    frequency * frequency * frequency * frequency -
                            (2 - 1 / (q * q)) * frequency * frequency * centerFrequency * centerFrequency +
                            centerFrequency * centerFrequency * centerFrequency * centerFrequency));
  }

  /**
   * 低通滤波器计算提升量公式
   * @param centerFrequency 中心频率
   * @param q q
   * @param frequency x轴频率
   * @return 返回提升量（Gain Lp 函数）
   */
  public static double transformXToBoostInLowPassMode(double centerFrequency, double q, double frequency) {
    // Same denominator as the high-pass: 0 dB at frequency 0 and 20·log10(q) at centerFrequency.
    return 20 * Math.log10((1 * (centerFrequency * centerFrequency)) /
            Math.sqrt(
                    frequency * frequency * frequency * frequency -
                            (2 - 1 / (q * q)) * frequency * frequency * centerFrequency * centerFrequency +
                            centerFrequency * centerFrequency * centerFrequency * centerFrequency));
  }


}
