/*
 * Runs under Robolectric so AppPreferences gets a real application context. The tests check that
 * the helpers format, parse and store numbers without losing value or sign, and that file URLs
 * escape special characters.
 */
package com.norritec.myutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;

/** The maker's helpers no job reaches with these values: amounts, stored doubles, file lists. */
@RunWith(RobolectricTestRunner.class)
public class MyUtilsTest {

    @Test
    public void largeAndSmallDoublesKeepTheirValue() {
        assertEquals("12345678.90", StringFunc.toStr(12345678.9, 2));
        // Double.toString would give 1.0E-4 for this value, while the helper must give plain "0".
        assertEquals("0", StringFunc.toStr(0.0001));
        assertEquals(12345678.9, StringFunc.toDbl(12345678.9, 2), 0);
        // BigDecimal.valueOf(12000000.0) prints itself as 1.2E+7, so plain digits are expected
        // here.
        assertEquals("12000000", StringFunc.toStr(BigDecimal.valueOf(12000000.0), 2));
        assertEquals(12000000, StringFunc.toDbl(BigDecimal.valueOf(12000000.0), 2), 0);
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.saveDouble("total", 12000000);
        assertEquals(12000000, prefs.getDouble("total", 0), 0);
        assertEquals(12000000, prefs.getDouble("unset", 12000000), 0);
    }

    @Test
    public void amountsBetweenMinusOneAndZeroKeepTheirSign() {
        assertEquals("-0.50", StringFunc.toDollar(-0.5));
        assertEquals("-0.50", StringFunc.toDollar("-0.50"));
        assertEquals("-0,50", StringFunc.toRupiah(-0.5));
    }

    @Test
    public void fileUrlsEncodeTheNames() throws Exception {
        AppDir appDir = new AppDir("olshop");
        appDir.rootDir().mkdirs();
        new FileOutputStream(new File(appDir.createDir("foto"), "1+1 50%.txt")).close();
        String url = appDir.fileList("foto").get(0).getUrl();
        // URLEncoder would turn the space into '+', but here it must be %20, with '+' as %2B and
        // '%' as %25.
        assertTrue(url, url.endsWith("/foto/1%2B1%2050%25.txt"));
    }
}
