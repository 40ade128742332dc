/**
 * Declares the application module, open so that every package can be reflected on at run time, and
 * lists the JavaFX, desktop, Lombok and jSerialComm modules it depends on.
 */
open module miumax.app {
    requires java.desktop;
    requires javafx.controls;
    requires javafx.graphics;
    requires javafx.fxml;
    requires javafx.web;
    requires javafx.swing;
    requires lombok;

    requires com.fazecast.jSerialComm;

    // Exports the packages listed below so that other modules can use them.
    exports com.dortatra.miumax;
    exports com.dortatra.miumax.controller;
    exports com.dortatra.miumax.view.enums;
    exports com.dortatra.miumax.exception;
    exports com.dortatra.miumax.filter;
    exports com.dortatra.miumax.math;
    exports com.dortatra.miumax.model;
    exports com.dortatra.miumax.property;
    exports com.dortatra.miumax.protocol;
    exports com.dortatra.miumax.serial;
    exports com.dortatra.miumax.utils;
    exports com.dortatra.miumax.view.controller;
    exports com.dortatra.miumax.view.model;
}
