/*
 * String constants naming the three product kinds: goods, services and pack.
 */
package com.peldetor.olshop.utils;

public interface ProductType {
	
    String GOODS    = "GOODS";
    String SERVICES = "SERVICES";
    String PACK     = "PACK";
}
