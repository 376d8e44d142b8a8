package com.bumptech.bumpapi;

import java.util.Vector;

class StringUtil {
	
	/**
	 * Splits on every occurrence of the literal separator and keeps empty pieces. For example,
	 * split("a,,b", ",") gives {"a", "", "b"}, and a null original gives {""}.
	 */
	public static String[] split(String original, String separator) {
		Vector<String> nodes = new Vector<String>();
		
		// Parse nodes into vector
		splitContent(nodes, original, separator);
		
		// Get the array
		String[] result;
		if (nodes.size() > 0) {
			result = new String[nodes.size()];
			nodes.copyInto(result);
		}
		else
			result = new String[] { original };
		
		return result;
	}
	
	private static void splitContent(Vector<String> vector, String input, String sep) {
		if (input == null) {
			input = "";
		}
		
		int index = input.indexOf(sep);
		if (index != -1) {
			//there's still a divider in this string
			vector.addElement(input.substring(0, index));
			splitContent(vector, input.substring(index + sep.length()), sep);
		}
		else {
			//this is the last element of the string
			vector.addElement(input);
			return;
		}
		
	}
	
	public static String encode(String value) {
		return encode(value, "UTF-8");
	}
	
	public static String encode(String value, String charset) {
		return MobileUrlEncoder.urlEncode(value);
	}
	
	/**
	 * Replaces every occurrence, searching on after each inserted replacement. For example,
	 * replaceAll("a-b-c", "-", "+") gives "a+b+c".
	 */
	public static String replaceAll(String source, String find, String replace) {
		StringBuffer sb = null;
		
		sb = new StringBuffer(source);
		
		// Get the index of the substring/string to be replaced
		int index = source.indexOf(find);
		
		while (index != -1) {
			sb.delete(index, index + find.length());
			sb.insert(index, replace);
			
			// Now try to replace other occurences of current substring
			index = sb.indexOf(find, index + replace.length());
		}
		return sb.toString();
	}
	
	/**
	 * To Get decimal Value till two decimal places.
	 * */
	public static String getFormatedDecimalValue(String value) {
		// For example, "3" becomes "3.00" and "3.14159" becomes "3.14" (truncated, not rounded),
		// while "3.1" is kept. Non-numeric input comes back trimmed.
		if (value != null) {
			try {
				value = value.trim();
				
				// Any Number Exception is thrown
				Float.parseFloat(value);
				
				int pos = value.indexOf(".");
				if (pos == -1) {
					value = value + ".00";
				}
				else {
					if (value.length() - pos > 3) {
						value = value.substring(0, pos + 3);
					}
				}								
			} catch (Exception e) {
				// Do Nothing
			}
		}
		return value;
	}
	
	/**
	 * Trims the value, or returns null if it is null.
	 * */
	public static String getTrimmedValue(String value) {
		if (value != null) {
			value = value.trim();
		}
		return value;
	}
	
	/**
	 * Converts the string having scientific value - (Should have E printed otherwise it would not perform operation) 
	 * to normal value. E.g 6.3119E-4 to 0.00063119. 
	 * */
	public static String scientificToNormal(String value) {
		// Input without one "E" or without one "." in the mantissa is returned unchanged.
		String[] numbers = StringUtil.split(value, "E");
		if (numbers.length == 2) {
			String firstNumber = numbers[0];
			String secondNumber = numbers[1];
			
			numbers = StringUtil.split(firstNumber, ".");
			if (numbers.length == 2) {
				int NofFirstBefPoint = numbers[0].length();
				int NofFirstAftPoint = numbers[1].length();
				String firstNumberSt = numbers[0] + numbers[1];
				StringBuffer buff = new StringBuffer(firstNumberSt);
				
				int exp = Integer.parseInt(secondNumber);
				
				if (exp > 0) {
					int zeroIst = 0;				
					if (NofFirstAftPoint < exp) {
						zeroIst = exp - NofFirstAftPoint;	
					}								
					
					for(int i=0; i<zeroIst; i++) {
						// append the missing trailing zeros
						buff.insert(firstNumberSt.length(), "0");
					}
					
					//For operation such as 4.25E1 => 42.5
					if (zeroIst <= 0 && NofFirstAftPoint != exp) {
						// For example, with 4.25E1 the digits are 425 and the point goes at 1 + 1
						// = 2, giving 42.5. With 4.25E2 no point is added.
						buff.insert(NofFirstBefPoint + exp, ".");
					}
				}
				else {
					// For example, with 6.3119E-4 this is 4 - 1 = 3 leading zeros, then "0." is
					// prepended, giving 0.00063119.
					int zeroIst = Math.abs(exp) - NofFirstBefPoint;
					for(int i=0; i<zeroIst; i++) {
						buff.insert(0, "0");
					}
					
					//0.004.
					if (zeroIst > 0) {
						buff.insert(0, "0.");	
					}
					else {
						// For example, with 12.5E-1 the point goes at 2 - 1 = 1, giving 1.25. E0
						// also lands here.
						buff.insert(NofFirstBefPoint + exp, ".");
					}
				}
				value = buff.toString();
			}
		}
		return value;
	}
	
	/**
	 * Rounds half away from zero to three decimals by adding 0.0005 and truncating. For example,
	 * 1.23456 gives "1.235". Magnitudes below 0.001, negatives included, give "0.000".
	 */
	public static String format(double value) {
		String valueStr;
		
		if (Math.abs(value) < 0.001) {
			return "0.000";
		}

		if (value > 0) {
			// Double.toString uses E notation at 1e7 and above, which is why the result goes
			// through scientificToNormal.
			valueStr = Double.toString(value + 0.0005); // Just a cheat, for rounding off.
		}
		else {
			valueStr = Double.toString(value - 0.0005); // Just a cheat, for rounding off.
		}
		
		// Convert the string to Normal format
		valueStr = scientificToNormal(valueStr);
		
		// Format it to three decimals.
		int pos = valueStr.indexOf('.');
		// Padding with "000" before cutting keeps substring in range, so "2.5" becomes "2.500".
		if (pos > 0) {
			// Pad and cut to three decimals
			valueStr = valueStr + "000";
			valueStr = valueStr.substring(0, pos + 4);
		}
		else {
			//If not put it to .000
			valueStr = valueStr + ".000";
		}
		
		return valueStr;
	}
}
