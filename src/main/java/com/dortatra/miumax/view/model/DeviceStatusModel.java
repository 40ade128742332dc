/*
 * Declares a class with no fields or methods.
 */
package com.dortatra.miumax.view.model;

public class DeviceStatusModel {
}
