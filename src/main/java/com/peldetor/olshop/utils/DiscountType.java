/*
 * String constants naming the two discount kinds: percentage or money.
 */
package com.peldetor.olshop.utils;

public interface DiscountType {
	
    String PERCENTAGE  = "PERCENTAGE";
    String MONEY       = "MONEY";

}
