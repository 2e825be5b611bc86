package com.peldetor.olshop.utils;

/**
 * Category kinds are plain strings, compared by value.
 */
public interface CategoryType {

    // KATEGORI PRODUK
    String PRODUCT 					= "CATEGORY_PRODUCT";
    
    // KATEGORI KEUANGAN MASUK (ACC CREDITS)
    String FINANCIAL_IN 			= "CATEGORY_FINANCIAL_IN";
    
    // KATEGORI KEUANGAN KELUAR (ACC DEBITS)
    String FINANCIAL_OUT 			= "CATEGORY_FINANCIAL_OUT";
    
}
