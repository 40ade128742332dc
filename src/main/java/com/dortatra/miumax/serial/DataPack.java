/*
 * Lombok-generated accessors carry one message's address, description and parameter.
 */
package com.dortatra.miumax.serial;

import lombok.Data;

@Data
public class DataPack {

  private Integer address;

  private String description;

  private Object parameter;
}
