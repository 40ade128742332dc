/*
 * Entry point that passes its arguments to JavaFX to start MiumaxApplication.
 */
package com.dortatra.miumax;

import javafx.application.Application;

public class Launcher {
	public static void main(String[] args) {
		Application.launch(MiumaxApplication.class, args);
	}
}
