package com.norritec.myutils;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Random;

public class StringFunc {

	public static String generateId(String prefix) {
		// The random part loses leading zeros, so its length varies: digits "042" give 42, so
		// prefix "T" gives "T42" followed by the seconds since the epoch.
		return prefix+String.valueOf(getRandomNumber(3))+getTimestampStr();
	}
	
	public static String getTimestampStr() {
		return Long.toString(System.currentTimeMillis() / 1000L);
	}
	

	public static String formatNumber(double number,char group) {
		// The US instance shows at most three fraction digits and rounds half-even. Only the
		// grouping separator is replaced and the decimal point stays '.', so 1234567.891 with ','
		// gives "1,234,567.891".
		DecimalFormat decim = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symbol = decim.getDecimalFormatSymbols();
		symbol.setGroupingSeparator(group);
		decim.setDecimalFormatSymbols(symbol);
		return decim.format(number);
	}
	
	public static String formatNumber(int number,char group) {
		DecimalFormat decim = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		DecimalFormatSymbols symbol = decim.getDecimalFormatSymbols();
		symbol.setGroupingSeparator(group);
		decim.setDecimalFormatSymbols(symbol);
		return decim.format(number);
	}
	
	
	
	/**
	 * Only the first two '.'-separated pieces count. The whole part keeps digits and '-', and the
	 * fraction keeps digits: "$1,234.50" gives 1234.5 and "1.2.3" gives 1.2, while "" or "12-3"
	 * fails parsing and gives 0.
	 */
	private static double strToDbl(String value) {
		String dollar_temp = value;
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (strnum.length > 1) {
			number_main = strnum[0];
			number_decim = strnum[1];
			number_main = number_main.replaceAll("[^0-9-]+", "");
			number_decim = number_decim.replaceAll("[^0-9]+", "");
			number_main = number_main.trim();
			number_decim = number_decim.trim();
			num = number_main+"."+number_decim;
		} else {
			num = dollar_temp;
			num = num.replaceAll("[^0-9-]+", "");
			num = num.trim();
		}
		
		double f = 0;
		try {
			f = Double.parseDouble(num);
		} catch (NumberFormatException e) { e.printStackTrace();}
		return f;
	}

	private static BigDecimal strToBd(String value) {
		double d = StringFunc.strToDbl(value);
		// new BigDecimal(double) keeps the exact binary value of the double rather than its
		// decimal text.
		return new BigDecimal(d);
	}
	/**
	 * Truncates toward zero by dropping the fraction: "12.99" gives 12. Text with no digits, or
	 * beyond int range, fails parsing and gives 0.
	 */
	private static int strToInt(String value) {
		String dollar_temp = value;
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (strnum.length > 1) {
			number_main = strnum[0];
			number_decim = strnum[1];
			number_main = number_main.replaceAll("[^0-9-]+", "");
			number_decim = number_decim.replaceAll("[^0-9]+", "");
			number_main = number_main.trim();
			// the decimal part is dropped
			num = number_main;
		} else {
			num = dollar_temp;
			num = num.replaceAll("[^0-9-]+", "");
			num = num.trim();
		}
		int i = 0;
		try {
			num = num.replaceAll("[^0-9-]+", "");
			i = Integer.parseInt(num);
		} catch (NumberFormatException e) { e.printStackTrace();}
		return i;
	}
	
	private static String toStrUSD(int value) {
		String u = formatNumber(value,',');
		u = removeZeroDecimal(u);
		return u;
	}
	
	private static String toStrUSD(String value) {
		double d = strToDbl(value);
		d = doubleSetTwoDecimal(d);
		String s = formatNumber(d,',');
		// This also strips grouping when a '.' is present: "1,234.56" becomes "1234.56", while a
		// whole "1,234" has no '.' and keeps its comma.
		s = removeZeroDecimal(s);
		// "-0", the whole part of an amount between -1 and 0, reads as 0; its sign is put back
		return (value.startsWith("-") && !s.startsWith("-")) ? "-"+s : s;
	}
	private static String toStrUSD(double value) {
		double d = doubleSetTwoDecimal(value);
		String u = formatNumber(d,',');
		u = removeZeroDecimal(u);
		return u;
	}
	private static String toStrUSD(BigDecimal value) {
		double d = value.doubleValue();
		d = doubleSetTwoDecimal(d);
		String u = formatNumber(d,',');
		u = removeZeroDecimal(u);
		return u;
	}
	
	/**
	 * toStrUSD(int) never contains '.', so this returns it unchanged: 1234567 gives "1,234,567".
	 */
	public static String toDollar(int value) {
		String dollar_temp = toStrUSD(value);
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (dollar_temp.lastIndexOf('.') > -1) {
			if (strnum.length > 1) {
				number_main = strnum[0];
				number_decim = strnum[1];
				number_main = number_main.replaceAll("[^0-9-]+", "");
				number_decim = number_decim.replaceAll("[^0-9]+", "");
				num = toStrUSD(number_main)+"."+number_decim;
			} else {
				num = dollar_temp;
			}
		} else {
			num = dollar_temp;
		}
		
		return num;
	}
	
	public static String toDollar(double value) {
		// 1234.5 comes back as "1234.50", its comma lost in removeZeroDecimal. The whole part
		// "1234" is formatted again to "1,234", giving "1,234.50". A whole value such as 1234.0
		// has no '.' and stays "1,234".
		String dollar_temp = toStrUSD(value);
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (dollar_temp.lastIndexOf('.') > -1) {
			if (strnum.length > 1) {
				number_main = strnum[0];
				number_decim = strnum[1];
				number_main = number_main.replaceAll("[^0-9-]+", "");
				number_decim = number_decim.replaceAll("[^0-9]+", "");
				num = toStrUSD(number_main)+"."+number_decim;
			} else {
				num = dollar_temp;
			}
		} else {
			num = dollar_temp;
		}
		
		return num;
	}
	
	public static String toDollar(String value) {
		// Same route for text: "$1,234.5" is parsed to 1234.5 and ends as "1,234.50".
		String dollar_temp = toStrUSD(value);
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (dollar_temp.lastIndexOf('.') > -1) {
			if (strnum.length > 1) {
				number_main = strnum[0];
				number_decim = strnum[1];
				number_main = number_main.replaceAll("[^0-9-]+", "");
				number_decim = number_decim.replaceAll("[^0-9]+", "");
				num = toStrUSD(number_main)+"."+number_decim;
			} else {
				num = dollar_temp;
			}
		} else {
			num = dollar_temp;
		}
		
		return num;
	}
	
	/**
	 * Keeps digits and '-' before the first '.' and digits after it, then parses: "$1,234.56"
	 * gives 1234.56, and "5." loses its trailing '.' and gives 5.
	 */
	public static double dollarToDouble(String value) {
		String num = "",number_main="",number_decim="";
		String dollar_temp = value;
		String[] strnum = dollar_temp.split("\\.");
		if (dollar_temp.lastIndexOf('.') > -1) {
			if (strnum.length > 1) {
				number_main = strnum[0];
				number_decim = strnum[1];
				number_main = number_main.replaceAll("[^0-9-]+", "");
				number_decim = number_decim.replaceAll("[^0-9]+", "");
				num = number_main+"."+number_decim;
			} else {
				num = dollar_temp;
				num = num.replaceAll("[^0-9-]+", "");
			}
		} else {
			num = dollar_temp;
			num = num.replaceAll("[^0-9-]+", "");
		}
		return StringFunc.strToDbl(num);
	}
	public static int dollarToInt(String value) {
		// The cast truncates toward zero: "-3.99" gives -3.
		return (int) StringFunc.dollarToDouble(value);
	}
	
	public static String toRupiah(double value) {
		String dollar_temp = toStrUSD(value);
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (dollar_temp.lastIndexOf('.') > -1) {
			if (strnum.length > 1) {
				number_main = strnum[0];
				number_decim = strnum[1];
				number_main = number_main.replaceAll("[^0-9-]+", "");
				number_decim = number_decim.replaceAll("[^0-9]+", "");
				num = toStrUSD(number_main)+"."+number_decim;
			} else {
				num = dollar_temp;
			}
		} else {
			num = dollar_temp;
		}
		
		// swap grouping and decimal separators
		return num.replace(".", "X").replace(",", ".").replace("X", ",");
	}
	
	/**
	 * A string without '.' comes back unchanged. Otherwise the whole part keeps only digits and
	 * '-', dropping grouping commas. A one-digit fraction is padded to two, and a fraction that
	 * parses to zero is removed: "1,234.5" gives "1234.50" and "7.00" gives "7". Longer fractions
	 * are kept whole.
	 */
	private static String removeZeroDecimal(String value) {
		String[] strnum = value.split("\\.");
		String num = "",number_main="",number_decim="";
		if (strnum.length > 1) {
			number_main = strnum[0];
			number_decim = strnum[1];
			number_main = number_main.replaceAll("[^0-9-]+", "");
			number_decim = number_decim.replaceAll("[^0-9]+", "");
			number_main = number_main.trim();
			number_decim = number_decim.trim();
			if (number_decim.length() < 2) {
				number_decim = number_decim+"0";
			}
			num = number_main+"."+number_decim;
			int diff = StringFunc.toInt(number_decim);
			if (diff == 0) {
				num = number_main;
			} 
		} else {
			return value;
		}
		return num;
	}
	
	public static String toStr(int value) {
		String num = strSetDecimal(String.valueOf(value),2);
		num = removeZeroDecimal(num);
		return num;
	}
	
	/**
	 * Cuts the fraction to the given number of decimal digits without rounding, then applies
	 * removeZeroDecimal: ("3.14159", 2) gives "3.14" and ("3.1", 2) gives "3.10".
	 */
	public static String toStr(String value,int decimal) {
		String num = strSetDecimal(value,decimal);
		num = removeZeroDecimal(num);
		return num;
	}
	
	public static String toStr(double value,int decimal) {
		// toPlainString avoids exponent notation: 1.0E-5 becomes "0.000010". Cut to two decimals
		// that is "0.00", which ends as "0".
		String num = strSetDecimal(BigDecimal.valueOf(value).toPlainString(),decimal);
		num = removeZeroDecimal(num);
		return num;
	}
	
	public static String toStr(double value) {
		String num = strSetDecimal(BigDecimal.valueOf(value).toPlainString(),2);
		num = removeZeroDecimal(num);
		return num;
	}
	
	public static String toStr(BigDecimal value,int decimal) {
		String num = strSetDecimal(value.toPlainString(),decimal);
		num = removeZeroDecimal(num);
		return num;
	}
	
	public static double toDbl(int value) {
		return StringFunc.strToDbl(String.valueOf(value));
	}
	
	public static double toDbl(String value) {
		return StringFunc.strToDbl(value);
	}
	
	public static double toDbl(double value,int decimal) {
		// Truncated as text before parsing, so (2.678, 2) gives 2.67 and (-2.678, 2) gives -2.67.
		return StringFunc.strToDbl(removeZeroDecimal(strSetDecimal(BigDecimal.valueOf(value).toPlainString(),decimal)));
	}
	public static double toDbl(BigDecimal bd,int decimal) {
		return StringFunc.strToDbl(removeZeroDecimal(strSetDecimal(bd.toPlainString(),decimal)));
	}
	
	public static int toInt(String value) {
		// intValue drops the fraction toward zero: "12.9" gives 12 and "-12.9" gives -12.
		return StringFunc.strToBd(value).intValue();
	}
	
	public static int toInt(double value) {
		BigDecimal d = new BigDecimal(value);
		// Rounds the exact binary value with ties going toward zero: 2.5 gives 2, 2.51 gives 3 and
		// -2.5 gives -2.
		d = d.setScale(0,BigDecimal.ROUND_HALF_DOWN);
		return d.intValue();
	}
	
	public static int toInt(BigDecimal value) {
		value = value.setScale(0,BigDecimal.ROUND_HALF_DOWN);
		return value.intValue();
	}


	
	// private function
	
	// truncates to two decimals, toward zero
	private static double doubleSetTwoDecimal(double d) {
		double number = d;
		if (number > 0) {
			// Building from String.valueOf uses the shortest decimal text, so 0.29 stays 0.29. The
			// double constructor would give a value just below it, which would floor to 0.28.
			BigDecimal bd = new BigDecimal(String.valueOf(number));
			bd = bd.setScale(2,BigDecimal.ROUND_FLOOR);
			return bd.doubleValue();
		} else {
			BigDecimal bd = new BigDecimal(String.valueOf(number));
			// Zero and -0.0 also take this branch and both come back as 0.0. This is where the
			// sign of toStrUSD("-0") is lost.
			bd = bd.setScale(2,BigDecimal.ROUND_CEILING);
			return bd.doubleValue();
		}
	}

	/**
	 * Cuts the fraction by plain substring, so nothing rounds and the sign makes no difference.
	 * Text without '.' is only trimmed, and a fraction already within the limit is left as is.
	 */
	private static String strSetDecimal(String value,int decimal) {
		String dollar_temp = value;
		String[] strnum = dollar_temp.split("\\.");
		String num = "",number_main="",number_decim="";
		if (strnum.length > 1) {
			number_main = strnum[0];
			number_decim = strnum[1];
			if (number_decim.length() > decimal) {
				number_decim = number_decim.substring(0, decimal);
			} 
			num = number_main+"."+number_decim;
		} else {
			num = dollar_temp.trim();
		}
		return num;
	}

	/**
	 * Adds up Character.getNumericValue of each character instead of reading a number: "12" gives
	 * 3, letters a to z count 10 to 35, and characters with no numeric value add -1.
	 */
	public static int textToInt(String value){
		char[] arr = value.toCharArray();
		int number = 0 ;
		for(char ch : arr) {
			number += Character.getNumericValue(ch);
		}
		return number;
	}
	
	public static int getRandomNumber(int amount) {
		String myChar = "0123456789";
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder();
        for (int i = 0; i < amount; i++) 
           sb.append(myChar.charAt(rnd.nextInt(myChar.length())));
		// Parsing drops leading zeros, so "007" gives 7. An amount of 0 gives an empty string that
		// parses to 0, and ten digits can exceed int range and then also give 0.
		return strToInt(sb.toString());
	}
	
	
	// hitung bEsaran
	public static BigDecimal diKali(BigDecimal val1,BigDecimal val2) {
		return val1.multiply(val2);
	}
	public static BigDecimal diKurangi(BigDecimal val1,BigDecimal val2) {
		return val1.subtract(val2);
	}
	public static BigDecimal diTambah(BigDecimal val1,BigDecimal val2) {
		return val1.add(val2);
	}
	
	// hitung double
	public static double diBagi(double val1,double val2) {
		// Uses the exact binary values and rounds the quotient to 8 decimals with ties toward
		// zero: (1, 3) gives 0.33333333. A zero divisor throws ArithmeticException.
		return new BigDecimal(val1).divide(new BigDecimal(val2),8 , BigDecimal.ROUND_HALF_DOWN).doubleValue();
	}
	/**
	 * The exact binary values are combined without rounding, and only the final doubleValue
	 * rounds.
	 */
	public static double diKali(double val1,double val2) {
		return new BigDecimal(val1).multiply(new BigDecimal(val2)).doubleValue();
	}
	public static double diKurangi(double val1,double val2) {
		return new BigDecimal(val1).subtract(new BigDecimal(val2)).doubleValue();
	}
	public static double diTambah(double val1,double val2) {
		return new BigDecimal(val1).add(new BigDecimal(val2)).doubleValue();
	}
	public static boolean diCompare(double num1,double num2) {
		// Equality is on formatted strings, so values that agree after truncation to two decimals
		// match: 1.234 and 1.239 both give "1.23".
		String s1 = StringFunc.toDollar(num1);
		String s2 = StringFunc.toDollar(num2);
		s1 = (TextUtils.isEmpty(s1)) ? "0" : s1;
		s2 = (TextUtils.isEmpty(s2)) ? "0" : s2;
		if (s1.equals(s2)) {
			return true;
		}
		return false;
	}
	
	public static String encodeString(String input) {
		try {
			// URLEncoder turns a space into '+', unlike encodeUri in AppDir, which writes "%20".
			return URLEncoder.encode(input,"UTF-8");
		} catch (IllegalArgumentException e1) {
			return input;
		} catch (UnsupportedEncodingException e) {
			return input;
		}
	}
	
	public static String decodeString(String input) {
		try {
			// A malformed escape raises IllegalArgumentException and the input is returned
			// unchanged: "100%" comes back as "100%".
			return URLDecoder.decode(input,"UTF-8");
		} catch (IllegalArgumentException e1) {
			return input;
		} catch (UnsupportedEncodingException e) {
			return input;
		}
	}

}
